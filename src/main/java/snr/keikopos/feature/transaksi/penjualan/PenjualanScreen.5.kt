package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import cafe.adriel.voyager.navigator.Navigator
import snr.keikopos.feature.master.CustomerScreen
import snr.keikopos.models.VoidPreviewData

// Scaffold layar penjualan beserta isi sheet, dialog dan tombol yang dibangunnya.
@Composable
private fun penjualanScreenBody(
    state: PenjualanState, viewModel: PenjualanViewModel, discAkhirFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester, noHpFocusRequester: FocusRequester, navigator: Navigator,
    showPpobPanel: Boolean, isWideScreen: State<Boolean>, showPpobSheet: MutableState<Boolean>,
    showPaymentSheet: MutableState<Boolean>, snackbarHostState: SnackbarHostState, onBack: () -> Unit,
    customerFocusRequester: FocusRequester, simpanFocusRequester: FocusRequester,
    cetakFocusRequester: FocusRequester, pendingFocusRequester: FocusRequester,
    hargaFocusRequester: FocusRequester, discFocusRequester: FocusRequester,
    historyFocusRequester: FocusRequester, isDesktop: Boolean,
    kodeFocusRequester: FocusRequester, qtyFocusRequester: FocusRequester,
    satuanFocusRequester: FocusRequester, cardFocusRequester: FocusRequester,
    bankFocusRequester: FocusRequester, noKartuFocusRequester: FocusRequester,
    serviceTFV: MutableState<String>, showScanner: MutableState<Boolean>,
    showCustomerScanner: MutableState<Boolean>
) {
    // Transparent container lets whatever is drawn behind the Scaffold show through instead of the
    // default surface colour.
    val scaffoldBgColor = Color.Transparent
    // Scaffold hands paddingValues to content; penjualanContent must apply them or the top and
    // bottom bars will overlap its items.
    Scaffold(
        containerColor = scaffoldBgColor,
        topBar = { penjualanTopBar(state, viewModel, discAkhirFocusRequester, cashFocusRequester, noHpFocusRequester, navigator, showPpobPanel, isWideScreen, showPpobSheet) },
        bottomBar = { penjualanBottomBar(state, isWideScreen, showPaymentSheet) },
        snackbarHost = { penjualanSnackbarHost(snackbarHostState, state) },
        content = { paddingValues ->
            penjualanContent(state, viewModel, navigator, onBack, noHpFocusRequester, customerFocusRequester,
                discAkhirFocusRequester, cashFocusRequester, simpanFocusRequester, cetakFocusRequester,
                pendingFocusRequester, hargaFocusRequester, discFocusRequester, historyFocusRequester,
                isDesktop, showPpobPanel, kodeFocusRequester, qtyFocusRequester, satuanFocusRequester,
                cardFocusRequester, bankFocusRequester, noKartuFocusRequester, isWideScreen,
                serviceTFV, showScanner, showCustomerScanner, paddingValues)
        }
    )
}

// Isi sheet pilih customer
private fun penjualanCustomerSheet(viewModel: PenjualanViewModel): @Composable ColumnScope.() -> Unit = {
    val onBack = remember(viewModel) { viewModel::dismissCustomerSheet }
    CustomerScreen(
        onBack               = onBack,
        false
    )
}

/**
 * The label only flags a void total above 200000.0 as needing verification; a total of exactly
 * 200000.0 still reads "Ya, Batalkan". The same confirmVoid call runs either way, so the label
 * must stay in step with whatever threshold that call applies.
 */
private fun penjualanVoidConfirmText(preview: VoidPreviewData): @Composable RowScope.() -> Unit = {
    val isVerificationRequired = preview.total > 200000.0
    Text(if (isVerificationRequired) "Lanjut Verifikasi" else "Ya, Batalkan")
}

/**
 * The click lambda is remembered per viewModel, so recomposition keeps the same instance. The
 * label content is rebuilt from preview each time, so it follows changes to the total.
 */
private fun penjualanVoidConfirmButton(preview: VoidPreviewData, viewModel: PenjualanViewModel): @Composable () -> Unit = {
    TextButton(
        onClick = remember(viewModel) { { viewModel.confirmVoid() } },
        content = penjualanVoidConfirmText(preview)
    )
}

/**
 * The method reference is remembered per viewModel, so dismissing uses the same handler across
 * recompositions.
 */
private fun penjualanVoidDismissButton(viewModel: PenjualanViewModel): @Composable () -> Unit = {
    TextButton(onClick = remember(viewModel) { viewModel::dismissVoidDialog }) {
        Text("Batal")
    }
}

// Judul dialog alasan pembatalan, berbeda untuk VOID dan draft
private fun penjualanVoidReasonTitle(preview: VoidPreviewData): @Composable () -> Unit = {
    Text(
        "Alasan " + (if (preview.voidType == "VOID") "Pembatalan" else "Pembatalan Draft"),
        fontWeight = FontWeight.Bold
    )
}
