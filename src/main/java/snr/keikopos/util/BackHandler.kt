package snr.keikopos.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState

/**
 * Back handling for the desktop window. Each enabled [BackHandler] puts its callback on this
 * stack while it is in the composition; the window's key handler calls [dispatch] when Escape
 * reaches it (after the screens' own key handlers had their turn), and the most recently
 * registered callback runs.
 */
object BackDispatcher {
    private val callbacks = mutableListOf<() -> Unit>()

    fun register(callback: () -> Unit) { callbacks.add(callback) }

    fun unregister(callback: () -> Unit) { callbacks.remove(callback) }

    /** Runs the newest callback; returns false when no enabled BackHandler is composed. */
    fun dispatch(): Boolean {
        val callback = callbacks.lastOrNull() ?: return false
        callback()
        return true
    }
}

@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val currentOnBack by rememberUpdatedState(onBack)
    DisposableEffect(enabled) {
        val callback: () -> Unit = { currentOnBack() }
        if (enabled) BackDispatcher.register(callback)
        onDispose { BackDispatcher.unregister(callback) }
    }
}
