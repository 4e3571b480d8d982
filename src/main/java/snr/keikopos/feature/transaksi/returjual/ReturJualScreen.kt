/*
 * Holds the sales-return screen together with pieces that the purchase-return screen also imports:
 * the period list, an Enter-key modifier, a read-only dropdown picker and a history row. The
 * shared pieces take plain values and lambdas, so each screen maps its own model fields, such as
 * customer or supplier and bankName or bank, before calling them. ReturJualScreen wires a
 * ReturJualViewModel the same way: state.showList picks the entry form or the history list,
 * callbacks go to the view model, and two effects apply toast and focus requests.
 */
package snr.keikopos.feature.transaksi.returjual

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.launch
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.feature.shared.AuthorizationDialog
import snr.keikopos.feature.shared.CariBarang
import snr.keikopos.feature.shared.VarianListSheet
import snr.keikopos.feature.tools.scanner.ScannerDialog
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CommonCompactButton
import snr.keikopos.global.CommonCompactOutlinedButton
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonCompactSwitch
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatInputNumber
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.util.BackHandler
import snr.keikopos.feature.transaksi.returjual.ReturJualScreenIcons as Icons

/**
 * Both history views offer these periods. Only "Custom" reveals the start and end date fields.
 */
internal val RETUR_DATE_FILTERS = listOf("Hari Ini", "Minggu Ini", "Bulan Ini", "Bulan Lalu", "Custom")

/** Runs [action] on Enter / NumPad Enter. */
internal fun Modifier.onEnter(action: () -> Unit) = onPreviewKeyEvent {
    // Only KeyDown is handled, so one press fires the action once. Returning true consumes the
    // event in the preview pass, before the focused text field sees it.
    if (it.type == KeyEventType.KeyDown && (it.key == Key.Enter || it.key == Key.NumPadEnter)) { action(); true } else false
}

/** Read-only field that opens a menu of [options] (value to text). */
@Composable
internal fun ReturPicker(label: String, text: String, options: List<Pair<String, String>>, modifier: Modifier = Modifier, onPick: (String) -> Unit) {
    // The open flag lives in this picker alone, so each picker opens and closes its own menu.
    var open by remember { mutableStateOf(false) }
    Box(modifier) {
        // The field is read-only and its onValueChange ignores input, so the shown text changes
        // only through the caller's text argument.
        CommonCompactOutlinedInput(value = text, onValueChange = {}, label = label, readOnly = true, modifier = Modifier.fillMaxWidth())
        // This transparent box is declared after the field and matches its size, so it sits on top
        // and turns any tap on the field into opening the menu.
        Box(Modifier.matchParentSize().clickable { open = true })
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // A pick closes the menu and hands back the option's value, not its shown text. With
            // an empty options list the menu opens with no items.
            options.forEach { (value, shown) -> DropdownMenuItem(text = { Text(shown) }, onClick = { open = false; onPick(value) }) }
        }
    }
}

/** One history row: head figures, delete/undelete, and its lines when expanded. */
@Composable
internal fun ReturHistoryRow(
    noTrx: String, tanggal: String, partner: String, nominal: Double, tunai: Double, nonTunai: Double, bank: String?,
    isDeleted: Boolean, expanded: Boolean, lines: List<String>?, onExpand: () -> Unit, onDelete: () -> Unit, onUndelete: () -> Unit
) {
    // The whole row toggles expansion. The buttons inside handle their own taps.
    Column(Modifier.fillMaxWidth().clickable(onClick = onExpand).padding(vertical = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(noTrx, fontWeight = FontWeight.Bold)
                Text("$tanggal · $partner", style = MaterialTheme.typography.bodySmall)
                Text(
                    "Tunai ${formatThousandSeparator(tunai)} · Non tunai ${formatThousandSeparator(nonTunai)}" + (bank?.let { " ($it)" } ?: ""),
                    style = MaterialTheme.typography.bodySmall
                )
            }
            if (isDeleted) BadgeBox("DIHAPUS", Color(0xFFC62828))
            Text(formatThousandSeparator(nominal), fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 8.dp))
            // A deleted row gets a DIHAPUS badge and an Undelete button, while any other row gets
            // Hapus. The two actions are never offered together.
            if (isDeleted) CommonCompactOutlinedButton("Undelete", onUndelete) else CommonCompactOutlinedButton("Hapus", onDelete)
        }
        if (expanded) {
            // When expanded, null lines mean the details are still loading, while an empty list
            // shows no lines at all.
            if (lines == null) Text("Memuat...", style = MaterialTheme.typography.bodySmall)
            lines?.forEach { Text(it, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(start = 12.dp)) }
        }
        HorizontalDivider(Modifier.padding(top = 6.dp))
    }
}

