package snr.keikopos.global

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object CommonUiDimens {
    const val WIDE_MIN_WIDTH_DP = 840f

    val spacingXXs = 4.dp
    val spacingXs = 6.dp
    val spacingSm = 8.dp
    val spacingMd = 16.dp
    val cornerSm = 8.dp

    /** Width share of a form on narrow screens. */
    const val screenContentWidthFraction = 0.95f

    val MutedText = Color(0xFF8A8F98)

    /**
     * Window width in dp, written by [AppState.isWideScreenState]. Snapshot state, so a composable
     * reading [isWideScreen] recomposes on resize. Starts at the width of a new desktop window.
     */
    var windowWidthDp by mutableFloatStateOf(1280f)

    /** Usable outside composition (click handlers). */
    fun isWideScreen(): Boolean = windowWidthDp >= WIDE_MIN_WIDTH_DP

    val isWideScreen: Boolean
        @JvmName("isWideScreenValue") get() = isWideScreen()
}
