/*
 * Two Voyager screens wrap the cash-out and cash-in forms in the scaling box and the gradient
 * background. Each reads the current Navigator, which must exist, and pops it when the form's back
 * action fires.
 */
package snr.keikopos.feature.transaksi.kas_keluar

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class KasKeluarFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox { CommonGradientBackground { KasKeluarScreen(onBack = { navigator.pop() }) } }
    }
}

class KasMasukFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox { CommonGradientBackground { KasMasukScreen(onBack = { navigator.pop() }) } }
    }
}
