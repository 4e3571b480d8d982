/*
 * Shared helpers for the production screens: a type alias, a holder for typed results, one-line
 * reads and writes of Compose MutableState, a background load of partner names, a click handler
 * that selects a product and loads its BOM, a product card body and a generic dropdown picker. The
 * calling screens own all state. These helpers only read or write the MutableState passed in, so
 * each write recomposes whatever reads that state.
 */
package snr.keikopos.feature.produksi

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.global.BadgeBox
import snr.keikopos.models.BarangModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The alias lets the screens and helpers use the nested SPKScreen.OverheadItem under a short name.
 */
typealias OverheadItem = SPKScreen.OverheadItem

/** One result line of the complete dialog, as typed. */
data class SpkResultItem(val kodeProduk: String, val qtySelesai: String, val qtyGagal: String, val varianId: String? = null)

// Plain reads and writes of the screens' states, under the names the handlers use.
internal fun <T> readCancelItem(s: MutableState<T>) = s.value
internal fun <T> setCancelItem(s: MutableState<T>, v: T) { s.value = v }
/**
 * The Boolean and String setters are not generic, so passing a state of another type does not
 * compile.
 */
internal fun setShowCancelDialog(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun <T> setToastLevel(s: MutableState<T>, v: T) { s.value = v }
internal fun <T> getCompleteItem(s: MutableState<T>) = s.value
internal fun <T> setCompleteItem(s: MutableState<T>, v: T) { s.value = v }
internal fun <T> getResultItems(s: MutableState<T>) = s.value
internal fun setShowCompleteDialog(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun setQtySelesai(s: MutableState<String>, v: String) { s.value = v }
internal fun setQtyGagal(s: MutableState<String>, v: String) { s.value = v }
internal fun <T> readOverheadItems(s: MutableState<T>) = s.value
internal fun <T> readEditOverheadItem(s: MutableState<T>) = s.value
internal fun <T> setEditOverheadItem(s: MutableState<T>, v: T) { s.value = v }
internal fun setShowOverheadDialog(s: MutableState<Boolean>, v: Boolean) { s.value = v }
/**
 * This state holds the id of the overhead row added last, which OverheadDialog writes when a row
 * is added.
 */
internal fun getLastAddedOverhead(s: MutableState<String>) = s.value
internal fun setLastAddedOverhead(s: MutableState<String>, v: String) { s.value = v }

/** Names of the rekanan by id. */
internal suspend fun loadRekananNames(state: MutableState<Map<String, String>>) {
    // Every partner is read on Dispatchers.IO and the map is assigned back on the caller's
    // context. With duplicate ids the later name wins, because associate overwrites earlier keys.
    state.value = withContext(Dispatchers.IO) { DatabaseHelper.database.rekananDao().selectAll().associate { it.id to it.nama } }
}

/** Selects [barang] and loads its BOM. */
internal fun BomItemClick(barang: BarangModel, scope: CoroutineScope, selectedProduk: MutableState<BarangModel?>, loadBOM: suspend (String) -> Unit): () -> Unit = {
    selectedProduk.value = barang
    scope.launch { loadBOM(barang.kode) }
}

/**
 * Card body for one product in the BOM list, with the name, the code and a badge counting its
 * materials.
 */
@Composable
internal fun BomCardContent(bahanCount: Int, isSelected: Boolean, barang: BarangModel) {
    Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // A null name falls back to the code, and a selected card takes the primary colour.
            Text(barang.nama ?: barang.kode, fontWeight = FontWeight.Bold, color = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface)
            Text(barang.kode, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // A count of 0 shows "0 bahan" in the outline colour, and 4 shows "4 bahan" in the primary
        // colour.
        BadgeBox("$bahanCount bahan", if (bahanCount > 0) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline)
    }
}

/** A button showing the chosen option's label; clicking opens the options. */
@Composable
internal fun <T> PickField(label: String, selected: T, options: List<Pair<T, String>>, onPick: (T) -> Unit, modifier: Modifier = Modifier) {
    // The open flag is remembered per call site, so each picker keeps its own menu state.
    var open by remember { mutableStateOf(false) }
    Box(modifier) {
        OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) {
            // The selected value is looked up by equality. With label "Tipe" and "TITIP" selected
            // the button shows "Tipe: Titip (rekanan)". A value with no matching option, such as
            // null when the options have no null entry, shows "-".
            Text("$label: ${options.firstOrNull { it.first == selected }?.second ?: "-"}", maxLines = 1)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // The menu closes before onPick runs. Picking the option that is already selected
            // still calls onPick.
            options.forEach { (v, text) -> DropdownMenuItem(text = { Text(text) }, onClick = { open = false; onPick(v) }) }
        }
    }
}
