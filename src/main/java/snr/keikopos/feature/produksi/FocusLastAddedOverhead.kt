/*
 * Moves focus to an overhead item's field only when that item is the one just added, waiting 100
 * ms first, then clears the marker so focus is requested once.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

suspend fun focusLastAddedOverhead(
    item: OverheadItem,
    focusReq: FocusRequester,
    lastAddedOverheadState: MutableState<String>
) {
    if (item.id == getLastAddedOverhead(lastAddedOverheadState) && getLastAddedOverhead(lastAddedOverheadState).isNotEmpty()) {
        delay(100)
        focusReq.requestFocus()
        setLastAddedOverhead(lastAddedOverheadState, "")
    }
}
