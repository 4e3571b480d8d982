package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.global.CommonCompactOutlinedInput

// Supervisor verification body shown when voiding a transaction.
@Composable
private fun SupervisorPinSection(
    state: PenjualanState,
    viewModel: PenjualanViewModel
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            text = "Void transaksi > Rp 200.000 membutuhkan verifikasi supervisor."
        )
        // The error line appears only while supervisorPinError is non-null.
        state.supervisorPinError?.let { msg ->
            Text(
                text = msg,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
        CommonCompactOutlinedInput(
            text = state.supervisorPinInput,
            onValueChange = viewModel::onSupervisorPinChange,
            label = "Username Supervisor",
            modifier = Modifier.fillMaxWidth()
        )
    }
}

// A scanned barcode is handled like a typed item code, then the scanner closes.
private fun onBarcodeScanned(viewModel: PenjualanViewModel, setScannerVisible: (Boolean) -> Unit, code: String) {
    // addFromKodeInput takes no code argument, so the scanned value is written into the input
    // first; swapping these two calls would add whatever was typed before.
    viewModel.onKodeInputChange(code)
    viewModel.addFromKodeInput()
    // The scanner closes whether or not the add found an item.
    setScannerVisible(false)
}

private fun onCustomerBarcodeScanned(viewModel: PenjualanViewModel, setCustomerScannerVisible: (Boolean) -> Unit, code: String) {
    viewModel.onCustomerKodeChange(code)
    // Same order as item scanning: the customer code must be set before addCustomerFromKodeInput
    // reads it.
    viewModel.addCustomerFromKodeInput()
    setCustomerScannerVisible(false)
}

private fun onVarianSelected(viewModel: PenjualanViewModel, variant: BarangVarianEntity) {
    viewModel.selectVarian(variant)
}

private fun onHistoryApplied(viewModel: PenjualanViewModel, onDismiss: () -> Unit, index: Int) {
    // The dialog is dismissed only after the entry at index has been applied.
    viewModel.applyHistory(index)
    onDismiss()
}

private fun onHistoryEdited(viewModel: PenjualanViewModel, onDismiss: () -> Unit, index: Int) {
    viewModel.editHistory(index)
    onDismiss()
}