/**
 * Builds the sales-return screen the same way as the purchase-return one, with a
 * ReturJualViewModel keyed on the repository switcher and session manager. It keeps only the
 * snackbar, its level, the scanner flag and three focus requesters locally.
 */
@Composable
fun ReturJualScreen(onBack: () -> Unit) {
    val rs = LocalRepositorySwitcher.current
    val sm = LocalSessionManager.current
    val vm = remember(rs, sm) { ReturJualViewModel(rs, sm) }
    val state = vm.state
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    var toastLevel by remember { mutableStateOf(ToastLevel.Info) }
    var showScanner by remember { mutableStateOf(false) }
    val focusBarcode = remember { FocusRequester() }
    val focusSatuan = remember { FocusRequester() }
    val focusQty = remember { FocusRequester() }

    BackHandler { onBack() }

    // A null message ends this effect at once. The level is copied before consumeToast, and the
    // snackbar runs in the screen's scope so a key change that cancels this effect does not cut it
    // short.
    LaunchedEffect(state.toastMessage) {
        val msg = state.toastMessage ?: return@LaunchedEffect
        toastLevel = state.toastLevel
        vm.consumeToast()
        scope.launch { snackbar.showSnackbar(msg) }
    }
    // Keyed on showList as well, so a pending target is retried when the entry form returns. Focus
    // is requested only while that form has its requesters attached, and runCatching absorbs the
    // throw from an unattached one.
    LaunchedEffect(state.focusTarget, state.showList) {
        val target = when (state.focusTarget) {
            ReturJualState.FocusTarget.Barcode -> focusBarcode
            ReturJualState.FocusTarget.Satuan -> focusSatuan
            ReturJualState.FocusTarget.Qty -> focusQty
            else -> null
        }
        if (target != null && !state.showList) {
            runCatching { target.requestFocus() }
            vm.resetFocus()
        }
    }

    Scaffold(
        containerColor = Color.Transparent,
        snackbarHost = { SnackbarHost(snackbar) { CustomToastSnackbar(it, toastLevel) } }
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icons.backArrowIcon() }
                Column(Modifier.weight(1f)) {
                    Text("Retur Jual", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    Text(if (state.showList) "Riwayat retur penjualan" else state.returHead.noTrx, style = MaterialTheme.typography.bodySmall)
                }
                CommonCompactButton(if (state.showList) "Transaksi Baru" else "Riwayat", vm::toggleView)
            }
            // Search runs loadHistory inside a coroutine from the screen's scope.
            if (state.showList) ReturJualHistory(vm, onSearch = { scope.launch { vm.loadHistory() } })
            else ReturJualEntry(vm, focusBarcode, focusSatuan, focusQty, onScan = { showScanner = true })
        }
    }

    // The item search is limited to the selected lokasi, and the picked item goes to
    // onBarangSelected.
    if (state.showFindBarang) {
        Dialog(onDismissRequest = vm::closeFindBarang) {
            Surface(Modifier.size(900.dp, 600.dp), shape = MaterialTheme.shapes.large) {
                CariBarang(showHPP = false, currentLokasi = state.selectedLokasi, onClose = vm::closeFindBarang, onItemClick = vm::onBarangSelected)
            }
        }
    }
    // A scan result hides the scanner before passing the code to checkBarang.
    if (showScanner) ScannerDialog(onDismiss = { showScanner = false }) { showScanner = false; vm.checkBarang(it) }
    VarianListSheet(
        visible = state.showVarianPicker, onDismiss = vm::dismissVarian, options = state.varianList,
        onSelect = vm::selectVarian, barangNama = state.selectedBarang?.nama ?: ""
    )
    // Composed on every pass, with authState deciding what the dialog shows.
    AuthorizationDialog(state.authState, vm::onAuthUserSelected, vm::onAuthPasswordChange, vm::confirmAuth, vm::closeAuth)
}

