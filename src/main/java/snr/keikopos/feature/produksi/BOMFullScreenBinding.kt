/*
 * Wraps BOMScreen as a Voyager screen inside the shared scaling box and gradient background, and
 * routes its back callback to the current navigator.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

// Full-screen BOM; going back pops this screen off the navigator.
class BOMFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow throws if no Voyager Navigator is provided in the composition, so this
        // screen must be shown through a navigator.
        val navigator = LocalNavigator.currentOrThrow

        ResponsiveScaleBox {
            CommonGradientBackground {
                BOMScreen(
                    onBackToDashboard = {
                        navigator.pop()
                    }
                )
            }
        }
    }
}
