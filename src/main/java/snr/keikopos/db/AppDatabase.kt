package snr.keikopos.db

import snr.keikopos.db.dao.BarangDao
import snr.keikopos.db.dao.BarangHargaCustomerDao
import snr.keikopos.db.dao.BarangMultiPriceDao
import snr.keikopos.db.dao.BarangVarianDao
import snr.keikopos.db.dao.CustomerTypeDao
import snr.keikopos.db.dao.HakAksesDao
import snr.keikopos.db.dao.JenisDao
import snr.keikopos.db.dao.LokasiDao
import snr.keikopos.db.dao.PerusahaanDao
import snr.keikopos.db.dao.StockDao
import snr.keikopos.db.dao.SupplierDao
import snr.keikopos.db.dao.UserDao
import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import java.sql.ResultSet

/** Every permission key the program checks; the seeded administrator holds them all. */
val ALL_PERMISSION_KEYS = listOf(
    "BukuBesar", "ByOperasional", "CoA", "Dashboard", "Editing", "Hutang", "JurnalList", "JurnalUmum", "KasKeluar",
    "KasMasuk", "LCustomer", "LHutang", "LPembelian", "LPenjualan", "LPenyesuaian", "LPiutang", "LReturBeli",
    "LReturJual", "LSBeliBarang", "LSBeliNota", "LSBeliSupplier", "LSHutangDaftar", "LSJualBarang", "LSJualCustomer",
    "LSJualDetail", "LSJualNota", "LSJualPayment", "LSJualSummary", "LSJualTop", "LSJualUser", "LSPiutangDaftar",
    "LSProdukDaftar", "LSStokStatus", "LStock", "LSupplier", "LabaRugi", "LaporanRekapKasir", "Neraca", "Pembelian",
    "Penggunaan", "Penjualan", "Penyesuaian", "Piutang", "ProsesJurnal", "ReturBeli", "ReturJual", "SPK"
)

/** One open SQLite file. All access goes through one connection, one caller at a time. */
class AppDatabase private constructor(val file: File, val connection: Connection) {

    fun stockDao() = StockDao(this)
    fun barangHargaCustomerDao() = BarangHargaCustomerDao(this)
    fun barangVarianDao() = BarangVarianDao(this)
    fun barangDao() = BarangDao(this)
    fun barangMultiPriceDao() = BarangMultiPriceDao(this)
    fun customerTypeDao() = CustomerTypeDao(this)
    fun jenisDao() = JenisDao(this)
    fun lokasiDao() = LokasiDao(this)
    fun supplierDao() = SupplierDao(this)
    fun perusahaanDao() = PerusahaanDao(this)
    fun userDao() = UserDao(this)
    fun hakAksesDao() = HakAksesDao(this)

    @Synchronized
    fun <T> query(sql: String, vararg args: Any?, map: (ResultSet) -> T): List<T> =
        connection.prepareStatement(sql).use { st ->
            args.forEachIndexed { i, a -> st.setObject(i + 1, a) }
            st.executeQuery().use { rs -> buildList { while (rs.next()) add(map(rs)) } }
        }

    @Synchronized
    fun update(sql: String, vararg args: Any?): Int =
        connection.prepareStatement(sql).use { st ->
            args.forEachIndexed { i, a -> st.setObject(i + 1, a) }
            st.executeUpdate()
        }

    /** Runs [block] as one transaction; nested calls join the outer one. */
    @Synchronized
    fun <T> transaction(block: () -> T): T {
        if (!connection.autoCommit) return block()
        connection.autoCommit = false
        try {
            return block().also { connection.commit() }
        } catch (e: Throwable) {
            connection.rollback()
            throw e
        } finally {
            connection.autoCommit = true
        }
    }

    @Synchronized
    fun close() = connection.close()

    private fun createSchema() {
        val sql = AppDatabase::class.java.getResourceAsStream("/schema.sql")!!.bufferedReader().use { it.readText() }
        connection.createStatement().use { st ->
            sql.split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEach { st.executeUpdate(it) }
        }
    }

    /** What a first start needs; existing rows are left as they are. */
    private fun seed() = transaction {
        update("INSERT OR IGNORE INTO hak_akses(level, permissions) VALUES (?, ?)", ADMIN_LEVEL, ALL_PERMISSION_KEYS.joinToString(","))
        update(
            "INSERT OR IGNORE INTO users(id, userId, userName, password, level, rowVersion, isDeleted, isSynced) VALUES (?, ?, ?, ?, ?, 0, 0, 0)",
            ADMIN_USER, ADMIN_USER, "Administrator", "admin", ADMIN_LEVEL
        )
        update("INSERT OR IGNORE INTO lokasi(id, kode, nama) VALUES (?, ?, ?)", "TK", "TK", "Toko")
        update(
            "INSERT OR IGNORE INTO perusahaan(id, naPer, alamat, tlp, tipeUsaha, pkp, ppnVal) VALUES (1, ?, ?, ?, ?, 0, ?)",
            "Toko", "", "", "RETAIL", 11.0
        )
        update("INSERT OR IGNORE INTO customer_type(id, nama, isDefault) VALUES (?, ?, 1)", "UMUM", "Umum")
    }

    companion object {
        const val ADMIN_USER = "admin"
        const val ADMIN_LEVEL = "ADMINISTRATOR"

        fun open(file: File): AppDatabase {
            file.absoluteFile.parentFile?.mkdirs()
            val conn = DriverManager.getConnection("jdbc:sqlite:" + file.absolutePath)
            return AppDatabase(file, conn).apply { createSchema(); seed() }
        }
    }
}