/**
 * Draws the sales-return entry form. The ColumnScope receiver lets the cart list weigh 1f between
 * the header card and the totals card.
 */
@Composable
private fun ColumnScope.ReturJualEntry(vm: ReturJualViewModel, focusBarcode: FocusRequester, focusSatuan: FocusRequester, focusQty: FocusRequester, onScan: () -> Unit) {
    val state = vm.state
    val head = state.returHead
    CommonSurfaceCard {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The customer picker shows the head's code and name, and its options are keyed by
            // customer code.
            ReturPicker("Customer", "${head.kodeCustomer} - ${head.namaCustomer}", state.listCustomer.map { it.kode to "${it.kode} - ${it.nama}" },
                Modifier.weight(2f), vm::onCustomerChange)
            ReturPicker("Lokasi", state.selectedLokasi, state.listLokasi.map { it.kode to "${it.kode} - ${it.nama ?: ""}" }, Modifier.weight(1f), vm::onLokasiChange)
        }
        Spacer(Modifier.size(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            CommonCompactOutlinedInput(
                value = state.inputKodeBrg, onValueChange = vm::onKodeInputChange, label = "Kode / Barcode",
                modifier = Modifier.weight(2f).focusRequester(focusBarcode).onEnter { vm.checkBarang() },
                leadingIcon = Icons.barcodeFieldIcon,
                trailingIcon = { IconButton(onClick = vm::openFindBarang) { Icons.searchFieldIcon() } }
            )
            IconButton(onClick = onScan) { Icons.scanButtonIcon() }
            IconButton(onClick = vm::openFindBarang) { Icons.findButtonIcon() }
            val barang = state.selectedBarang
            // Base satuan first, then the other non-null multi-price units. For example, base PCS
            // with PCS and BOX priced gives PCS, BOX.
            val units = listOfNotNull(barang?.satuan) + state.listMultiPrice.mapNotNull { it.satuan }.filter { it != barang?.satuan }
            // Enter on the unit picker moves focus to Qty.
            ReturPicker("Satuan", state.satuan2, units.map { it to it }, Modifier.weight(1f).focusRequester(focusSatuan).onEnter { focusQty.requestFocus() },
                vm::onSatuanChange)
            CommonCompactOutlinedInput(
                value = formatInputNumber(state.inputQty), onValueChange = { vm.onQtyChange(toDoubleLocale(it)) }, label = "Qty",
                modifier = Modifier.weight(1f).focusRequester(focusQty).onEnter(vm::addItem), textAlign = TextAlign.End, selectAllOnFocus = true
            )
            CommonCompactOutlinedInput(
                value = formatInputNumber(state.inputHarga), onValueChange = { vm.onHargaChange(toDoubleLocale(it)) }, label = "Harga",
                modifier = Modifier.weight(1f).onEnter(vm::addItem), textAlign = TextAlign.End, selectAllOnFocus = true
            )
            CommonCompactButton("Tambah", vm::addItem, enabled = barang != null)
        }
        state.selectedBarang?.let {
            // The variant label is added in parentheses only when it is not blank.
            Text(it.nama + if (state.selectedVarianLabel.isNotBlank()) " (${state.selectedVarianLabel})" else "", style = MaterialTheme.typography.bodySmall)
        }
    }
    LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
        itemsIndexed(state.cartItems) { i, item ->
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // urutan is only printed. removeItem gets the list index i.
                Text("${item.urutan}.", Modifier.width(32.dp))
                Column(Modifier.weight(1f)) {
                    Text(item.namaBarang, fontWeight = FontWeight.Medium)
                    // Quantity and price are shown in the chosen unit through fkonversi. For
                    // example, qty 24 with fkonversi 12 prints 2, and a harga of 1,000 prints
                    // 12,000.
                    Text("${item.kodeBarang} · ${formatThousandSeparator((item.qty ?: 0.0) / item.fkonversi)} ${item.satuan2} × " +
                        formatThousandSeparator((item.harga ?: 0.0) * item.fkonversi) + " · ${item.kodeLokasi}", style = MaterialTheme.typography.bodySmall)
                }
                Text(formatThousandSeparator(item.subTotal ?: 0.0), fontWeight = FontWeight.Bold)
                // After a removal, focus goes back to the barcode field.
                IconButton(onClick = { vm.removeItem(i); focusBarcode.requestFocus() }) { Icons.removeItemIcon() }
            }
            HorizontalDivider()
        }
    }
    CommonSurfaceCard {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Total ${formatThousandSeparator(state.grandTotal)}", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f))
            // The switch shows or hides the bank picker and the Non Tunai field.
            CommonCompactSwitch(state.cardPaymentEnabled, vm::toggleCardPayment, "Kartu / Bank")
            if (state.cardPaymentEnabled) {
                // The entry shown is the first available bank starting with the head's bankName
                // and " - ", or empty when nothing matches.
                ReturPicker("Bank", vm.availableBanks.find { it.startsWith("${head.bankName} - ") } ?: "", vm.availableBanks.map { it to it },
                    Modifier.width(220.dp), vm::onBankChange)
                CommonCompactOutlinedInput(
                    value = formatInputNumber(head.nonTunai ?: 0.0), onValueChange = { vm.onNonTunaiChange(toDoubleLocale(it)) },
                    label = "Non Tunai", modifier = Modifier.width(140.dp), textAlign = TextAlign.End, selectAllOnFocus = true
                )
            }
            Text("Tunai ${formatThousandSeparator(head.tunai ?: 0.0)}")
            // Enabled only with cart lines present and no save in progress.
            CommonCompactButton("SIMPAN", vm::saveTransaction, isLoading = state.isProcessing,
                enabled = state.cartItems.isNotEmpty() && !state.isProcessing)
        }
    }
}

