package snr.keikopos.feature.shared

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.StockPerLokasi

/**
 * One search result: code, name and price, the stock at the current lokasi (or in total when no
 * lokasi is given) with the stock elsewhere, and the prices per customer type. The keyboard
 * selection is highlighted; a click picks the item.
 */
@Composable
fun CariBarangItemContent(
    index: Int,
    barang: v_BarangModel,
    onItemClick: (v_BarangModel) -> Unit,
    selectedIndex: MutableIntState,
    showHPP: Boolean,
    stockMap: MutableState<Map<String, List<StockPerLokasi>>>,
    currentLokasi: String,
    hargaCustomerMap: MutableState<Map<String, List<Pair<String, Double>>>>
) {
    val cs = MaterialTheme.colorScheme
    val selected = index == selectedIndex.intValue
    val stocks = stockMap.value[barang.kode].orEmpty()
    val stokHere = if (currentLokasi.isEmpty()) stocks.sumOf { it.stok }
    else stocks.filter { it.lokasi == currentLokasi }.sumOf { it.stok }
    val others = stocks.filter { currentLokasi.isNotEmpty() && it.lokasi != currentLokasi }
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp).clickable {
            selectedIndex.intValue = index
            onItemClick(barang)
        },
        colors = CardDefaults.cardColors(containerColor = if (selected) cs.primaryContainer else cs.surface)
    ) {
        Column(Modifier.padding(10.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(barang.kode, style = MaterialTheme.typography.labelMedium, color = cs.primary)
                Text(barang.nama, Modifier.weight(1f), fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text((barang.harga ?: 0.0).formatThousandSeparator(), fontWeight = FontWeight.Bold)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Stok: ${stokHere.formatThousandSeparator()} ${barang.satuan ?: ""}", style = MaterialTheme.typography.bodySmall,
                    color = if (stokHere <= 0) cs.error else cs.onSurfaceVariant)
                others.forEach { Text("${it.lokasi}: ${it.stok.formatThousandSeparator()}", style = MaterialTheme.typography.bodySmall, color = cs.outline) }
                if (showHPP) Text("HPP: ${(barang.hpp ?: 0.0).formatThousandSeparator()}", style = MaterialTheme.typography.bodySmall, color = cs.outline)
            }
            val prices = hargaCustomerMap.value[barang.kode].orEmpty()
            if (prices.isNotEmpty()) {
                Text(prices.joinToString("  ·  ") { (tipe, harga) -> "$tipe: ${harga.formatThousandSeparator()}" },
                    style = MaterialTheme.typography.bodySmall, color = cs.tertiary)
            }
        }
    }
}
