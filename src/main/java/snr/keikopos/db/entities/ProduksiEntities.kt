package snr.keikopos.db.entities

/** TITIP partner: the outside workshop a production order is handed to. */
data class RekananEntity(val id: String, val nama: String, val alamat: String? = null, val tlp: String? = null, val isDeleted: Int = 0)

/** One material line of a product's bill of materials; a null [lokasi] follows the SPK's lokasi. */
data class BillOfMaterialsEntity(
    val id: String,
    val kodeProduk: String,
    val kodeBahan: String,
    val varianId: String? = null,
    val qty: Double,
    val satuan: String? = null,
    val lokasi: String? = null,
    val urutanProses: Int = 1,
    val isDeleted: Int = 0,
    val timestamp: Long = 0
)

/** Production order (SPK). Status: OPEN, IN_PROGRESS, COMPLETED, CANCELLED; [tipeProduksi] INTERNAL or TITIP. */
data class ProductionOrderEntity(
    val id: String,
    val noSpk: String,
    val tanggal: String?,
    val kodeProduk: String,
    val qtyRencana: Double,
    val qtySelesai: Double = 0.0,
    val qtyGagal: Double = 0.0,
    val status: String = "OPEN",
    val tipeProduksi: String? = "INTERNAL",
    val rekananId: String? = null,
    val lokasi: String? = null,
    val biayaProduksi: Double = 0.0,
    val totalOverhead: Double = 0.0,
    val tglKirim: String? = null,
    val tglTerima: String? = null,
    val tglMulai: String? = null,
    val tglSelesai: String? = null,
    val keterangan: String? = null,
    val userId: String? = null,
    val isDeleted: Int = 0,
    val timestamp: Long = 0
)

/** A product (and quantity) an SPK plans to make. */
data class ProductionPlanEntity(
    val id: String, val noSpk: String, val kodeProduk: String, val varianId: String?, val qtyRencana: Double, val isDeleted: Int = 0
)

data class ProductionMaterialUseEntity(
    val id: String,
    val noSpk: String,
    val kodeBahan: String,
    val qty: Double,
    val lokasi: String?,
    val varianId: String?,
    val tanggal: String,
    val urutan: Int,
    val timestamp: Long,
    val satuan: String? = null,
    val isDeleted: Int = 0
)

typealias ProductionMaterialEntity = ProductionMaterialUseEntity

data class ProductionOverheadCostEntity(
    val id: String,
    val noSpk: String,
    val nama: String,
    val biaya: Double,
    val kodeAkunBayar: String?,
    val createdAt: Long,
    val isDeleted: Int = 0,
    val isSynced: Int = 0
)

data class ProductionResultEntity(
    val id: String,
    val noSpk: String,
    val kodeProduk: String,
    val qty: Double,
    val qtyGagal: Double,
    val lokasi: String?,
    val tanggalInput: String,
    val inputBy: String?,
    val varianId: String?,
    val createdAt: Long
)
