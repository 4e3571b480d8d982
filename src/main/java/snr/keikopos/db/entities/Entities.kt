/*
 * Plain row holders for customer types, item variants, per-lokasi stock, users, access rights and
 * company settings, with flags such as isDeleted, isDefault and pkp kept as Int.
 */
package snr.keikopos.db.entities

data class CustomerTypeEntity(val id: String, val nama: String, val isDefault: Int)

data class BarangVarianEntity(
    val id: String,
    val kodeBarang: String?,
    val atribut1: String?,
    val nilai1: String?,
    val atribut2: String?,
    val nilai2: String?,
    val barcode: String?,
    val harga: Double?,
    val stok: Double,
    val isDeleted: Int = 0,
    val timestamp: Long = 0
)

/**
 * kode and lokasi together identify a stock row; StockDao.addStok upserts on that pair.
 */
data class StockEntity(val kode: String?, val lokasi: String?, val stok: Double, val isDeleted: Int)

/** Extra selling price of an item for one customer type. */
data class BarangHargaCustomerEntity(val kodeBarang: String, val customerTypeId: String, val harga: Double, val isDeleted: Int)

/** Access rights of one user level: the set of permission keys it holds. */
data class HakAksesEntity(val level: String, val permissions: Set<String>)

/**
 * Exact, case-sensitive membership test against the level's permission set.
 */
fun HakAksesEntity.hasPermission(key: String): Boolean = key in permissions

/**
 * The extension and this function would both compile to a static hasPermission(HakAksesEntity,
 * String) in the same file class, so JvmName gives this one a distinct JVM name.
 */
@JvmName("hasPermissionOf")
fun hasPermission(hak: HakAksesEntity, key: String): Boolean = hak.hasPermission(key)

data class PerusahaanEntity(
    val naPer: String?,
    val alamat: String?,
    val tlp: String?,
    val tipeUsaha: String?,
    val pkp: Int,
    val ppnVal: Double?
)

data class UserEntity(
    val id: String,
    val userId: String,
    val userName: String?,
    val password: String,
    val level: String?,
    val rowVersion: Long,
    val isDeleted: Int,
    val isSynced: Int
)