/**
 * Draws the sales-return history with the shared period picker and row. This view reads isLoading,
 * historyResult and historyTotal from its own state.
 */
@Composable
private fun ReturJualHistory(vm: ReturJualViewModel, onSearch: () -> Unit) {
    val state = vm.state
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        ReturPicker("Periode", state.historyDateFilter, RETUR_DATE_FILTERS.map { it to it }, Modifier.width(160.dp), vm::onDateFilterChange)
        // The date fields appear only when the period is Custom.
        if (state.historyDateFilter == "Custom") {
            CommonCompactOutlinedInput(value = state.historyStartDate, onValueChange = vm::onStartDateChange, label = "Dari", placeholder = "yyyy-MM-dd",
                modifier = Modifier.width(140.dp))
            CommonCompactOutlinedInput(value = state.historyEndDate, onValueChange = vm::onEndDateChange, label = "Sampai", placeholder = "yyyy-MM-dd",
                modifier = Modifier.width(140.dp))
        }
        // Typing only stores searchTerm. Enter or the icon runs onSearch.
        CommonCompactOutlinedInput(value = state.searchTerm, onValueChange = vm::onSearchTermChange, label = "Cari no. / customer",
            modifier = Modifier.weight(1f).onEnter(onSearch), trailingIcon = { IconButton(onClick = onSearch) { Icons.searchFieldIcon() } })
        Text("Total ${formatThousandSeparator(state.historyTotal)}", fontWeight = FontWeight.Bold)
    }
    if (state.isLoading) Text("Memuat...")
    val items = state.historyResult?.items.orEmpty()
    // The empty notice is hidden while loading.
    if (!state.isLoading && items.isEmpty()) Text("Belum ada retur pada periode ini.")
    LazyColumn(Modifier.fillMaxSize()) {
        // Rows are keyed by noTrx, and LazyColumn keys must be unique within the list.
        itemsIndexed(items, key = { _, h -> h.noTrx }) { _, h ->
            ReturHistoryRow(
                h.noTrx, h.tanggal, "${h.kodeCustomer} - ${h.namaCustomer}", h.nominal ?: 0.0, h.tunai ?: 0.0, h.nonTunai ?: 0.0, h.bankName,
                h.isDeleted, state.expandedNoTrx == h.noTrx,
                state.expandedDetails[h.noTrx]?.map {
                    "${it.urutan}. ${it.kodeBarang} ${it.namaBarang}: ${formatThousandSeparator((it.qty ?: 0.0) / it.fkonversi)} ${it.satuan2} = " +
                        formatThousandSeparator(it.subTotal ?: 0.0)
                },
                onExpand = { vm.onHistoryExpand(h.noTrx) }, onDelete = { vm.deleteHistory(h) }, onUndelete = { vm.undeleteHistory(h) }
            )
        }
    }
}
