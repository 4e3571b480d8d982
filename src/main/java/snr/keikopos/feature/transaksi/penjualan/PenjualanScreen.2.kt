package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import snr.keikopos.feature.shared.VarianListSheet
import snr.keikopos.global.CommonManagedModalBottomSheet

@Composable
fun PenjualanHistoryMobileSheet(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    onDismiss: () -> Unit,
    historyFocusRequester: FocusRequester
) {
    // Skipping the partially expanded state makes the sheet open straight to full height, with no
    // half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Visibility is fixed to true, so the sheet shows whenever the caller composes this function.
    CommonManagedModalBottomSheet(
        isVisible = true,
        onDismiss = onDismiss,
        sheetState = sheetState
    ) {
        historyMobileSheetBody(state, viewModel, historyFocusRequester, onDismiss, this)
    }

    if (viewModel.state.showEditVarian) {
        // Keyed on viewModel so the dismiss lambda keeps the same identity across recompositions.
        val onEditDismiss = remember(viewModel) { { viewModel.onEditVarianChange("", "") } }
        // getOrNull means an out-of-range editItemIndex gives an empty kodeBarang instead of
        // throwing.
        VarianListSheet(
            true,
            onDismiss = onEditDismiss,
            variantList = viewModel.state.editVarianList,
            onItemSelected = remember(viewModel) { { item -> onEditVarianItemSelected(viewModel, item) } },
            kodeBarang = state.cartItems.getOrNull(state.editItemIndex)?.kodeBarang ?: ""
        )
    }
}

@Composable
private fun ColumnScope.ppobSheetContent(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    noHpFocusRequester: FocusRequester,
    serviceTfvState: MutableState<TextFieldValue>
) {
    // Delegating to the caller's MutableState makes writes here update state the caller owns.
    var serviceTfv by serviceTfvState
    Box(
        modifier = Modifier.fillMaxSize().padding(bottom = 32.dp),
        contentAlignment = Alignment.TopStart
    ) {
        PpobContent(
            state = state,
            viewModel = viewModel,
            serviceTfv = serviceTfv,
            onServiceChange = remember(viewModel) { { value ->
                serviceTfv = value
                // Only the text goes to the view model, not the selection or composition.
                viewModel.onServiceSelect(value.text)
            } },
            noHpFocusRequester = noHpFocusRequester
        )
    }
}
