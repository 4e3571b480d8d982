package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Function class untuk handle key events - Void Reason Dialog
 */
class VoidKeyHandler(
    private val state: PenjualanState,
    private val viewModel: PenjualanViewModel
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only KeyDown is handled, so the matching KeyUp falls through and returns false.
        if (event.type == KeyEventType.KeyDown) {
            return when (event.key) {
                // Enter - confirm void
                Key.Enter, Key.NumPadEnter -> {
                    // Confirm void with the entered reason (min 3 characters)
                    if (state.voidReason.length >= 3) {
                        confirmVoid(viewModel)
                    }
                    // Enter is consumed even when the void is not confirmed, so it never reaches
                    // other handlers.
                    true
                }
                else -> false
            }
        }
        return false
    }
}
