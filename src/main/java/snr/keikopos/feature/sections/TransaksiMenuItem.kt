package snr.keikopos.feature.sections

import androidx.compose.ui.graphics.Color
import org.jetbrains.compose.resources.DrawableResource

/** One card of the transaction grid; [hasAccess] is the user's permission for it. */
data class TransaksiMenuItem(
    val title: String,
    val subtitle: String,
    val iconRes: DrawableResource,
    val badges: List<String>,
    val accentColor: Color,
    val hasAccess: Boolean,
)
