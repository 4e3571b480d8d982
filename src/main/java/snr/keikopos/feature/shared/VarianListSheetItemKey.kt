/*
 * Builds each row's list key by passing the index and its variant to key.
 */
package snr.keikopos.feature.shared

import snr.keikopos.db.entities.BarangVarianEntity

class VarianListSheetItemKey(
    private val key: (Int, BarangVarianEntity) -> Any,
    private val items: List<BarangVarianEntity>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
