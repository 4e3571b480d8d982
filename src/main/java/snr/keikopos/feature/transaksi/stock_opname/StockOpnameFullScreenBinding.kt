/*
 * A Voyager screen that shows StockOpnameScreen full screen inside ResponsiveScaleBox and
 * CommonGradientBackground, and pops itself off the navigator when StockOpnameScreen reports a
 * back click.
 */
package snr.keikopos.feature.transaksi.stock_opname

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class StockOpnameFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow throws if no Voyager Navigator is provided above this composition, so
        // this screen must be shown through a Navigator.
        val navigator = LocalNavigator.currentOrThrow

        ResponsiveScaleBox {
            CommonGradientBackground {
                StockOpnameScreen(
                    onBackClick = { navigator.pop() }
                )
            }
        }
    }
}
