package snr.keikopos.models

/** Head of a sales return. [bankName] is the kodeAkun of the bank that paid the non-cash part. */
data class ReturJualHeadModel(
    val id: String = "",
    val noTrx: String = "",
    val tanggal: String = "",
    val kodeCustomer: String = "000",
    val namaCustomer: String = "",
    val nominal: Double? = 0.0,
    val tunai: Double? = 0.0,
    val nonTunai: Double? = 0.0,
    val bankName: String? = null,
    val userId: String? = null,
    val isDeleted: Boolean = false
)

/** Line of a sales return: [qty] in base units, [harga] per base unit, [hpp] the line's total cost. */
data class ReturJualModel(
    val id: String = "",
    val noTrx: String = "",
    val tanggal: String = "",
    val urutan: Int = 0,
    val kodeBarang: String = "",
    val namaBarang: String = "",
    val qty: Double? = 0.0,
    val satuan: String? = null,
    val harga: Double? = 0.0,
    val subTotal: Double? = 0.0,
    val kodeLokasi: String = "",
    val varianId: String? = null,
    val hpp: Double? = 0.0,
    val bkp: Int = 1,
    val satuan2: String = "",
    val fkonversi: Double = 1.0
)

/** Head of a purchase return. [bank] is the kodeAkun of the bank that received the non-cash part. */
data class ReturBeliHeadModel(
    val id: String = "",
    val noTrx: String = "",
    val tanggal: String = "",
    val supplierKode: String = "000",
    val supplierNama: String = "",
    val nominal: Double? = 0.0,
    val tunai: Double? = 0.0,
    val nonTunai: Double? = 0.0,
    val bank: String? = null,
    val userId: String? = null,
    val isDeleted: Boolean = false
)

/** Line of a purchase return: [qty] in base units, [harga] per base unit; [hpp] (total cost) is filled on save. */
data class ReturBeliModel(
    val id: String = "",
    val noTrx: String = "",
    val tanggal: String = "",
    val nomor: Int = 0,
    val kodeBarang: String = "",
    val nama: String? = null,
    val qty: Double? = 0.0,
    val satuan: String? = null,
    val harga: Double? = 0.0,
    val subtotal: Double? = 0.0,
    val bkp: Int = 1,
    val satuan2: String = "",
    val konversi: Double = 1.0,
    val lokasi: String = "",
    val varianId: String? = null,
    val hpp: Double? = null
)

/** One page of a history list. */
data class ReturPage<T>(val items: List<T>, val totalCount: Int, val totalPages: Int)
