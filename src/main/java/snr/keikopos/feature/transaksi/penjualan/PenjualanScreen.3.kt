package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

// Isi bottom sheet pembayaran
@Composable
private fun ColumnScope.penjualanContent(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    focusModeOn: Boolean,
    discAkhirFocusRequester: FocusRequester,
    bankFocusRequester: FocusRequester,
    cardFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester,
    simpanFocusRequester: FocusRequester,
    cetakFocusRequester: FocusRequester,
    noKartuFocusRequester: FocusRequester,
    pendingFocusRequester: FocusRequester
) {
    // The box fills the sheet and pins the section to the top-left. The 32dp bottom padding leaves
    // space below the last control.
    Box(
        modifier = Modifier.fillMaxSize().padding(bottom = 32.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Every focus requester is passed straight through to the payment section. It is named, so
        // the argument order does not matter.
        MobilePaymentSection(
            state = state,
            viewModel = viewModel,
            focusModeOn = focusModeOn,
            discAkhirFocusRequester = discAkhirFocusRequester,
            bankFocusRequester = bankFocusRequester,
            noKartuFocusRequester = noKartuFocusRequester,
            cardFocusRequester = cardFocusRequester,
            cashFocusRequester = cashFocusRequester,
            simpanFocusRequester = simpanFocusRequester,
            cetakFocusRequester = cetakFocusRequester,
            pendingFocusRequester = pendingFocusRequester
        )
    }
}

// Judul layar beserta nomor transaksi
@Composable
private fun penjualanTitle(state: PenjualanState) {
    Column(verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
           horizontalAlignment = Alignment.Start) {
        Text("Penjualan")
        // The transaction number sits under the title in the primary colour.
        Text(
            state.noTrx, color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

// Tutup riwayat bila sedang terbuka, selain itu minta konfirmasi batal
@Composable
private fun penjualanActionButton(state: PenjualanState, viewModel: PenjualanViewModel) {
    // While the history is open, the close button only closes it. Cancel confirmation is shown
    // only once the history is already closed, so a single tap never does both.
    IconButton(
        onClick = {
            if (state.showHistory) toggleHistory(viewModel)
            else confirmCancel(viewModel, show = true)
        },
        content = {
            androidx.compose.material3.Icon(
                imageVector = androidx.compose.material.icons.Icons.Default.Close,
                contentDescription = "Cancel",
                tint = MaterialTheme.colorScheme.onErrorContainer
            )
        }
    )
}
