/*
 * Click handler that loads the material-use rows stored under one order's noSpk, then opens the
 * material dialog for that order. The query runs in a coroutine on the given scope, so the three
 * state writes happen only after it returns.
 */
package snr.keikopos.feature.produksi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.ProductionMaterialUseEntity
import snr.keikopos.db.entities.ProductionOrderEntity

class LaunchLoadMaterials(
    private val scope: CoroutineScope,
    private val item: ProductionOrderEntity,
    private val materialItems: androidx.compose.runtime.MutableState<List<ProductionMaterialUseEntity>>,
    private val editMaterialItem: androidx.compose.runtime.MutableState<ProductionOrderEntity?>,
    private val showMaterialDialog: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // If the query throws, the coroutine ends before any state is written and the dialog stays
        // closed.
        scope.launch {
            val existingMats = DatabaseHelper.getDatabase()
                .productionMaterialUseDao()
                .selectByNoSpk(item.noSpk)
            // The rows are copied into a fresh list, so the dialog's list is not the object the
            // DAO returned.
            materialItems.value = existingMats.toMutableList()
            editMaterialItem.value = item
            showMaterialDialog.value = true
        }
    }
}
