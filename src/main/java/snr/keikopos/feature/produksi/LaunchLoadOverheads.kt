/*
 * Click handler that loads one order's overhead cost rows, turns them into editable dialog items,
 * and then opens the overhead dialog for that order. It works like the material loader, but it
 * reads from an injected DAO. It also reshapes each row before storing it, keeping each row's id,
 * name and payment account code.
 */
package snr.keikopos.feature.produksi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.db.dao.ProductionOverheadCostDao
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.global.formatInputNumber

class LaunchLoadOverheads(
    private val scope: CoroutineScope,
    private val overheadDao: ProductionOverheadCostDao,
    private val item: ProductionOrderEntity,
    private val overheadItems: androidx.compose.runtime.MutableState<List<SPKScreen.OverheadItem>>,
    private val editOverheadItem: androidx.compose.runtime.MutableState<ProductionOrderEntity?>,
    private val showOverheadDialog: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // The cost is put as plain input text, which SaveOverheadCosts reads back unchanged.
            val items = overheadDao.selectByNoSpk(item.noSpk)
                .map {
                    SPKScreen.OverheadItem(
                        id = it.id,
                        nama = it.nama,
                        biaya = formatInputNumber(it.biaya),
                        kodeAkunBayar = it.kodeAkunBayar
                    )
                }
            // The items are published first and the dialog flag is raised last, so the dialog
            // opens with this order's rows already in place.
            overheadItems.value = items
            editOverheadItem.value = item
            showOverheadDialog.value = true
        }
    }
}
