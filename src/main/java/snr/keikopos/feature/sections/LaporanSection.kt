package snr.keikopos.feature.sections

import androidx.compose.animation.AnimatedContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.data.SessionManager
import snr.keikopos.feature.NavigationItem
import snr.keikopos.util.BackHandler

// Report section: back press closes the open sub-screen, and the sub-screen swap is animated.
@Composable
fun LaporanSection(sessionManager: SessionManager, onNavigate: (NavigationItem) -> Unit) {
    var currentSubScreen by remember { mutableStateOf<String?>(null) }
    // Enabled only while a sub-screen is open, so at the menu the back press falls through to
    // outer handlers instead of being swallowed.
    BackHandler(enabled = currentSubScreen != null) { currentSubScreen = null }
    val navigator = LocalNavigator.currentOrThrow

    // Branch on the lambda's subScreen, not currentSubScreen, so the outgoing content keeps
    // drawing its old screen during the transition.
    AnimatedContent(targetState = currentSubScreen, label = "LaporanNav") { subScreen ->
        when (subScreen) {
            // A null key means the menu is shown, and the menu's back leaves to HOME.
            null -> LaporanMenuScreen(
                onNavigate = { key -> currentSubScreen = key }, onBack = { onNavigate(NavigationItem.HOME) }
            )
            "hpp" -> HppScreen(onBack = { currentSubScreen = null })
            "pendapatan" -> PendapatanUsahaScreen(
                onBack = { currentSubScreen = null },
                scope  = "OUTLET",
                sessionManager = sessionManager
            )
            "analytics" -> AnalyticsScreen(onBack = { currentSubScreen = null })
            "forecasting" -> ForecastingScreen(onBack = { currentSubScreen = null })
        }
    }
}
