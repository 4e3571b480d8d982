/*
 * Draws the stock-opname screen from StockOpnameViewModel's state and passes each user action to
 * it: choosing a lokasi, typing, scanning or searching an item code, entering the physical count,
 * saving, and filtering, deleting or restoring past adjustments. The view model is created again
 * only when the repository switcher or the session manager changes. Focus follows the entry flow.
 * Clearing the item sends the cursor to the code field. A known system stock sends it to the
 * physical count. While the discrepancy view is on, it replaces this whole screen. The item
 * pickers and the scanner dialog are emitted after the main layout.
 */
package snr.keikopos.feature.transaksi.stock_opname

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.feature.sections.StockVarianDiscrepancyScreen
import snr.keikopos.feature.tools.scanner.ScannerDialog
import snr.keikopos.feature.transaksi.pembelian.BarangPickers
import snr.keikopos.feature.transaksi.pembelian.HISTORY_FILTERS
import snr.keikopos.feature.transaksi.pembelian.PilihanDropdown
import snr.keikopos.feature.transaksi.pembelian.ToastHost
import snr.keikopos.feature.transaksi.pembelian.label
import snr.keikopos.feature.transaksi.pembelian.onEnter
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CommonCompactButton
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.feature.transaksi.stock_opname.StockOpnameIcons.ButtonIcons as Icons

/** Stock opname: count an item at a lokasi and book the difference to the system stock. */
@Composable
fun StockOpnameScreen(onBack: () -> Unit = {}, onBackClick: () -> Unit = onBack) {
    val rs = LocalRepositorySwitcher.current
    val sm = LocalSessionManager.current
    // Because remember is keyed on rs and sm, a new view model is built only when one of them
    // changes. Building it starts its initial load of locations and history.
    val vm = remember(rs, sm) { StockOpnameViewModel(rs, sm) }
    val state = vm.state
    // This early return means nothing else is composed while showDiscrepancy is set, not even the
    // focus requesters. The discrepancy screen's back action calls toggleDiscrepancy, which turns
    // the flag off again.
    if (state.showDiscrepancy) return StockVarianDiscrepancyScreen(onBack = vm::toggleDiscrepancy)
    val fisikFocus = remember { FocusRequester() }
    val kodeFocus = remember { FocusRequester() }
    // The effect runs each time the loaded system stock changes. A non-null value means the item
    // is resolved, including its variant if it has variants. The cursor then jumps to the count
    // field.
    LaunchedEffect(state.stokSistem) { if (state.stokSistem != null) fisikFocus.requestFocus() }
    // The code field gets focus when input is null. That is the case at first composition and
    // after clearInput, which runs after a successful save.
    LaunchedEffect(state.input) { if (state.input == null) kodeFocus.requestFocus() }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            CommonTopAppBar("Stock Opname", "Penyesuaian stok fisik vs sistem", onBackClick)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Each lokasi code serves as both the value and the label. Changing the lokasi
                // reloads the system stock for the item already entered.
                PilihanDropdown("Lokasi", state.lokasi, state.listLokasi.map { it.kode to it.kode }, vm::onLokasiChange)
                CommonCompactButton("Selisih Stok Varian", vm::toggleDiscrepancy)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Pressing Enter runs checkBarang. It opens the item search when the field is
                // blank or the code is not found.
                CommonCompactOutlinedInput(
                    state.kodeInput, vm::onKodeInputChange, "Kode / Barcode", Modifier.width(380.dp).focusRequester(kodeFocus).onEnter(vm::checkBarang),
                    trailingIcon = {
                        Row {
                            IconButton({ vm.showScanner(true) }, content = Icons.scannerIcon)
                            IconButton(vm::openFindBarang, content = Icons.findBarangIcon)
                            IconButton(vm::clearInput, content = Icons.clearInputIcon)
                        }
                    }
                )
                // Pressing Enter saves. Save refuses until an item is chosen, its system stock is
                // known and the count is not blank.
                CommonCompactOutlinedInput(
                    state.fisikInput, vm::onFisikChange, "Stok Fisik", Modifier.width(140.dp).focusRequester(fisikFocus).onEnter(vm::save)
                )
                // The button is disabled while a save is running, so a second press cannot store
                // the same count twice.
                CommonCompactButton("Simpan", vm::save, isLoading = state.isProcessing, enabled = !state.isProcessing)
            }
            // Here a null stokSistem means the item has variants and none is chosen yet, so the
            // line shows "pilih varian" instead of a number.
            state.input?.let {
                Text(
                    it.barang.nama + (state.selectedVarian?.let { v -> " (${v.label()})" } ?: "") + "  ·  Stok sistem: " +
                        (state.stokSistem?.formatThousandSeparator() ?: "pilih varian") + " ${it.barang.satuan ?: ""}",
                    fontWeight = FontWeight.Bold
                )
            }
            Text("Riwayat", style = MaterialTheme.typography.titleMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Typing only updates searchTerm. The history reloads only on Enter or on the
                // search button.
                CommonCompactOutlinedInput(state.searchTerm, vm::onSearchTermChange, "Cari", Modifier.width(240.dp).onEnter { vm.search() })
                IconButton({ vm.search() }, content = Icons.historySearchIcon)
                // Picking a period stores the label and reloads the history at once.
                PilihanDropdown("Periode", state.historyDateFilter, HISTORY_FILTERS.map { it to it }, vm::onDateFilterChange)
            }
            LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
                items(state.history) { o ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("${o.noTrx}  ${o.tanggal}", Modifier.width(320.dp))
                        Text("${o.kodeBarang} ${o.namaBarang} · ${o.lokasi}", Modifier.weight(1f))
                        // A "+" is added only when selisih is above zero. For example, system 10
                        // and physical 12 show "(+2)".
                        Text(
                            "Sistem ${o.stokSistem.formatThousandSeparator()} → Fisik ${o.stokFisik.formatThousandSeparator()} " +
                                "(${if (o.selisih > 0) "+" else ""}${o.selisih.formatThousandSeparator()})", Modifier.width(280.dp)
                        )
                        // Deleted rows stay in the list with a badge and a restore button. Other
                        // rows get a delete button. Both buttons call setDeleted, which then
                        // reloads the history and the system stock.
                        if (o.isDeleted) {
                            BadgeBox("Dihapus", MaterialTheme.colorScheme.error)
                            IconButton({ vm.setDeleted(o, false) }, content = Icons.undeleteIcon)
                        } else {
                            IconButton({ vm.setDeleted(o, true) }, content = Icons.deleteRowIcon)
                        }
                    }
                    HorizontalDivider()
                }
            }
        }
        ToastHost(state.toastMessage, state.toastLevel, vm::consumeToast, Modifier.align(Alignment.BottomCenter))
    }
    // Choosing an item goes through onBarangSelected, which fills the code field and runs
    // checkBarang. Choosing a variant loads that variant's system stock.
    BarangPickers(
        state.showFindBarang, state.lokasi, false, vm::closeFindBarang, vm::onBarangSelected,
        state.showVarianPicker, state.input, vm::dismissVarian, vm::selectVarian
    )
    // A scanned code is written into the code field and looked up the same way as typed input.
    if (state.showScanner) ScannerDialog(onDismiss = { vm.showScanner(false) }, onScan = vm::onScan)
}
