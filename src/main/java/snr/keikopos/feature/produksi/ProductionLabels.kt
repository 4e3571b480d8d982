/*
 * Picks the wording for the production screens from the company's business type. The companion
 * builds two fixed label sets once, and get returns one of them.
 */
package snr.keikopos.feature.produksi

/**
 * Wording of the production menus and item types for the company's business type: a manufacturer
 * speaks of production from raw materials, any other business of assembling from components.
 */
data class ProductionLabels(
    val menuProduksi: String,
    val bom: String,
    val spk: String,
    val biayaProduksi: String,
    val topBarTitle: String,
    val subtitle: String,
    val tipeProdukLabelMap: Map<String, String>
) {
    /**
     * Both label sets are created once and shared by every caller of get.
     */
    companion object {
        private val manufaktur = ProductionLabels(
            menuProduksi = "Produksi",
            bom = "BOM",
            spk = "SPK",
            biayaProduksi = "Biaya Produksi",
            topBarTitle = "Surat Perintah Kerja",
            subtitle = "Produksi barang jadi dari bahan baku.",
            tipeProdukLabelMap = mapOf(
                "BAHAN_BAKU" to "Bahan Baku",
                "BARANG_SETENGAH_JADI" to "Barang Setengah Jadi",
                "BARANG_JADI" to "Barang Jadi",
                "PERSEDIAAN" to "Persediaan"
            )
        )
        /**
         * The assembly set copies the manufacturing set and changes only the wording. The map
         * addition replaces the BARANG_SETENGAH_JADI entry with "Komponen" and keeps the other
         * three entries.
         */
        private val perakitan = manufaktur.copy(
            menuProduksi = "Perakitan",
            bom = "Komposisi",
            spk = "Order Rakit",
            biayaProduksi = "Biaya Perakitan",
            topBarTitle = "Order Perakitan",
            subtitle = "Rakit barang dari komponen.",
            tipeProdukLabelMap = manufaktur.tipeProdukLabelMap + ("BARANG_SETENGAH_JADI" to "Komponen")
        )

        /**
         * Only null or exactly "MANUFAKTUR" gives the manufacturing wording. Any other value, a
         * lowercase spelling included, gets the assembly wording.
         */
        fun get(tipeUsaha: String?): ProductionLabels =
            if (tipeUsaha == null || tipeUsaha == "MANUFAKTUR") manufaktur else perakitan
    }
}
