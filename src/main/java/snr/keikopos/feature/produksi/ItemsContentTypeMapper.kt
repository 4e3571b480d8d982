/*
 * Adapts a content-type function that takes an item into one that takes an index, by looking the
 * index up in items.
 */
package snr.keikopos.feature.produksi

import snr.keikopos.db.entities.ProductionOrderEntity

class ItemsContentTypeMapper(private val contentType : (Any?) -> Any?,private val items : List<ProductionOrderEntity>) : (Int) -> Any? {
    override fun invoke(itemIndex: Int): Any? {
        // An index outside items throws IndexOutOfBoundsException rather than returning null.
        return contentType(items[itemIndex])
    }
}
