/*
 * Keyboard handling and the composable parts the sales screen is built from. A key event goes
 * first through the F-key shortcuts and only then through Escape handling. Inside input fields, an
 * Enter modifier submits the entry, looks up the customer, opens the PPOB list or moves focus back
 * to the code field. Every part renders from a PenjualanState snapshot and sends each change to a
 * PenjualanViewModel method, apart from the add-customer form's local fields and the caller-held
 * service TextFieldValue. The portrait input block is reused inside the landscape layout beside
 * the optional PPOB panel. The trailing functions wrap view model methods as plain function values
 * for the history list.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.Navigator
import snr.keikopos.feature.transaksi.penjualan.ui.ChoiceRow
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.formatCurrency

/** F2 save, F3 find item, F5 payment, F6 print, F9 hold; true when the key was one of them. */
fun KeyEvent.handleGlobalShortcutKeyDown(vm: PenjualanViewModel): Boolean {
    // Only key-down counts, so the matching key-up is not consumed and no action fires twice for
    // one press.
    if (type != KeyEventType.KeyDown) return false
    when (key) {
        // F2 opens the save confirmation instead of saving straight away, the same path as the
        // Simpan button.
        Key.F2 -> vm.openPendingSaveConfirm()
        Key.F3 -> vm.openFindBarang()
        Key.F5 -> vm.openPaymentModal()
        Key.F6 -> vm.printInvoice()
        Key.F9 -> vm.savePendingTransaction()
        else -> return false
    }
    // Returning true marks the event consumed, so no other handler sees a matched shortcut.
    return true
}

/** The screen's keys: the F-key shortcuts, and Escape closes the history, else cancels (non-empty cart) or leaves. */
fun penjualanScreenKeyHandler(
    state: PenjualanState, vm: PenjualanViewModel, noHpFr: FocusRequester, customerFr: FocusRequester, navigator: Navigator,
    discAkhirFr: FocusRequester, cashFr: FocusRequester, simpanFr: FocusRequester, cetakFr: FocusRequester, pendingFr: FocusRequester,
    hargaFr: FocusRequester, discFr: FocusRequester, onBack: () -> Unit, event: KeyEvent
): Boolean {
    // Shortcuts are tried first, so F-keys act the same whatever dialog or history state the
    // Escape logic would look at.
    if (event.handleGlobalShortcutKeyDown(vm)) return true
    if (event.type != KeyEventType.KeyDown || event.key != Key.Escape) return false
    // The order decides what Escape does. An open history is closed first even when the cart has
    // items. With items, confirmCancel(true) asks before anything is cleared, and only an empty
    // cart leaves the screen.
    when {
        state.showHistory -> vm.toggleHistory()
        state.cartItems.isNotEmpty() -> vm.confirmCancel(true)
        else -> onBack()
    }
    return true
}

/**
 * onPreviewKeyEvent sees the key before the text field does, so a matched Enter runs the action
 * and is consumed instead of reaching the field. Both the main and keypad Enter keys match.
 */
private fun Modifier.onEnter(action: () -> Unit) = onPreviewKeyEvent {
    if (it.type == KeyEventType.KeyDown && (it.key == Key.Enter || it.key == Key.NumPadEnter)) { action(); true } else false
}

