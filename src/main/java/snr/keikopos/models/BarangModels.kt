package snr.keikopos.models

/** One item of the item master. `jenis` holds the jenis KODE, `supplier` the supplier KODE. */
data class BarangModel(
    val id: String = "",
    val kode: String = "",
    val nama: String? = null,
    val jenis: String? = null,
    val satuan: String? = null,
    val hpp: Double? = null,
    val harga: Double? = null,
    val disc: Double? = null,
    val supplier: String? = null,
    val stocked: Int = 1,
    val bkp: Int = 1,
    val status: Int = 1,
    val hargaGrosir: Double? = null,
    val hargaSpecial: Double? = null,
    val tipeProduk: String? = null,
    val multiPrices: List<BarangMultiPriceModel>? = null,
    val stok: Double? = null
)

/** Item view row: the item plus its stock summed over the lokasi (or at one lokasi). */
data class v_BarangModel(
    val id: String = "",
    val kode: String = "",
    val nama: String = "",
    val jenis: String? = null,
    val satuan: String? = null,
    val hpp: Double? = null,
    val harga: Double? = null,
    val hargaGrosir: Double? = null,
    val hargaSpecial: Double? = null,
    val disc: Double? = null,
    val supplier: String? = null,
    val stocked: Int = 1,
    val bkp: Int = 1,
    val status: Int = 1,
    val tipeProduk: String? = null,
    val stok: Double = 0.0,
    /** (customer type nama, harga) pairs. */
    val hargaCustomer: List<Pair<String, Double>> = emptyList()
)

fun v_BarangModel.toModel(): BarangModel = BarangModel(
    id = id, kode = kode, nama = nama, jenis = jenis, satuan = satuan, hpp = hpp, harga = harga,
    disc = disc, supplier = supplier, stocked = stocked, bkp = bkp, status = status,
    hargaGrosir = hargaGrosir, hargaSpecial = hargaSpecial, tipeProduk = tipeProduk, stok = stok
)

/** A further unit of an item: `kode` is the item kode, `qty` the conversion factor to the base unit. */
data class BarangMultiPriceModel(
    val id: String = "",
    val satuan: String? = null,
    val kode: String? = null,
    val qty: Double? = null,
    val harga: Double? = null,
    val hargaGrosir: Double? = null,
    val keterangan: String? = null
)

data class JenisModel(val id: String = "", val kode: String = "", val nama: String? = null)

data class LokasiModel(val id: String = "", val kode: String = "", val nama: String? = null)

data class SupplierModel(val id: String = "", val kode: String = "", val nama: String? = null, val saldo: Double? = null)

/** A customer; [saldo] is the open receivable where a screen has worked it out, else null. */
data class CustomerModel(
    val id: String = "",
    val kode: String = "",
    val nama: String = "",
    val alamat: String? = null,
    val tlp: String? = null,
    val customerTypeId: String? = null,
    val saldo: Double? = null,
    /** The name of the customer's type, by which an item's customer prices (v_BarangModel.hargaCustomer) are keyed. */
    val customerTypeNama: String? = null
)
