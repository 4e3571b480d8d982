/*
 * Shared Compose building blocks for the screens: a scaling root box, a gradient background,
 * cards, headers, badges, menu entries, a three-answer dialog, sheets and a coloured snackbar.
 * ResponsiveScaleBox shrinks density for narrow windows and publishes the factor through
 * LocalUiScale. AppState.isWideScreenState divides that factor back out to measure real window
 * width. CommonResponsiveSheet uses CommonUiDimens.isWideScreen unless the caller overrides it,
 * and shows either a centred dialog surface or a bottom sheet. The visibility flags on both sheets
 * are checked first, and when they are false nothing is composed.
 */
package snr.keikopos.global

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

/** Scale that [ResponsiveScaleBox] applied to the density, so window widths stay in real dp. */
internal val LocalUiScale = compositionLocalOf { 1f }

/**
 * At or above this width the content is not scaled.
 */
private const val DESIGN_WIDTH_DP = 1024f
/**
 * Lower bound for the scale, so very narrow windows shrink no further than 0.8x.
 */
private const val MIN_SCALE = 0.8f

/**
 * Full-size box that shrinks its content (density and text together, down to 0.8x) when the
 * space is narrower than 1024dp, so full-screen forms still fit a small window.
 */
@Composable
fun ResponsiveScaleBox(content: @Composable BoxScope.() -> Unit) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Example: 900dp gives 0.879. 700dp gives 0.68, raised to 0.8. 1400dp gives 1.37, lowered
        // to 1.
        val scale = (maxWidth.value / DESIGN_WIDTH_DP).coerceIn(MIN_SCALE, 1f)
        val density = LocalDensity.current
        // Only the density is multiplied, yet sp sizes convert through density too, so text
        // shrinks with everything else. LocalUiScale multiplies the outer value, so nested boxes
        // compound.
        CompositionLocalProvider(
            LocalDensity provides Density(density.density * scale, density.fontScale),
            LocalUiScale provides LocalUiScale.current * scale
        ) {
            // Under the scaled density the content sees a width of maxWidth divided by the scale.
            // Example: 900dp at 0.879 appears as 1024dp, and 700dp at 0.8 appears as 875dp.
            Box(Modifier.fillMaxSize(), content = content)
        }
    }
}

/**
 * Fills the whole available space whatever the modifier says, because fillMaxSize is applied after
 * it. The gradient runs from the background colour at the top to surfaceVariant at 60% alpha at
 * the bottom.
 */
@Composable
fun CommonGradientBackground(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    val colors = MaterialTheme.colorScheme
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(colors.background, colors.surfaceVariant.copy(alpha = 0.6f)))),
        content = content
    )
}

/**
 * A card with 12dp corners, the surface colour and 1dp elevation. The content is laid out in a
 * column inset by spacingMd.
 */
@Composable
fun CommonSurfaceCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        Column(Modifier.padding(CommonUiDimens.spacingMd), content = content)
    }
}

/** Screen header: back arrow, title and a muted subtitle. */
@Composable
fun CommonTopAppBar(title: String, subtitle: String, onBack: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Kembali")
        }
        Spacer(Modifier.width(4.dp))
        Column {
            Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = CommonUiDimens.MutedText)
        }
    }
}

/** Header of a panel: title, subtitle and a close button. */
@Composable
fun LocalHeaderSection(title: String, subtitle: String, onClose: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = CommonUiDimens.spacingSm),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f takes the free width, so the close button sits at the end of the row.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = CommonUiDimens.MutedText)
        }
        IconButton(onClick = onClose) {
            Icon(Icons.Default.Close, contentDescription = "Tutup")
        }
    }
}

/**
 * Small label whose background is the text colour at 15% alpha, giving a tinted chip.
 */
@Composable
fun BadgeBox(text: String, color: Color) {
    Box(
        modifier = Modifier
            .background(color.copy(alpha = 0.15f), RoundedCornerShape(6.dp))
            .padding(horizontal = 8.dp, vertical = 2.dp)
    ) {
        Text(text, color = color, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
    }
}

/** Clickable menu entry: icon, title, description and tag chips. */
@Composable
fun MenuCard(title: String, description: String, icon: DrawableResource, tags: List<String>, onClick: () -> Unit) {
    // The whole card is the click target.
    CommonSurfaceCard(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(painterResource(icon), contentDescription = title, modifier = Modifier.size(40.dp))
            Spacer(Modifier.width(CommonUiDimens.spacingMd))
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Text(description, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // The chip row, with its spacer above it, appears only when there are tags.
                if (tags.isNotEmpty()) {
                    Spacer(Modifier.size(CommonUiDimens.spacingXXs))
                    Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXXs)) {
                        tags.forEach { BadgeBox(it, MaterialTheme.colorScheme.primary) }
                    }
                }
            }
        }
    }
}

