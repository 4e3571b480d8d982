/*
 * Adapts a key function that takes an item into one that takes an index; each index must lie
 * within items.
 */
package snr.keikopos.feature.produksi

import snr.keikopos.db.entities.ProductionOrderEntity

class ItemsKeyMapper(private val key : (Any?) -> Any?,private val items : List<ProductionOrderEntity>) : (Int) -> Any? {
    override fun invoke(itemIndex: Int): Any? {
        return key(items[itemIndex])
    }
}
