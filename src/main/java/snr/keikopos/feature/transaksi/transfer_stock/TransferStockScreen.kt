/*
 * Builds the stock-transfer screen. A Voyager Screen wraps TransferStockScreen in the app's
 * scaling and gradient containers and pops the navigator on back. TransferStockScreen draws
 * TransferStockViewModel's state and passes each input to it. The user picks the source and
 * destination lokasi and enters or searches an item. They pick a unit when the item has several
 * prices, enter a quantity and add the line to a list. Saving sends the whole list. Focus moves
 * follow the view model's focusTarget.
 */
package snr.keikopos.feature.transaksi.transfer_stock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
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
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.feature.transaksi.pembelian.BarangPickers
import snr.keikopos.feature.transaksi.pembelian.PilihanDropdown
import snr.keikopos.feature.transaksi.pembelian.ToastHost
import snr.keikopos.feature.transaksi.pembelian.onEnter
import snr.keikopos.global.CommonCompactButton
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.CommonIconButton
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.ResponsiveScaleBox
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.shared.repository.BarangInput

/**
 * currentOrThrow means this screen must be shown inside a Voyager Navigator.
 */
class TransferStockFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox { CommonGradientBackground { TransferStockScreen(onBack = { navigator.pop() }) } }
    }
}

@Composable
fun TransferStockScreen(onBack: () -> Unit) {
    val rs = LocalRepositorySwitcher.current
    val sm = LocalSessionManager.current
    // The view model is rebuilt only when the repository switcher or the session manager changes.
    val vm = remember(rs, sm) { TransferStockViewModel(rs, sm) }
    val state = vm.state
    val kodeFocus = remember { FocusRequester() }
    val qtyFocus = remember { FocusRequester() }
    // The effect is keyed on both values, so picking another item applies the same target again.
    // Focus on the code field is skipped while a variant must be chosen.
    LaunchedEffect(state.focusTarget, state.selectedBarang) {
        when (state.focusTarget) {
            FocusTarget.Kode -> if (!state.needVarianSelection) kodeFocus.requestFocus()
            FocusTarget.Qty -> qtyFocus.requestFocus()
            else -> {}
        }
    }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            CommonTopAppBar("Transfer Stok", "Mutasi stok antar gudang/cabang", onBack)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Both dropdowns share one list of code-to-label pairs. A null name gives a label
                // like "GD - ".
                val lokasi = state.listLokasi.map { it.kode to "${it.kode} - ${it.nama ?: ""}" }
                PilihanDropdown("Dari", state.lokasiAsal, lokasi, vm::onLokasiAsalChange)
                PilihanDropdown("Ke", state.lokasiTujuan, lokasi, vm::onLokasiTujuanChange)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                CommonCompactOutlinedInput(
                    state.kodeBarang, vm::onKodeChange, "Kode / Barcode", Modifier.width(240.dp).focusRequester(kodeFocus).onEnter(vm::submitKode),
                    trailingIcon = { CommonIconButton(Icons.Default.Search, vm::openFindBarang, contentDescription = "Cari Barang") }
                )
                // The unit dropdown appears only for items with multi prices. It opens by itself
                // when focusTarget is Satuan, so the unit can be chosen without the mouse. A null
                // satuan shows as blank.
                if (state.multiPrices.isNotEmpty()) {
                    PilihanDropdown("Satuan", state.selectedSatuan, state.multiPrices.map { (it.satuan ?: "") to (it.satuan ?: "") }, vm::onSatuanChange,
                        expanded = state.focusTarget == FocusTarget.Satuan)
                }
                // Pressing Enter adds the line, as the Tambah button does. selectAllOnFocus lets a
                // new number overwrite the one already there.
                CommonCompactOutlinedInput(state.qtyInput, vm::onQtyChange, "Qty", Modifier.width(100.dp).focusRequester(qtyFocus).onEnter(vm::addItem), selectAllOnFocus = true)
                CommonCompactButton("Tambah", vm::addItem)
            }
            state.selectedBarang?.let {
                // The stock shown is the stock at the source lokasi. When isExactQtyMatch is set,
                // the line also notes that all of it is being moved.
                Text(
                    it.nama + (if (state.varianLabel.isNotEmpty()) " (${state.varianLabel})" else "") + "  ·  Stok ${state.lokasiAsal}: " +
                        it.stok.formatThousandSeparator() + " ${it.satuan ?: ""}" + if (state.isExactQtyMatch) "  ·  semua stok dipindah" else "",
                    fontWeight = FontWeight.Bold
                )
            }
            LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
                // Lines are shown numbered from 1, but delete passes the zero-based index i.
                itemsIndexed(state.items) { i, line ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("${i + 1}. ${line.kodeBarang} ${line.namaBarang}", Modifier.weight(1f))
                        Text("${line.qty.formatThousandSeparator()} ${line.satuan}", Modifier.width(160.dp))
                        CommonIconButton(Icons.Default.Delete, { vm.removeItem(i) }, contentDescription = "Hapus", tint = MaterialTheme.colorScheme.error)
                    }
                    HorizontalDivider()
                }
            }
            // The button is disabled while a save runs, which blocks a second submit.
            CommonCompactButton("Simpan Transfer", vm::save, isLoading = state.isProcessing, enabled = !state.isProcessing)
        }
        ToastHost(state.toastMessage, state.toastLevel, vm::consumeToast, Modifier.align(Alignment.BottomCenter))
    }
    // The item, its multi prices and its available variants are packed into a BarangInput on each
    // composition, with null as the last argument. This gives the shared variant picker the list
    // it shows.
    val input = state.selectedBarang?.let { BarangInput(it, state.multiPrices, state.availableVarian, null) }
    // The variant picker opens while needVarianSelection is set. The item search uses the source
    // lokasi.
    BarangPickers(
        state.showFindBarang, state.lokasiAsal, false, vm::closeFindBarang, vm::onBarangSelected,
        state.needVarianSelection, input, vm::dismissVarian, vm::selectVarian
    )
}
