package snr.keikopos.models

/** One transferred line, [qty] in base units ([satuan]). */
data class TransferItemModel(
    val kodeBarang: String = "",
    val namaBarang: String = "",
    val varianId: String? = null,
    val qty: Double = 0.0,
    val satuan: String = ""
)
