package snr.keikopos.models

/** One stock count: [selisih] = [stokFisik] - [stokSistem], booked at [lokasi] (and on the variant). */
data class StockOpnameModel(
    val noTrx: String = "",
    val tanggal: String = "",
    val kodeBarang: String = "",
    val namaBarang: String = "",
    val varianId: String? = null,
    val lokasi: String = "",
    val stokSistem: Double = 0.0,
    val stokFisik: Double = 0.0,
    val selisih: Double = 0.0,
    val userId: String? = null,
    val isDeleted: Boolean = false
)
