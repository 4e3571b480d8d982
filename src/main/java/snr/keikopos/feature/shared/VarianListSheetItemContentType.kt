package snr.keikopos.feature.shared

import snr.keikopos.db.entities.BarangVarianEntity

class VarianListSheetItemContentType(
    private val items: List<BarangVarianEntity>
) : (Int) -> Any? {
    /**
     * Every row gets the same null content type, but the index is still checked against items and
     * throws when out of range.
     */
    override fun invoke(index: Int): Any? {
        // The item is looked up but no content type is assigned
        items[index]
        return null
    }
}
