package snr.keikopos.models

/** A purchase: [hutang] is the part of [grandTotal] not paid at once ([tunai]), owed to the supplier. */
data class BeliHeadModel(
    val noTrx: String? = null,
    val tanggal: String = "",
    val kodeSupplier: String? = null,
    val namaSupplier: String? = null,
    val userId: String? = null,
    val lokasi: String = "",
    val grandTotal: Double = 0.0,
    val tunai: Double = 0.0,
    val hutang: Double = 0.0,
    val isDeleted: Boolean = false
)

/** One purchase line: [qty] in base units ([satuan]), [harga] per base unit; [satuan2]/[konversi] the unit bought in. */
data class BeliDetailModel(
    val id: String = "",
    val noTrx: String = "",
    val urutan: Int = 0,
    val kodeBarang: String = "",
    val namaBarang: String = "",
    val varianId: String? = null,
    val qty: Double = 0.0,
    val satuan: String = "",
    val satuan2: String = "",
    val konversi: Double = 1.0,
    val harga: Double = 0.0,
    val subTotal: Double = 0.0,
    val lokasi: String = ""
)
