package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

// Focus the newly added overhead row once, then clear the marker
internal suspend fun refocusOverhead(
    itemId: String, lastAddedOverhead: MutableState<String>, focusReq: FocusRequester
) {
    if (itemId == lastAddedOverhead.value && lastAddedOverhead.value.isNotEmpty()) {
        // The short wait lets the new row be composed before focus is requested.
        delay(100)
        focusReq.requestFocus()
        // Clearing the marker stops later recompositions from stealing focus again.
        lastAddedOverhead.value = ""
    }
}