/** Item and customer input: code or barcode (Enter adds, empty Enter searches), qty, price in manual mode, and the scanners. */
@Composable
fun PenjualanPortraitContent(
    state: PenjualanState, viewModel: PenjualanViewModel, kodeFocusRequester: FocusRequester, qtyFocusRequester: FocusRequester,
    hargaFocusRequester: FocusRequester, discFocusRequester: FocusRequester, satuanFocusRequester: FocusRequester,
    customerFocusRequester: FocusRequester, cashFocusRequester: FocusRequester, onScanClick: () -> Unit, onCustomerScanClick: () -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            CommonCompactOutlinedInput(
                value = state.kodeInput, onValueChange = viewModel::onInputKodeBarcodeChange, label = "Kode / Barcode",
                modifier = Modifier.weight(2f).focusRequester(kodeFocusRequester).onEnter(viewModel::onBarangInputSubmit)
            )
            // Enter in qty sends focus back to the code field through the view model's focus
            // target, ready for the next scan.
            CommonCompactOutlinedInput(
                value = state.qtyInput, onValueChange = viewModel::onQtyInputChange, label = "Qty", selectAllOnFocus = true,
                modifier = Modifier.width(70.dp).focusRequester(qtyFocusRequester).onEnter { viewModel.updateFocusTarget(PenjualanState.FocusTarget.Kode) }
            )
            // The price field exists only in manual price mode, so hargaFocusRequester is
            // unattached otherwise.
            if (state.manualPrice) CommonCompactOutlinedInput(
                value = state.hargaInput, onValueChange = viewModel::onHargaInputChange, label = "Harga",
                modifier = Modifier.width(100.dp).focusRequester(hargaFocusRequester).onEnter { viewModel.updateFocusTarget(PenjualanState.FocusTarget.Kode) }
            )
            OutlinedButton(onClick = onScanClick) { Text("Scan") }
            OutlinedButton(onClick = viewModel::openFindBarang) { Text("Cari [F3]") }
            // The count is read from the current pendingList each recomposition.
            TextButton(onClick = viewModel::openPendingList) { Text("Pending (${state.pendingList.size})") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            // The label shows the customer already chosen, while Enter looks up whatever id has
            // been typed.
            CommonCompactOutlinedInput(
                value = state.customerIdInput, onValueChange = viewModel::onCustomerIdChange, label = "Customer: ${state.customerKode} - ${state.customerNama}",
                modifier = Modifier.weight(1f).focusRequester(customerFocusRequester).onEnter { viewModel.findCustomerById(state.customerIdInput) }
            )
            OutlinedButton(onClick = onCustomerScanClick) { Text("Scan") }
            OutlinedButton(onClick = viewModel::openFindCustomer) { Text("Cari") }
            OutlinedButton(onClick = viewModel::openAddCustomer) { Text("+ Baru") }
        }
    }
}

/** The input block, with the PPOB panel beside it when PPOB is on. */
@Composable
fun PenjualanLandscapeContent(
    state: PenjualanState, viewModel: PenjualanViewModel, isDesktop: Boolean, showPpobPanel: Boolean, serviceTFV: TextFieldValue,
    onServiceChange: (TextFieldValue) -> Unit, kodeFocusRequester: FocusRequester, qtyFocusRequester: FocusRequester,
    hargaFocusRequester: FocusRequester, discFocusRequester: FocusRequester, satuanFocusRequester: FocusRequester,
    customerFocusRequester: FocusRequester, discAkhirFocusRequester: FocusRequester, noHpFocusRequester: FocusRequester,
    cardFocusRequester: FocusRequester, bankFocusRequester: FocusRequester, noKartuFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester, simpanFocusRequester: FocusRequester, cetakFocusRequester: FocusRequester,
    pendingFocusRequester: FocusRequester, onScanClick: () -> Unit, onCustomerScanClick: () -> Unit
) {
    // The input block takes two thirds of the width and the PPOB panel one third when it is shown.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Column(Modifier.weight(2f)) {
            PenjualanPortraitContent(state, viewModel, kodeFocusRequester, qtyFocusRequester, hargaFocusRequester, discFocusRequester,
                satuanFocusRequester, customerFocusRequester, cashFocusRequester, onScanClick, onCustomerScanClick)
        }
        // Without the PPOB panel the input column is the only weighted child and fills the row.
        if (showPpobPanel) Column(Modifier.weight(1f)) { PpobContent(state, viewModel, serviceTFV, onServiceChange, noHpFocusRequester) }
    }
}

/**
 * Keeps the full TextFieldValue, with its selection, in the caller's holder, but passes only the
 * text to onServiceSelect.
 */
fun onServiceValueChange(vm: PenjualanViewModel, holder: MutableState<TextFieldValue>, value: TextFieldValue) {
    holder.value = value
    vm.onServiceSelect(value.text)
}