/** Confirmation dialog with three answers: confirm (filled), neutral and dismiss. */
@Composable
fun CommonDialog(
    title: String,
    message: String,
    onConfirm: () -> Unit,
    onNeutral: () -> Unit,
    onDismiss: () -> Unit,
    confirmText: String,
    neutralText: String,
    dismissText: String
) {
    // The dismiss button and a click outside the dialog both call onDismiss. In the row, the
    // neutral button comes after the dismiss button.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(message) },
        confirmButton = { Button(onClick = onConfirm) { Text(confirmText) } },
        dismissButton = {
            Row {
                TextButton(onClick = onDismiss) { Text(dismissText) }
                TextButton(onClick = onNeutral) { Text(neutralText) }
            }
        }
    )
}

/** Bottom sheet shown while both [isVisible] and [visible] are true (callers use either name). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommonManagedModalBottomSheet(
    isVisible: Boolean = true,
    onDismiss: () -> Unit,
    sheetState: SheetState,
    visible: Boolean = true,
    content: @Composable ColumnScope.() -> Unit
) {
    // Returns before composing, so the sheet leaves the composition. The caller keeps ownership of
    // sheetState.
    if (!isVisible || !visible) return
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 16.dp), content = content)
    }
}

/**
 * A sheet that is a centred dialog surface on wide screens and a bottom sheet on narrow ones.
 * Wide: [maxWidth] of the window width; [fillHeight] takes 90% of the height, else [heightFactor]
 * when given, else the content's height. Narrow: full width; [fillHeight] or [heightFactor] set
 * the height the same way. [isWideScreenOverride] replaces the window-width test.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommonResponsiveSheet(
    isVisible: Boolean = true,
    onDismiss: () -> Unit,
    sheetState: SheetState,
    fillHeight: Boolean = false,
    maxWidth: Float = 0.6f,
    visible: Boolean = true,
    isWideScreenOverride: Boolean? = null,
    heightFactor: Float? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    if (!isVisible || !visible) return
    // When no override is given, the window-width test decides.
    val wide = isWideScreenOverride ?: CommonUiDimens.isWideScreen()
    if (wide) {
        // fillHeight takes precedence over heightFactor. With neither, the surface wraps its
        // content.
        val height = when {
            fillHeight -> Modifier.fillMaxHeight(0.9f)
            heightFactor != null -> Modifier.fillMaxHeight(heightFactor)
            else -> Modifier
        }
        // Turning off the platform default width lets the fillMaxWidth fraction apply. Example:
        // 0.6 of a 1200px window gives a 720px surface.
        Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Surface(
                modifier = Modifier.fillMaxWidth(maxWidth).then(height),
                shape = RoundedCornerShape(16.dp),
                tonalElevation = 6.dp
            ) {
                Column(Modifier.padding(16.dp), content = content)
            }
        }
    } else {
        // The narrow branch mirrors the wide one, except that fillHeight takes the full height
        // rather than 90%.
        val height = when {
            fillHeight -> Modifier.fillMaxHeight()
            heightFactor != null -> Modifier.fillMaxHeight(heightFactor)
            else -> Modifier
        }
        ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
            // The height modifier comes before the padding, so the padding lies inside the given
            // height.
            Column(Modifier.fillMaxWidth().then(height).padding(horizontal = 16.dp).padding(bottom = 16.dp), content = content)
        }
    }
}

/** Snackbar coloured by [level]: blue info, green success, amber warning, red danger. */
@Composable
fun CustomToastSnackbar(data: SnackbarData, level: ToastLevel) {
    // INFO and ALERT reuse the Info and Warning colours. Warning uses dark text because its
    // background is light.
    val (container, content) = when (level) {
        ToastLevel.Info, ToastLevel.INFO -> Color(0xFF1565C0) to Color.White
        ToastLevel.Success -> Color(0xFF2E7D32) to Color.White
        ToastLevel.Warning, ToastLevel.ALERT -> Color(0xFFF9A825) to Color(0xFF1F1F1F)
        ToastLevel.Danger -> Color(0xFFC62828) to Color.White
    }
    // The action and dismiss icon use the same content colour as the text, so they stay readable
    // on every background.
    Snackbar(snackbarData = data, containerColor = container, contentColor = content, actionColor = content, dismissActionContentColor = content)
}
