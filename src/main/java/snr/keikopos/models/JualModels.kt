package snr.keikopos.models

/** One sale (or held sale): [grandTotal] is before PPN, [totalBayar] what the customer owes with PPN. */
data class JualHeadModel(
    val noTrx: String = "",
    val tanggal: String = "",
    val kodeCustomer: String? = null,
    val namaCustomer: String? = null,
    val userId: String? = null,
    val lokasi: String? = null,
    val subtotal: Double = 0.0,
    val diskonItem: Double = 0.0,
    val diskonAkhir: Double = 0.0,
    val grandTotal: Double = 0.0,
    val ppn: Double = 0.0,
    val totalBayar: Double = 0.0,
    val tunai: Double = 0.0,
    val nonTunai: Double = 0.0,
    val bank: String? = null,
    val noKartu: String? = null,
    val kembali: Double = 0.0,
    val piutang: Double = 0.0,
    val isDeleted: Int = 0
)

/** A sale line: [qty] in base units, [harga] per base unit, [konversi] base units per [satuan]. */
data class JualDetailModel(
    val kodeBarang: String? = null,
    val namaBarang: String? = null,
    val satuan: String? = null,
    val konversi: Double? = 1.0,
    val qty: Double? = 0.0,
    val harga: Double? = 0.0,
    val hargaAsli: Double? = 0.0,
    val subDiscount: Double? = 0.0,
    val subTotal: Double? = 0.0,
    val lokasi: String? = null,
    val varianId: String? = null,
    val bkp: Int? = 1,
    val hpp: Double? = 0.0
) {
    @get:JvmName("getSubTotalUpper") val SubTotal: Double? get() = subTotal
    @get:JvmName("getSubDiscountUpper") val SubDiscount: Double? get() = subDiscount
    @get:JvmName("getBkpUpper") val Bkp: Int? get() = bkp
}

data class VoidPreviewItem(val namaBarang: String, val qty: String, val satuan: String)

/** What a void removes: shown before the reason is typed and written to the void log. */
data class VoidPreviewData(
    val noTrx: String,
    val voidType: String,
    val namaCustomer: String?,
    val items: List<VoidPreviewItem>,
    val totalItems: Int,
    val totalQty: String,
    val totalAmount: Double
) {
    val total: Double get() = totalAmount
    val totalItem: Int get() = totalItems
}

/** A prepaid PPOB product (pulsa) of an operator, at the provider's price. */
data class MopulPrepaidModel(val kode: String = "", val nama: String = "", val harga: Double = 0.0, val operator: String = "")

/** A postpaid biller; after an inquiry also the customer's bill ([trId] pays it), after paying its status and serial number. */
data class MopulPostpaidModel(
    val kode: String = "", val nama: String = "", val nominal: Double = 0.0, val admin: Double = 0.0,
    val noPelanggan: String = "", val namaPelanggan: String = "", val periode: String = "", val trId: String = "",
    val status: String = "", val sn: String = "", val saldo: Double = 0.0
)

/** A prepaid purchase as the provider reports it: PENDING until final (SUKSES or GAGAL, with the serial number). */
data class MopulTrxModel(
    val refId: String, val tujuan: String, val kode: String, val harga: Double, val status: String, val sn: String,
    val tanggal: String, val saldo: Double, val message: String
)