/** PPOB panel: provider balance, the number, prepaid products or postpaid bills, and a prepaid transaction's status. */
@Composable
fun PpobContent(
    state: PenjualanState, viewModel: PenjualanViewModel, serviceTfv: TextFieldValue, onServiceChange: (TextFieldValue) -> Unit,
    noHpFocusRequester: FocusRequester
) {
    // The provider balance is requested once each time the panel enters composition, and
    // afterwards only through the Cek Saldo button.
    LaunchedEffect(Unit) { viewModel.checkMopulSaldo() }
    // Any text other than exactly "Pascabayar", including an empty one, counts as prepaid.
    val prepaid = serviceTfv.text != "Pascabayar"
    // Enter in the number field and the main button share this target, so both open the same list
    // for the current mode.
    val next = if (prepaid) viewModel::openPrepaidList else viewModel::openPostpaidList
    Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("PPOB", fontWeight = FontWeight.Bold)
            // A chip choice is wrapped in a new TextFieldValue with just the text, which resets
            // any selection held before.
            ChoiceRow(listOf("Prabayar", "Pascabayar"), serviceTfv.text, { onServiceChange(TextFieldValue(it)) }, Modifier.weight(1f))
            Text("Saldo: ${formatCurrency(state.iakBalance)}")
            // Disabled while a balance check is running, so repeated taps cannot start overlapping
            // checks.
            TextButton(onClick = viewModel::checkMopulSaldo, enabled = !state.isCheckingSaldo) { Text("Cek Saldo") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            CommonCompactOutlinedInput(
                value = state.noHpInput, onValueChange = viewModel::onNoHpChange, label = if (prepaid) "No. HP" else "No. Pelanggan",
                modifier = Modifier.weight(1f).focusRequester(noHpFocusRequester).onEnter { next() }
            )
            // Disabled while a PPOB request is in progress; Enter in the number field still calls
            // next.
            Button(onClick = { next() }, enabled = !state.isMopulProcessing) { Text(if (prepaid) "Pilih Produk" else "Pilih Tagihan") }
            if (prepaid) OutlinedButton(onClick = viewModel::openFindMopul) { Text("Daftar Harga") }
        }
        if (prepaid) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                CommonCompactOutlinedInput(value = state.mopulRefId, onValueChange = viewModel::onMopulRefIdChange, label = "Ref ID", modifier = Modifier.weight(1f))
                OutlinedButton(onClick = viewModel::openMopulStatusCheck, enabled = !state.isMopulProcessing) { Text("Cek Status") }
            }
            // The status line appears only once a status exists, and the serial number is added
            // only when it is non-empty.
            if (state.status.isNotEmpty()) Text(
                "${state.tujuan}  ${state.kodePulsaInput}  ${state.tglTrx}  Status: ${state.status}" + if (state.sn.isNotEmpty()) "  SN: ${state.sn}" else "",
                fontWeight = FontWeight.SemiBold
            )
        }
        // Any provider response text is shown under the panel in either mode.
        if (state.mopulResponseText.isNotEmpty()) Text(state.mopulResponseText, color = MaterialTheme.colorScheme.primary)
    }
}

/**
 * Same panel as PpobContent, but each service change also forwards its text to onServiceSelect
 * after calling the caller's onServiceChange.
 */
@Composable
fun ColumnScope.PpobSheetContent(
    state: PenjualanState, viewModel: PenjualanViewModel, noHpFocusRequester: FocusRequester, serviceTfv: TextFieldValue,
    onServiceChange: (TextFieldValue) -> Unit
) = PpobContent(state, viewModel, serviceTfv, { onServiceChange(it); viewModel.onServiceSelect(it.text) }, noHpFocusRequester)

