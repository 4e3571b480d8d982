/*
 * Holds the accent colours and the light and dark Material 3 colour schemes built from some of
 * them. KeikoTheme picks one scheme from darkTheme, which defaults to the system setting, and
 * passes it to MaterialTheme for all its content.
 */
package snr.keikopos.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Accent colours of menu cards and report sections (often used with .copy(alpha)).
val primary = Color(0xFF1E6FD9)
/**
 * Also serves as the light scheme's secondary colour.
 */
val successSoft = Color(0xFF4CAF7D)
/**
 * Used as the error colour only in the dark scheme; the light scheme sets its own error colour.
 */
val errorSoft = Color(0xFFE57373)
/**
 * Used as the dark scheme's surfaceVariant.
 */
val night700 = Color(0xFF3A4A5C)
/**
 * Used as the dark scheme's surface.
 */
val night800 = Color(0xFF263445)
val neonAqua = Color(0xFF00C8D7)
/**
 * Used as the light scheme's tertiary colour.
 */
val violet = Color(0xFF7E57C2)
val orangeMaterial = Color(0xFFFF9800)

/**
 * Any role not named here keeps the default value of lightColorScheme.
 */
val AppLightColors = lightColorScheme(
    primary = primary,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD6E4FA),
    onPrimaryContainer = Color(0xFF0B2C57),
    secondary = successSoft,
    onSecondary = Color.White,
    tertiary = violet,
    onTertiary = Color.White,
    error = Color(0xFFD32F2F),
    background = Color(0xFFF4F6FA),
    surface = Color.White,
    surfaceVariant = Color(0xFFE3E8F0),
    onSurfaceVariant = Color(0xFF4A5260)
)

/**
 * Sets the same roles as the light scheme, so the two stay in step; any other role keeps the
 * darkColorScheme default.
 */
val AppDarkColors = darkColorScheme(
    primary = Color(0xFF7FB0F5),
    onPrimary = Color(0xFF0B2C57),
    primaryContainer = Color(0xFF1A4480),
    onPrimaryContainer = Color(0xFFD6E4FA),
    secondary = Color(0xFF7FD3A6),
    onSecondary = Color(0xFF0E3B24),
    tertiary = Color(0xFFB39DDB),
    onTertiary = Color(0xFF2A1A4A),
    error = errorSoft,
    background = Color(0xFF141B24),
    surface = night800,
    surfaceVariant = night700,
    onSurfaceVariant = Color(0xFFC3CAD5)
)

/** The program's MaterialTheme: light or dark colours following the system setting. */
@Composable
fun KeikoTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    // When darkTheme changes, this recomposes with the other scheme.
    MaterialTheme(colorScheme = if (darkTheme) AppDarkColors else AppLightColors, content = content)
}
