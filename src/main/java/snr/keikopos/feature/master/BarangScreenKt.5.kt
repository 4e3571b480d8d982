package snr.keikopos.feature.master

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.hardware.BarcodeLabelPrinter
import snr.keikopos.hardware.LabelSize
import snr.keikopos.models.BarangModel
import snr.keikopos.models.v_BarangModel

// This file is part of BarangScreenKt and shows its handlers for a scanned barcode,
// label printing, the search field and the barang list. The other parts of the file
// declare the members used here:
// private fun setSearchBarangText(searchBarangText: MutableState<String>, value: String)
// private fun setBarang(barang: MutableState<BarangModel>, model: BarangModel)
// private fun setShowScanner(showScanner: MutableState<Boolean>, value: Boolean)
internal fun onBarcodeScanned(
    scope: CoroutineScope,
    barcode: String, 
    barang: MutableState<BarangModel>, 
    checkBarang: suspend () -> Unit, 
    focusNama: FocusRequester,
    showScanner: MutableState<Boolean>
) {
    // The scanned code is written into barang before checkBarang is launched, so the check sees
    // the new kode.
    setBarang(barang, barang.value.copy(kode = barcode))
    scope.launch {
        checkBarang()
        // Focus moves to the name field only after checkBarang has returned.
        focusNama.requestFocus()
    }
    // The scanner is hidden right away, without waiting for checkBarang or the focus request to
    // finish.
    setShowScanner(showScanner, false)
}

internal fun onPrintLabel(
    scope: CoroutineScope,
    barang: MutableState<BarangModel>, 
    snackbarHostState: SnackbarHostState, 
    showPrice: Boolean,
    labelSize: LabelSize
) {
    val barcodePrinter = BarcodeLabelPrinter()
    // Printing runs on the caller's thread. If it throws, the snackbar below is never shown.
    barcodePrinter.printLabelsFromBarang(
        kode = barang.value.kode,
        nama = barang.value.nama ?: barang.value.kode,
        harga = barang.value.harga ?: 0.0,
        showPrice = showPrice,
        labelSize = labelSize
    )
    scope.launch { snackbarHostState.showSnackbar("Label barcode dicetak") }
}

internal fun onSearchQueryChange(searchBarangText: MutableState<String>, query: String) {
    setSearchBarangText(searchBarangText, query)
}

private fun LazyListScope.barangListContent(
    filteredBarang: List<v_BarangModel>, 
    stockMap: Map<String, Int>, 
    onSelectBarang: (v_BarangModel) -> Unit
) {
    items(filteredBarang) { item ->
        val cs = MaterialTheme.colorScheme
        val theme = MaterialTheme
        // An item missing from stockMap shows "-", which is different from a stock of 0.
        val qty = stockMap[item.kode]?.toString() ?: "-"
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(androidx.compose.ui.graphics.Color.White)
                .clickable { onSelectBarang(item) }
                .padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The column weights 0.45, 0.25 and 0.3 add up to 1.0 of the row width.
            Column(modifier = Modifier.weight(0.45f)) {
                Text(item.nama, style = theme.typography.bodySmall, color = cs.onSurface, maxLines = 1, overflow = TextOverflow.Ellipsis)
                HorizontalDivider(thickness = 1.dp, modifier = Modifier.padding(top = 2.dp))
            }
            Text(item.kode, color = cs.onSurface, style = theme.typography.bodySmall, modifier = Modifier.weight(0.25f))
            Text("Qty: $qty", color = cs.onSurface, style = theme.typography.bodySmall, modifier = Modifier.weight(0.3f))
        }
    }
    // An empty list gets a single placeholder row.
    if (filteredBarang.isEmpty()) {
        item { EmptyText("Tidak ada barang ditemukan") }
    }
}
