package snr.keikopos.feature.sections

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.StockVarianDiscrepancy
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.formatThousandSeparator

/**
 * Items whose stock differs from the sum of their variants' stock. Picking one offers to take the stock from the
 * variants, or to share it over the variants by hand.
 */
@Composable
fun StockVarianDiscrepancyScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val items = remember { mutableStateOf<List<StockVarianDiscrepancy>>(emptyList()) }
    val showDiscrepancyDialog = remember { mutableStateOf(false) }
    val selected = remember { mutableStateOf<StockVarianDiscrepancy?>(null) }
    val varianList = remember { mutableStateOf<List<BarangVarianEntity>>(emptyList()) }
    val values = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val showManualDistDialog = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        items.value = kotlinx.coroutines.withContext(Dispatchers.IO) { DatabaseHelper.database.stockDao().selectStockVarianDiscrepancy() }
    }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        CommonTopAppBar("Selisih Stok Varian", "Stok barang yang berbeda dari jumlah stok variannya", onBack)
        if (items.value.isEmpty()) Text("Tidak ada selisih")
        LazyColumn(Modifier.fillMaxWidth()) {
            items(items.value) { item ->
                Row(
                    Modifier.fillMaxWidth().clickable { selected.value = item; showDiscrepancyDialog.value = true }.padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("${item.kode} - ${item.nama}", Modifier.weight(1f))
                    Text("Stok ${item.stok.formatThousandSeparator()}", Modifier.width(160.dp))
                    Text("Varian ${item.stokVarian.formatThousandSeparator()}", Modifier.width(160.dp))
                }
                HorizontalDivider()
            }
        }
    }
    val item = selected.value ?: return
    if (showDiscrepancyDialog.value && !showManualDistDialog.value) AlertDialog(
        onDismissRequest = { showDiscrepancyDialog.value = false; selected.value = null },
        title = { Text(item.nama) },
        text = { Text("Stok ${item.stok.formatThousandSeparator()}, jumlah stok varian ${item.stokVarian.formatThousandSeparator()}.") },
        confirmButton = {
            TextButton({ scope.launch(Dispatchers.IO) { syncFromVariantsAndRefresh(item, items, showDiscrepancyDialog, selected) } }) {
                Text("Samakan dengan varian")
            }
        },
        dismissButton = {
            TextButton({ scope.launch(Dispatchers.IO) { loadManualDistVarians(item, varianList, values, showManualDistDialog) } }) {
                Text("Bagi manual")
            }
        }
    )
    if (showManualDistDialog.value) AlertDialog(
        onDismissRequest = { showManualDistDialog.value = false },
        title = { Text("Bagi stok ${item.nama}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                varianList.value.forEach { v ->
                    CommonCompactOutlinedInput(
                        values.value[v.id] ?: "", { values.value = values.value + (v.id to it) },
                        listOfNotNull(v.nilai1, v.nilai2).joinToString(" / ")
                    )
                }
            }
        },
        confirmButton = {
            TextButton({
                scope.launch(Dispatchers.IO) {
                    saveManualDistAndRefresh(item, varianList, values, items, showManualDistDialog, showDiscrepancyDialog, selected)
                }
            }) { Text("Simpan") }
        },
        dismissButton = { TextButton({ showManualDistDialog.value = false }) { Text("Batal") } }
    )
}
