/*
 * A Voyager Screen that shows PenjualanScreen inside the scaling box and the gradient background.
 * It passes the cart-change callback, the external close request and the close-completion callback
 * through unchanged. Going back pops this screen from the navigator.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

/**
 * Full-screen Penjualan screen wrapper.
 *
 * @param requestClose State untuk memicu close dari luar.
 */
class PenjualanFullScreenBinding(
    private val onCartChanged: (Boolean) -> Unit = {},
    private val requestClose: MutableState<Boolean>? = null,
    private val onCloseCompleted: (() -> Unit)? = null
) : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow throws when no navigator is provided, so this screen has to be shown
        // inside a Voyager Navigator.
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                // The onBack lambda is remembered with the navigator as its key, so recompositions
                // reuse the same instance until the navigator changes.
                PenjualanScreen(
                    onBack = remember(navigator) { { navigator.pop() } },
                    onCartChanged = onCartChanged,
                    requestClose = requestClose,
                    onCloseCompleted = onCloseCompleted
                )
            }
        }
    }
}
