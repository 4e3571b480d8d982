/*
 * Draws one bill-of-materials row inside a lazy list, chosen by index from the list passed to the
 * constructor. The row shows the process-order badge, the material code with its cached name and
 * variant name, the quantity with its unit, the location and a delete button. The delete button's
 * click handler is built by BomDeleteAction from the coroutine scope, repository, row item, BOM
 * reload callback and the shared snackbar, product and toast-level state.
 */
package snr.keikopos.feature.produksi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.db.entities.BillOfMaterialsEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BarangModel
import snr.keikopos.global.BadgeBox
import snr.keikopos.shared.repository.BillOfMaterialsRepository

// Satu baris item BOM di dalam daftar: urutan, bahan, qty, lokasi, dan tombol hapus
internal class BomLineItemContent(
    private val items: List<BillOfMaterialsEntity>,
    private val scope: CoroutineScope,
    private val bomRepo: BillOfMaterialsRepository,
    private val loadBOM: suspend (String) -> Unit,
    private val namaBahanCache: Map<String, String>,
    private val varianNamaCache: Map<String, String>,
    private val snackbarHostState: SnackbarHostState,
    private val selectedProduk: MutableState<BarangModel?>,
    private val toastLevel: MutableState<ToastLevel>
) {
    /**
     * Being an extension on LazyItemScope, this can only be called from a lazy list's item block;
     * index must lie in 0 until items.size, or items[index] throws IndexOutOfBoundsException.
     */
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val item = items[index]
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment     = Alignment.CenterVertically
        ) {
            BadgeBox(item.urutanProses.toString(), MaterialTheme.colorScheme.primary)
            // weight(1f) gives this column all width left over after the badge, the fixed 100dp
            // quantity, 60dp location and 24dp button.
            Column(Modifier.weight(1f)) {
                Text(item.kodeBahan, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                // A name missing from the cache becomes empty, and the variant name gets a leading
                // space only when found: name "Tepung" with variant "Halus" gives "Tepung Halus",
                // without a variant just "Tepung", and with only a variant " Halus".
                Text(
                    "${namaBahanCache[item.kodeBahan] ?: ""}${varianNamaCache[item.varianId]?.let { " $it" } ?: ""}",
                    fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // A null satuan leaves a trailing space, so qty 2.5 shows as "2.5 ".
            Text(
                "${item.qty} ${item.satuan ?: ""}",
                fontSize = 14.sp, textAlign = TextAlign.End, modifier = Modifier.width(100.dp)
            )
            // A null location shows blank but keeps the 60dp width, so the columns stay aligned
            // across rows.
            Text(
                item.lokasi ?: "",
                fontSize = 12.sp, modifier = Modifier.width(60.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // The handler is rebuilt only when scope, bomRepo, item or loadBOM changes; the
            // snackbar, product and toast-level state it receives are those from the composition
            // that last rebuilt it.
            IconButton(
                onClick  = remember(scope, bomRepo, item, loadBOM) {
                    // BomDeleteAction is passed as the onClick lambda, so it must be a function type
                    // taking no arguments and returning Unit.
                    BomDeleteAction(scope, bomRepo, item, loadBOM, snackbarHostState, selectedProduk, toastLevel)
                },
                modifier = Modifier.size(24.dp)
            ) { Icon(Icons.Default.Delete, null, tint = MaterialTheme.colorScheme.error, modifier = Modifier.size(18.dp)) }
        }
        // Placed after the Row, so every row, including the last, ends with a divider.
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
    }
}