/** New customer: kode and nama required. */
@Composable
fun AddCustomerForm(viewModel: PenjualanViewModel) {
    // The form's fields are local, so they are lost whenever the form leaves composition.
    var kode by remember { mutableStateOf("") }
    var nama by remember { mutableStateOf("") }
    var alamat by remember { mutableStateOf("") }
    var tlp by remember { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Customer Baru", fontWeight = FontWeight.Bold)
        CommonCompactOutlinedInput(value = kode, onValueChange = { kode = it }, label = "Kode*", modifier = Modifier.fillMaxWidth())
        CommonCompactOutlinedInput(value = nama, onValueChange = { nama = it }, label = "Nama*", modifier = Modifier.fillMaxWidth())
        CommonCompactOutlinedInput(value = alamat, onValueChange = { alamat = it }, label = "Alamat", modifier = Modifier.fillMaxWidth())
        CommonCompactOutlinedInput(value = tlp, onValueChange = { tlp = it }, label = "Telepon", modifier = Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Passes the raw field text; nothing in this form checks the marked fields before the
            // call.
            Button(onClick = { viewModel.addNewCustomer(kode, nama, alamat, tlp) }) { Text("Simpan") }
            TextButton(onClick = viewModel::closeAddCustomer) { Text("Batal") }
        }
    }
}

/** Payment sheet body: final discount, method, cash, card (bank, amount, number), change and the three actions. */
@Composable
fun MobilePaymentSection(
    state: PenjualanState, viewModel: PenjualanViewModel, focusModeOn: Boolean, discAkhirFocusRequester: FocusRequester,
    bankFocusRequester: FocusRequester, noKartuFocusRequester: FocusRequester, cardFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester, simpanFocusRequester: FocusRequester, cetakFocusRequester: FocusRequester,
    pendingFocusRequester: FocusRequester
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("TOTAL ${formatCurrency(state.totalBayar)}", fontWeight = FontWeight.Bold)
        // selectAllOnFocus lets a new figure replace the old one without clearing it first.
        CommonCompactOutlinedInput(value = state.discAkhirInput, onValueChange = viewModel::onDiscAkhirChange, label = "Diskon akhir",
            selectAllOnFocus = true, modifier = Modifier.fillMaxWidth().focusRequester(discAkhirFocusRequester))
        // The card fields below appear according to state.isCardPayment, not by comparing this
        // chip's text.
        ChoiceRow(listOf("Tunai", "Kartu"), state.paymentMethod, viewModel::setPaymentMethod)
        CommonCompactOutlinedInput(value = state.cashInput, onValueChange = viewModel::onCashInputChange, label = "Tunai",
            selectAllOnFocus = true, modifier = Modifier.fillMaxWidth().focusRequester(cashFocusRequester))
        if (state.isCardPayment) {
            // The bank can be picked from the chips or typed; both go through onPaymentBankChange,
            // so the chips and the field always show the same value.
            ChoiceRow(state.availableBanks, state.selectedBank, viewModel::onPaymentBankChange)
            CommonCompactOutlinedInput(value = state.selectedBank, onValueChange = viewModel::onPaymentBankChange, label = "Bank",
                modifier = Modifier.fillMaxWidth().focusRequester(bankFocusRequester))
            CommonCompactOutlinedInput(value = state.cardInput, onValueChange = viewModel::onCardInputChange, label = "Nominal kartu",
                selectAllOnFocus = true, modifier = Modifier.fillMaxWidth().focusRequester(cardFocusRequester))
            CommonCompactOutlinedInput(value = state.nomorKartu, onValueChange = viewModel::onNoKartuChange, label = "No. kartu",
                modifier = Modifier.fillMaxWidth().focusRequester(noKartuFocusRequester))
        }
        // A negative kembali shows "Kurang", and the amount is passed to formatCurrency with its
        // sign intact.
        Text((if (state.kembali < 0) "Kurang " else "Kembali ") + formatCurrency(state.kembali), fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each action button has its own focus requester so keyboard flow can land on it.
            Button(onClick = viewModel::openPendingSaveConfirm, Modifier.weight(1f).focusRequester(simpanFocusRequester)) { Text("Simpan [F2]") }
            OutlinedButton(onClick = viewModel::printInvoice, Modifier.weight(1f).focusRequester(cetakFocusRequester)) { Text("Cetak [F6]") }
            OutlinedButton(onClick = viewModel::savePendingTransaction, Modifier.weight(1f).focusRequester(pendingFocusRequester)) { Text("Pending [F9]") }
        }
    }
}

