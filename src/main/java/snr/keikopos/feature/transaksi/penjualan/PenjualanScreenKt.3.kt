package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.formatCurrency
import snr.keikopos.models.VoidPreviewData

// Composable pieces of the sales screen: the void summary with its reason input,
// and the dialog buttons.
@Composable
private fun PenjualanVoidContent(
    preview: VoidPreviewData,
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    voidReasonFocusRequester: FocusRequester
) {
    // Any voidType other than exactly "VOID" is labelled as a draft.
    val typeLabel = if (preview.voidType == "VOID") "Transaksi" else "Draft"
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("$typeLabel: ${preview.noTrx}")
        Text("Total: ${formatCurrency(preview.total)}")
        Text("Item: ${preview.totalItem}")
        // A null or blank customer name leaves the customer line out.
        if (!preview.namaCustomer.isNullOrBlank()) {
            Text("Customer: ${preview.namaCustomer}")
        }
        HorizontalDivider()
        CommonCompactOutlinedInput(
            value = state.voidReason,
            onValueChange = viewModel::onVoidReasonChanged,
            label = "Alasan* (min 3 karakter)",
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(voidReasonFocusRequester)
                .onPreviewKeyEvent { keyEvent ->
                    if (
                        keyEvent.type == KeyEventType.KeyDown &&
                        keyEvent.key == Key.Enter &&
                        state.showVoidConfirmationPinDialog &&
                        keyEvent.isCtrlPressed
                    ) {
                        // Only a key-down Ctrl+Enter while the PIN confirmation dialog is shown
                        // submits here. Returning true consumes the event, so the reason field
                        // never receives that Enter.
                        viewModel.processVoidConfirmWithPin()
                        true
                    } else {
                        // Every other key, including plain Enter, passes through to the field
                        // unchanged.
                        false
                    }
                },
        )
    }
}

@Composable
private fun ConfirmPinButton(viewModel: PenjualanViewModel) {
    TextButton(onClick = { viewModel.confirmSupervisorPin() }) {
        // The Ctrl+Enter shortcut in this label is handled by the reason field's key handler,
        // which calls processVoidConfirmWithPin.
        Text("Konfirmasi (Ctrl+Enter)")
    }
}

@Composable
private fun CancelButton(viewModel: PenjualanViewModel) {
    TextButton(onClick = viewModel::processCloseAction) {
        Text("Batal (Esc)")
    }
}
