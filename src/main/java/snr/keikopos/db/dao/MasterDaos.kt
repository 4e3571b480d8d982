package snr.keikopos.db.dao

import snr.keikopos.db.AppDatabase
import snr.keikopos.db.entities.CustomerTypeEntity
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.db.entities.PerusahaanEntity
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.JenisModel
import snr.keikopos.models.LokasiModel
import snr.keikopos.models.SupplierModel

class BarangMultiPriceDao(private val db: AppDatabase) {
    fun selectByBarang(kode: String): List<BarangMultiPriceModel> =
        db.query("SELECT * FROM barang_multi_price WHERE kodeBarang = ? ORDER BY qty", kode) {
            BarangMultiPriceModel(
                it.getString("id"), it.getString("satuan"), it.getString("kodeBarang"), it.doubleOrNull("qty"),
                it.doubleOrNull("harga"), it.doubleOrNull("hargaGrosir"), it.getString("keterangan")
            )
        }

    /** Units whose barcode (kept in `keterangan`, the model's last field) is [barcode]. */
    fun selectByBarcode(barcode: String): List<BarangMultiPriceModel> =
        db.query("SELECT * FROM barang_multi_price WHERE keterangan = ?", barcode) {
            BarangMultiPriceModel(
                it.getString("id"), it.getString("satuan"), it.getString("kodeBarang"), it.doubleOrNull("qty"),
                it.doubleOrNull("harga"), it.doubleOrNull("hargaGrosir"), it.getString("keterangan")
            )
        }

    fun upsert(m: BarangMultiPriceModel) {
        db.update(
            "INSERT INTO barang_multi_price(id, kodeBarang, satuan, qty, harga, hargaGrosir, keterangan) VALUES (?, ?, ?, ?, ?, ?, ?) " +
                "ON CONFLICT(id) DO UPDATE SET kodeBarang = excluded.kodeBarang, satuan = excluded.satuan, qty = excluded.qty, " +
                "harga = excluded.harga, hargaGrosir = excluded.hargaGrosir, keterangan = excluded.keterangan",
            m.id, m.kode, m.satuan, m.qty, m.harga, m.hargaGrosir, m.keterangan
        )
    }

    fun delete(id: String) {
        db.update("DELETE FROM barang_multi_price WHERE id = ?", id)
    }
}

class CustomerTypeDao(private val db: AppDatabase) {
    fun selectAll(): List<CustomerTypeEntity> =
        db.query("SELECT * FROM customer_type ORDER BY isDefault DESC, nama") {
            CustomerTypeEntity(it.getString("id"), it.getString("nama"), it.getInt("isDefault"))
        }

    fun insert(t: CustomerTypeEntity) {
        db.update("INSERT INTO customer_type(id, nama, isDefault) VALUES (?, ?, ?)", t.id, t.nama, t.isDefault)
    }
}

class JenisDao(private val db: AppDatabase) {
    fun selectAll(): List<JenisModel> =
        db.query("SELECT * FROM jenis ORDER BY kode") { JenisModel(it.getString("id"), it.getString("kode"), it.getString("nama")) }

    fun insert(j: JenisModel) {
        db.update("INSERT INTO jenis(id, kode, nama) VALUES (?, ?, ?)", j.id, j.kode, j.nama)
    }
}

class LokasiDao(private val db: AppDatabase) {
    fun selectAll(): List<LokasiModel> =
        db.query("SELECT * FROM lokasi ORDER BY kode") { LokasiModel(it.getString("id"), it.getString("kode"), it.getString("nama")) }
}

class SupplierDao(private val db: AppDatabase) {
    fun selectAll(): List<SupplierModel> =
        db.query("SELECT * FROM supplier ORDER BY nama") {
            SupplierModel(it.getString("id"), it.getString("kode"), it.getString("nama"), it.doubleOrNull("saldo"))
        }

    fun insert(s: SupplierModel) {
        db.update("INSERT INTO supplier(id, kode, nama, saldo) VALUES (?, ?, ?, ?)", s.id, s.kode, s.nama, s.saldo)
    }
}

class PerusahaanDao(private val db: AppDatabase) {
    fun select(): PerusahaanEntity? =
        db.query("SELECT * FROM perusahaan ORDER BY id LIMIT 1") {
            PerusahaanEntity(
                it.getString("naPer"), it.getString("alamat"), it.getString("tlp"), it.getString("tipeUsaha"),
                it.getInt("pkp"), it.doubleOrNull("ppnVal")
            )
        }.firstOrNull()
}

class UserDao(private val db: AppDatabase) {
    private val select = "SELECT * FROM users WHERE isDeleted = 0"

    private fun row(rs: java.sql.ResultSet) = UserEntity(
        rs.getString("id"), rs.getString("userId"), rs.getString("userName"), rs.getString("password"), rs.getString("level"),
        rs.getLong("rowVersion"), rs.getInt("isDeleted"), rs.getInt("isSynced")
    )

    fun selectAll(): List<UserEntity> = db.query("$select ORDER BY userId", map = ::row)

    fun selectByUserId(userId: String): UserEntity? = db.query("$select AND userId = ?", userId, map = ::row).firstOrNull()

    fun selectById(id: String): UserEntity? = db.query("$select AND id = ?", id, map = ::row).firstOrNull()
}

class HakAksesDao(private val db: AppDatabase) {
    private fun row(rs: java.sql.ResultSet) = HakAksesEntity(
        rs.getString("level"), rs.getString("permissions").split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
    )

    fun selectAll(): List<HakAksesEntity> = db.query("SELECT * FROM hak_akses ORDER BY level", map = ::row)

    fun selectByLevel(level: String): HakAksesEntity? =
        db.query("SELECT * FROM hak_akses WHERE level = ?", level, map = ::row).firstOrNull()
}