@Composable
fun PenjualanLandscapeActions(
    state: PenjualanState, viewModel: PenjualanViewModel, discAkhirFocusRequester: FocusRequester, cashFocusRequester: FocusRequester,
    noHpFocusRequester: FocusRequester, onKasKeluarClick: () -> Unit, onKasMasukClick: () -> Unit
) {
    // Unlike the portrait actions, these call the view model directly.
    TextButton(onClick = viewModel::openPendingList) { Text("Pending (${state.pendingList.size})") }
    TextButton(onClick = viewModel::toggleHistory) { Text(if (state.showHistory) "Tutup Riwayat" else "Riwayat") }
    TextButton(onClick = onKasKeluarClick) { Text("Kas Keluar") }
    TextButton(onClick = onKasMasukClick) { Text("Kas Masuk") }
}

@Composable
fun PenjualanPortraitActions(
    showPpobPanel: Boolean, onShowPpobSheet: () -> Unit, onOpenPendingList: () -> Unit, onToggleHistory: () -> Unit,
    showHistory: Boolean, onKasKeluarClick: () -> Unit, onKasMasukClick: () -> Unit
) {
    // The PPOB sheet button exists only when PPOB is enabled.
    if (showPpobPanel) TextButton(onClick = onShowPpobSheet) { Text("PPOB") }
    // Unlike the landscape version, this button does not show the pending count.
    TextButton(onClick = onOpenPendingList) { Text("Pending") }
    TextButton(onClick = onToggleHistory) { Text(if (showHistory) "Tutup Riwayat" else "Riwayat") }
    TextButton(onClick = onKasKeluarClick) { Text("Kas Keluar") }
    TextButton(onClick = onKasMasukClick) { Text("Kas Masuk") }
}

@Composable
fun penjualanSnackbarHost(snackbarHostState: SnackbarHostState, state: PenjualanState) {
    // Every snackbar uses the toast level held in state when it is shown.
    SnackbarHost(snackbarHostState) { CustomToastSnackbar(it, state.toastLevel) }
}

@Composable
fun penjualanBottomBar(state: PenjualanState, isWideScreen: State<Boolean>, showPaymentSheet: MutableState<Boolean>) {
    // Reading isWideScreen.value here makes the bar appear or vanish as the width changes; wide
    // layouts get no bottom bar.
    if (isWideScreen.value) return
    BottomAppBar {
        Text("TOTAL ${formatCurrency(state.totalBayar)}", Modifier.weight(1f).padding(start = 8.dp), fontWeight = FontWeight.Bold)
        // Only raises the caller's sheet flag. F5 instead goes through handleGlobalShortcutKeyDown
        // to openPaymentModal.
        Button(onClick = { showPaymentSheet.value = true }) { Text("Bayar [F5]") }
    }
}

// Callbacks handed to the older history list form.
fun searchServerHistoryCallback(vm: PenjualanViewModel): (String) -> Unit = vm::searchServerHistory
fun historyQueryCallback(vm: PenjualanViewModel): (String) -> Unit = vm::onHistorySearchQueryChange
fun historyCategoryCallback(vm: PenjualanViewModel): (String) -> Unit = vm::onHistorySearchCategoryChange
fun setHistoryCategoryCallback(vm: PenjualanViewModel): (String) -> Unit = vm::setHistorySearchCategory
fun toggleHistoryCallback(vm: PenjualanViewModel): () -> Unit = vm::toggleHistory
/**
 * Clears the query through the same change handler used for typing, with an empty string.
 */
fun clearHistoryQueryCallback(vm: PenjualanViewModel): () -> Unit = { vm.onHistorySearchQueryChange("") }
fun historyDateFilterCallback(vm: PenjualanViewModel): (String) -> Unit = vm::onHistoryDateFilterChange
fun historyStartDateCallback(vm: PenjualanViewModel): (String) -> Unit = vm::onHistoryStartDateChange
fun historyEndDateCallback(vm: PenjualanViewModel): (String) -> Unit = vm::onHistoryEndDateChange
/**
 * The string passed on is the history item's identifier, which loadHistoryTransactionDetails uses
 * to load that transaction's lines.
 */
fun historyDetailsCallback(vm: PenjualanViewModel): (String) -> Unit = vm::loadHistoryTransactionDetails
