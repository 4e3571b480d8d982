/*
 * Renders the purchase feature from one PembelianViewModel: the screen reads vm.state on every
 * recomposition and sends each user action to a model method. No form value lives in the
 * composables except the new-supplier fields. A button swaps between the entry form and the
 * history list, while the toast host and the item pickers sit outside that switch so they work in
 * either view. The form moves the cursor by itself: to the code field after each cart change, and
 * to qty once an item is loaded and no variant choice is pending. Small shared helpers for Enter
 * handling, option menus, toasts and item pickers sit alongside.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.feature.shared.CariBarang
import snr.keikopos.feature.shared.VarianListSheet
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CommonCompactButton
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.CommonIconButton
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ResponsiveScaleBox
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.shared.repository.BarangInput

/**
 * Voyager entry for the purchase screen; it needs a Navigator above it and pops it on back.
 */
class PembelianFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox { CommonGradientBackground { PembelianScreen(onBack = { navigator.pop() }) } }
    }
}

/** Runs [action] on Enter. */
fun Modifier.onEnter(action: () -> Unit): Modifier = onPreviewKeyEvent {
    // Matches only the key-down of Enter or NumPadEnter and returns true to consume it, so the
    // field does not also handle it. The key-up and every other key pass on untouched.
    if ((it.key == Key.Enter || it.key == Key.NumPadEnter) && it.type == KeyEventType.KeyDown) { action(); true } else false
}

/** A button showing [label]: [value]; it opens a menu of [options] (kode to text), and opens it itself while [expanded]. */
@Composable
fun PilihanDropdown(label: String, value: String, options: List<Pair<String, String>>, onSelect: (String) -> Unit, expanded: Boolean = false) {
    // Keyed on expanded, so a change of that argument resets the menu to it; for example, passing
    // true opens the menu without a click. Between changes, open follows the user's clicks.
    var open by remember(expanded) { mutableStateOf(expanded) }
    Box {
        // A value not found among the options, including an empty code before anything is chosen,
        // shows as "-".
        OutlinedButton(onClick = { open = true }) { Text("$label: " + (options.firstOrNull { it.first == value }?.second ?: "-")) }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // The menu is closed first, then the chosen kode, not its display text, is passed to
            // onSelect.
            options.forEach { (kode, text) -> DropdownMenuItem(text = { Text(text) }, onClick = { open = false; onSelect(kode) }) }
        }
    }
}

/** Shows each toast once, coloured by its level, then calls [consume]. */
@Composable
fun ToastHost(message: String?, level: ToastLevel, consume: () -> Unit, modifier: Modifier = Modifier) {
    val host = remember { SnackbarHostState() }
    // Keyed on the message: it waits for the snackbar to leave before consume clears the message
    // to null. Because the key then changes from null back to text, the same message sent again
    // later is shown again.
    LaunchedEffect(message) {
        if (message != null) {
            host.showSnackbar(message)
            consume()
        }
    }
    SnackbarHost(host, modifier) { CustomToastSnackbar(it, level) }
}

