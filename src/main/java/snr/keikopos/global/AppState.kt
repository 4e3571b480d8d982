package snr.keikopos.global

import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo

sealed class AppState {
    /** The plan's limit was reached; [message] says which. */
    data class OutOfLimit(val message: String) : AppState()

    companion object {
        /**
         * True while the window is at least [CommonUiDimens.WIDE_MIN_WIDTH_DP] wide. Also stores the
         * window width in [CommonUiDimens.windowWidthDp], which [CommonUiDimens.isWideScreen] reads;
         * the App calls this once at its root so that value follows every resize.
         */
        @Composable
        fun isWideScreenState(): State<Boolean> {
            val widthPx = LocalWindowInfo.current.containerSize.width
            val density = LocalDensity.current.density / LocalUiScale.current
            val widthDp = widthPx / density
            SideEffect { CommonUiDimens.windowWidthDp = widthDp }
            return rememberUpdatedState(widthDp >= CommonUiDimens.WIDE_MIN_WIDTH_DP)
        }

        /** The desktop program always has a hardware keyboard (and keyboard-wedge scanners type into it). */
        fun isHardwareKeyboardAvailable(): Boolean = true

        /** The item list as last read by the sales screen. */
        var cachedBarangList: List<snr.keikopos.models.v_BarangModel> = emptyList()

        val isHardwareKeyboardAvailable: Boolean
            @JvmName("hardwareKeyboardAvailable") get() = isHardwareKeyboardAvailable()
    }
}

enum class ToastLevel { Info, Success, Warning, Danger, INFO, ALERT }
