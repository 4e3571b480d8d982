/*
 * Renders one product row of a lazy list as a clickable card, invoked with the row index inside a
 * LazyItemScope. It reads the shared selection state and the per-product count map, so the row
 * recomposes when either of them changes. Clicks are handed to a remembered BomItemClick built
 * from the same scope, loader and selection state, which the card content reflects through its
 * selected flag and material count.
 */
package snr.keikopos.feature.produksi

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.models.BarangModel

class BomListItemContent(
    private val items: List<Any?>,
    private val scope: CoroutineScope,
    private val loadBOM: suspend (String) -> Unit,
    private val selectedProduk: MutableState<BarangModel?>,
    private val produkCounts: MutableState<Map<String, Int>>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Every entry reached here must be a BarangModel, or the cast throws ClassCastException.
        val barang = items[index] as BarangModel
        val isSelected = selectedProduk.value?.kode == barang.kode
        // A product code missing from the counts map shows a count of 0.
        val bahanCount = produkCounts.value[barang.kode] ?: 0

        CommonSurfaceCard(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp)
                .clickable(
                    onClick = remember(barang, scope, loadBOM) {
                        // Remembered so the same handler is reused across recompositions until
                        // barang, scope or loadBOM changes.
                        BomItemClick(
                            barang = barang,
                            scope = scope,
                            selectedProduk = selectedProduk,
                            loadBOM = loadBOM
                        )
                    }
                )
        ) {
            BomCardContent(
                bahanCount = bahanCount,
                isSelected = isSelected,
                barang = barang
            )
        }
    }
}