/** The item search and the variant picker that the item inputs share. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BarangPickers(
    showFind: Boolean, lokasi: String, showHpp: Boolean, onClose: () -> Unit, onItemClick: (snr.keikopos.models.v_BarangModel) -> Unit,
    showVarian: Boolean, input: BarangInput?, onDismissVarian: () -> Unit, onSelectVarian: (snr.keikopos.db.entities.BarangVarianEntity) -> Unit
) {
    // The search sheet fills the full height. Choosing an item passes it on through onItemClick,
    // and closing goes through onClose.
    CommonResponsiveSheet(isVisible = showFind, onDismiss = onClose, sheetState = rememberModalBottomSheetState(), fillHeight = true) {
        CariBarang(showHPP = showHpp, currentLokasi = lokasi, onClose = onClose, onItemClick = onItemClick)
    }
    // With no loaded input, the variant sheet gets an empty list and an empty title.
    VarianListSheet(showVarian, onDismissVarian, input?.varianList.orEmpty(), onSelectVarian, input?.barang?.nama ?: "")
}

@Composable
fun PembelianScreen(onBack: () -> Unit) {
    val rs = LocalRepositorySwitcher.current
    val sm = LocalSessionManager.current
    // One model exists per repository switcher and session pair. If either changes, a new model is
    // built, its init load runs again and the old state is dropped.
    val vm = remember(rs, sm) { PembelianViewModel(rs, sm) }
    val state = vm.state
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            CommonTopAppBar("Pembelian", "Penerimaan barang dari supplier", onBack)
            CommonCompactButton(if (state.showList) "Transaksi Baru" else "Riwayat", vm::toggleView)
            if (state.showList) PembelianHistory(vm) else PembelianForm(vm)
        }
        ToastHost(state.toastMessage, state.toastLevel, vm::consumeToast, Modifier.align(Alignment.BottomCenter))
    }
    BarangPickers(
        state.showFindBarang, state.lokasi, true, vm::closeFindBarang, vm::onBarangSelected,
        state.showVarianPicker, state.input, vm::dismissVarian, vm::selectVarian
    )
}

@Composable
private fun ColumnScope.PembelianForm(vm: PembelianViewModel) {
    val state = vm.state
    val kodeFocus = remember { FocusRequester() }
    val qtyFocus = remember { FocusRequester() }
    // Focus jumps to qty once an item is loaded and no variant choice is pending, so after a scan
    // the user can type the quantity at once.
    LaunchedEffect(state.input, state.showVarianPicker) { if (state.input != null && !state.showVarianPicker) qtyFocus.requestFocus() }
    // Runs on first composition and after each add or remove, returning focus to the code field
    // for the next scan.
    LaunchedEffect(state.cartItems.size) { kodeFocus.requestFocus() }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        PilihanDropdown("Supplier", state.supplierKode, state.listSupplier.map { it.kode to "${it.kode} - ${it.nama ?: ""}" }, vm::onSupplierChange)
        CommonCompactButton("+ Supplier", vm::toggleAddSupplier)
        PilihanDropdown("Lokasi", state.lokasi, state.listLokasi.map { it.kode to it.kode }, vm::onLokasiChange)
    }
    if (state.showAddSupplier) {
        // These fields live only while the panel shows; hiding it drops them, so reopening starts
        // blank.
        var kode by remember { mutableStateOf("") }
        var nama by remember { mutableStateOf("") }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            CommonCompactOutlinedInput(kode, { kode = it }, "Kode Supplier", Modifier.width(160.dp))
            CommonCompactOutlinedInput(nama, { nama = it }, "Nama Supplier", Modifier.width(260.dp))
            CommonCompactButton("Simpan Supplier", { vm.addSupplier(kode, nama) })
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        CommonCompactOutlinedInput(
            state.kodeInput, vm::onKodeInputChange, "Kode / Barcode", Modifier.width(240.dp).focusRequester(kodeFocus).onEnter(vm::checkBarang),
            trailingIcon = { CommonIconButton(Icons.Default.Search, vm::openFindBarang, contentDescription = "Cari Barang") }
        )
        state.input?.let { input ->
            PilihanDropdown("Satuan", state.satuan2, input.multiPrices.map { (it.satuan ?: "") to (it.satuan ?: "") }, vm::onSatuanChange)
        }
        CommonCompactOutlinedInput(state.qtyInput, vm::onQtyChange, "Qty", Modifier.width(90.dp).focusRequester(qtyFocus).onEnter(vm::addItem), selectAllOnFocus = true)
        CommonCompactOutlinedInput(state.hargaInput, vm::onHargaChange, "Harga Beli", Modifier.width(140.dp).onEnter(vm::addItem), selectAllOnFocus = true)
        CommonCompactButton("Tambah", vm::addItem)
    }
    state.input?.let {
        // HPP is the item's base-unit cost, shown as 0 when missing, next to its stock at the
        // chosen location.
        Text(it.barang.nama + (state.selectedVarian?.let { v -> " (${v.label()})" } ?: "") + "  ·  Stok ${state.lokasi}: " +
            it.barang.stok.formatThousandSeparator() + "  ·  HPP " + formatCurrency(it.barang.hpp ?: 0.0))
    }
    LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
        itemsIndexed(state.cartItems) { i, line ->
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("${i + 1}. ${line.namaBarang}", Modifier.weight(1f))
                // Lines keep qty and price per base unit, so they are converted back for display.
                // Qty 24 with konversi 12 shows as 2 of satuan2, and harga 2000 shows as 24000 per
                // that unit.
                Text("${(line.qty / line.konversi).formatThousandSeparator()} ${line.satuan2} x ${formatCurrency(line.harga * line.konversi)}", Modifier.width(260.dp))
                Text(formatCurrency(line.subTotal), Modifier.width(140.dp))
                CommonIconButton(Icons.Default.Delete, { vm.removeItem(i) }, contentDescription = "Hapus", tint = MaterialTheme.colorScheme.error)
            }
            HorizontalDivider()
        }
    }
    // The paid amount is clamped to 0..total, so overpaying never gives negative debt. With total
    // 100000, paying 150000 shows hutang 0 and paying 30000 shows 70000.
    val hutang = state.grandTotal - toDoubleLocale(state.bayarInput).coerceIn(0.0, state.grandTotal)
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("Total: ${formatCurrency(state.grandTotal)}", fontWeight = FontWeight.Bold)
        CommonCompactOutlinedInput(state.bayarInput, vm::onBayarChange, "Dibayar", Modifier.width(160.dp))
        Text("Hutang: ${formatCurrency(hutang)}")
        // Disabled while a save runs so a second click cannot start a second save.
        CommonCompactButton("Simpan", vm::saveTransaction, isLoading = state.isProcessing, enabled = !state.isProcessing)
    }
}

@Composable
private fun ColumnScope.PembelianHistory(vm: PembelianViewModel) {
    val state = vm.state
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Typing only updates the term; the list reloads on Enter or the search icon, while a
        // period change reloads at once.
        CommonCompactOutlinedInput(state.searchTerm, vm::onSearchTermChange, "Cari No / Supplier", Modifier.width(240.dp).onEnter { vm.search() })
        CommonIconButton(Icons.Default.Search, { vm.search() }, contentDescription = "Cari")
        PilihanDropdown("Periode", state.historyDateFilter, HISTORY_FILTERS.map { it to it }, vm::onDateFilterChange)
    }
    LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
        itemsIndexed(state.history) { _, h ->
            Row(Modifier.fillMaxWidth().clickable { vm.onHistoryExpand(h.noTrx.orEmpty()) }.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("${h.noTrx}  ${h.tanggal}", Modifier.weight(1f))
                Text("${h.namaSupplier ?: ""} · ${h.lokasi}", Modifier.width(200.dp))
                Text(formatCurrency(h.grandTotal), Modifier.width(130.dp))
                Text("Hutang ${formatCurrency(h.hutang)}", Modifier.width(170.dp))
                // Deleted rows stay in the list with a badge and offer restore in place of delete.
                if (h.isDeleted) {
                    BadgeBox("Dihapus", MaterialTheme.colorScheme.error)
                    CommonIconButton(Icons.Default.Restore, { vm.restoreHistory(h) }, contentDescription = "Undelete", tint = MaterialTheme.colorScheme.primary)
                } else {
                    CommonIconButton(Icons.Default.Delete, { vm.deleteHistory(h) }, contentDescription = "Hapus", tint = MaterialTheme.colorScheme.error)
                }
            }
            // Details print only under the expanded row, each quantity shown in its chosen unit as
            // in the form.
            if (state.expandedNoTrx == h.noTrx) state.expandedDetails.forEach {
                Text(
                    "    ${it.namaBarang}: ${(it.qty / it.konversi).formatThousandSeparator()} ${it.satuan2} = ${formatCurrency(it.subTotal)}",
                    style = MaterialTheme.typography.bodySmall
                )
            }
            HorizontalDivider()
        }
    }
}
