/*
 * Voyager screen that shows BarangScreen inside a responsive scaling box and gradient background,
 * and pops itself off the navigator when BarangScreen signals back.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class BarangFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow fails when no Voyager Navigator is present, so this screen must be pushed
        // through one.
        val navigator = LocalNavigator.currentOrThrow

        ResponsiveScaleBox {
            CommonGradientBackground {
                BarangScreen(
                    onBack = { navigator.pop() }
                )
            }
        }
    }
}
