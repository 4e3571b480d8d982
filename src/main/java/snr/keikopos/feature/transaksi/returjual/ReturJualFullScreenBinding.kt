/*
 * Puts the sales-return screen on the Voyager navigation stack, inside the app's scaled and
 * gradient background, and pops that stack when the screen asks to go back.
 */
package snr.keikopos.feature.transaksi.returjual

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class ReturJualFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                ReturJualScreen(onBack = { navigator.pop() })
            }
        }
    }
}
