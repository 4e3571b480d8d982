package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.awt.ComposeWindow
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator
import snr.keikopos.theme.KeikoTheme
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.data.SessionManager
import snr.keikopos.shared.repository.RepositorySwitcher
import java.awt.GraphicsEnvironment
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.WindowConstants

/**
 * Opens the sales screen in its own desktop window. Closing the window with items in the cart asks
 * the screen to close (cancel confirmation and void); the window goes once the screen reports the
 * cart empty, or at once when it is empty. Back on the screen closes the window.
 */
object PenjualanWindowLauncher {
    fun isSupported(): Boolean = !GraphicsEnvironment.isHeadless()

    fun openWindow() {
        val window = ComposeWindow()
        val requestClose = mutableStateOf(false)
        var hasCart = false
        window.title = "Penjualan"
        window.setSize(1280, 820)
        window.defaultCloseOperation = WindowConstants.DO_NOTHING_ON_CLOSE
        window.addWindowListener(object : WindowAdapter() {
            override fun windowClosing(e: WindowEvent) { if (hasCart) requestClose.value = true else window.dispose() }
        })
        val screen = object : Screen {
            @Composable
            override fun Content() = PenjualanScreen(
                onBack = { window.dispose() }, onCartChanged = { hasCart = it },
                requestClose = requestClose, onCloseCompleted = { window.dispose() }
            )
        }
        window.setContent {
            CompositionLocalProvider(
                LocalSessionManager provides SessionManager.getInstance(),
                LocalRepositorySwitcher provides RepositorySwitcher()
            ) { KeikoTheme { Navigator(screen) } }
        }
        window.isVisible = true
    }
}
