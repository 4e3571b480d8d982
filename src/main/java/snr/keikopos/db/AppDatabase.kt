/*
 * Wraps one JDBC connection to a SQLite file and hands out DAOs that all share it. open creates
 * the parent folder, connects, runs every statement of the bundled schema.sql, then seeds
 * first-start rows inside one transaction. query, update and transaction are synchronized on the
 * instance, so statements from different threads run one after another, and a whole transaction
 * finishes before another thread's statement starts. transaction turns autocommit off for its
 * block and treats a call made while autocommit is already off as part of the outer transaction.
 */
package snr.keikopos.db

import snr.keikopos.db.dao.AkunDao
import snr.keikopos.db.dao.BarangDao
import snr.keikopos.db.dao.ConnectedAccountDao
import snr.keikopos.db.dao.CustomerDao
import snr.keikopos.db.dao.JurnalDetailDao
import snr.keikopos.db.dao.JurnalHeadDao
import snr.keikopos.db.dao.KasTransaksiDao
import snr.keikopos.db.dao.PiutangDao
import snr.keikopos.db.dao.HutangDao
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

    // Each factory call constructs a new DAO over this instance. Every DAO here shares the one
    // connection and its lock.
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
    fun customerDao() = CustomerDao(this)
    fun akunDao() = AkunDao(this)
    fun connectedAccountDao() = ConnectedAccountDao(this)
    fun jurnalHeadDao() = JurnalHeadDao(this)
    fun jurnalDetailDao() = JurnalDetailDao(this)
    fun jualDao() = snr.keikopos.db.dao.JualDao(this)
    // The same JualDao code serves pending sales by being pointed at the jual_pending and
    // jual_pending_detail tables.
    fun jualPendingDao() = snr.keikopos.db.dao.JualDao(this, "jual_pending", "jual_pending_detail")
    fun kasTransaksiDao() = KasTransaksiDao(this)
    fun piutangDao() = PiutangDao(this)
    fun hutangDao() = HutangDao(this)
    fun returJualDao() = snr.keikopos.db.dao.ReturJualDao(this)
    fun returBeliDao() = snr.keikopos.db.dao.ReturBeliDao(this)
    fun beliDao() = snr.keikopos.db.dao.BeliDao(this)
    fun stockOpnameDao() = snr.keikopos.db.dao.StockOpnameDao(this)
    fun transferStockDao() = snr.keikopos.db.dao.TransferStockDao(this)
    fun rekananDao() = snr.keikopos.db.dao.RekananDao(this)
    fun billOfMaterialsDao() = snr.keikopos.db.dao.BillOfMaterialsDao(this)
    fun productionOrderDao() = snr.keikopos.db.dao.ProductionOrderDao(this)
    fun productionPlanDao() = snr.keikopos.db.dao.ProductionPlanDao(this)
    fun productionMaterialUseDao() = snr.keikopos.db.dao.ProductionMaterialUseDao(this)
    fun productionOverheadCostDao() = snr.keikopos.db.dao.ProductionOverheadCostDao(this)
    fun productionResultDao() = snr.keikopos.db.dao.ProductionResultDao(this)

    // Binds args to placeholders 1, 2, … in order. It reads every row into a list before the
    // result set and statement close, so map must not keep the ResultSet. No rows gives an empty
    // list.
    @Synchronized
    fun <T> query(sql: String, vararg args: Any?, map: (ResultSet) -> T): List<T> =
        connection.prepareStatement(sql).use { st ->
            args.forEachIndexed { i, a -> st.setObject(i + 1, a) }
            st.executeQuery().use { rs -> buildList { while (rs.next()) add(map(rs)) } }
        }

    // Returns the count of rows changed. An INSERT OR IGNORE that hits an existing key returns 0.
    @Synchronized
    fun update(sql: String, vararg args: Any?): Int =
        connection.prepareStatement(sql).use { st ->
            args.forEachIndexed { i, a -> st.setObject(i + 1, a) }
            st.executeUpdate()
        }

    /** Runs [block] as one transaction; nested calls join the outer one. */
    @Synchronized
    fun <T> transaction(block: () -> T): T {
        // Autocommit is already off only inside an outer transaction, so the block joins it and
        // the outer call commits or rolls back. The lock is reentrant, so the block's own query
        // and update calls on the same thread do not deadlock.
        if (!connection.autoCommit) return block()
        connection.autoCommit = false
        try {
            // Commits only after the block returns normally, and passes its result back.
            return block().also { connection.commit() }
        } catch (e: Throwable) {
            // Any Throwable undoes every statement since the transaction began and is then
            // rethrown to the caller.
            connection.rollback()
            throw e
        } finally {
            // Restoring autocommit makes later standalone statements commit on their own and keeps
            // the next transaction call from being taken for a nested one.
            connection.autoCommit = true
        }
    }

    @Synchronized
    fun close() = connection.close()

    private fun createSchema() {
        // The script is read from the classpath root, and a missing file fails with a null
        // pointer. Splitting on every ';' means no statement may contain one inside it. Because
        // this runs on every open, each statement must also succeed against an existing schema.
        val sql = AppDatabase::class.java.getResourceAsStream("/schema.sql")!!.bufferedReader().use { it.readText() }
        connection.createStatement().use { st ->
            sql.split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEach { st.executeUpdate(it) }
        }
    }

    /** What a first start needs; existing rows are left as they are. */
    private fun seed() = transaction {
        // Stores the administrator level's rights as one comma-joined string holding every
        // permission key.
        update("INSERT OR IGNORE INTO hak_akses(level, permissions) VALUES (?, ?)", ADMIN_LEVEL, ALL_PERMISSION_KEYS.joinToString(","))
        // The admin's id and userId are both ADMIN_USER, the key SessionManager uses to load the
        // current user.
        update(
            "INSERT OR IGNORE INTO users(id, userId, userName, password, level, rowVersion, isDeleted, isSynced) VALUES (?, ?, ?, ?, ?, 0, 0, 0)",
            ADMIN_USER, ADMIN_USER, "Administrator", "1234", ADMIN_LEVEL
        )
        // TK is also the location SessionManager falls back to when none is set.
        update("INSERT OR IGNORE INTO lokasi(id, kode, nama) VALUES (?, ?, ?)", "TK", "TK", "Toko")
        // Fixed id 1 keeps INSERT OR IGNORE from ever adding a second company row.
        update(
            "INSERT OR IGNORE INTO perusahaan(id, naPer, alamat, tlp, tipeUsaha, pkp, ppnVal) VALUES (1, ?, ?, ?, ?, 0, ?)",
            "Toko", "", "", "RETAIL", 11.0
        )
        // The customer type goes in first because the default customer 000 below refers to it by
        // id.
        update("INSERT OR IGNORE INTO customer_type(id, nama, isDefault) VALUES (?, ?, 1)", "UMUM", "Umum")
        update("INSERT OR IGNORE INTO customer(id, kode, nama, customerTypeId) VALUES (?, ?, ?, ?)", "000", "000", "UMUM", "UMUM")
        // Inserted in reference order: headers name groups by id, and accounts name headers by id.
        DEFAULT_GROUPS.forEach { (id, nama, cat) -> update("INSERT OR IGNORE INTO akun_group(id, nama, categoryId) VALUES (?, ?, ?)", id, nama, cat) }
        DEFAULT_HEADERS.forEach { (id, group, nama) -> update("INSERT OR IGNORE INTO akun_header(id, groupId, nama) VALUES (?, ?, ?)", id, group, nama) }
        DEFAULT_AKUN.forEach { (kode, nama, header) -> update("INSERT OR IGNORE INTO akun(kodeAkun, nama, headerId) VALUES (?, ?, ?)", kode, nama, header) }
    }

    // Worked trace: account 1101 has header 1 (KAS), which sits in group 1 (Aset Lancar), whose
    // category is 1. Account 6105 has header 11, which sits in group 6, whose category is 5.
    companion object {
        /** Chart of accounts of a first start. Group category: 1 aset, 2 kewajiban, 3 modal, 4 pendapatan, 5 beban. */
        val DEFAULT_GROUPS = listOf(
            Triple(1, "Aset Lancar", 1), Triple(2, "Kewajiban Lancar", 2), Triple(3, "Modal", 3),
            Triple(4, "Pendapatan", 4), Triple(5, "Harga Pokok", 5), Triple(6, "Beban", 5)
        )
        /**
         * Each Triple is (id, groupId, nama).
         */
        val DEFAULT_HEADERS = listOf(
            Triple(1, 1, "KAS"), Triple(2, 1, "BANK"), Triple(3, 1, "PIUTANG"), Triple(4, 1, "PERSEDIAAN"),
            Triple(5, 1, "PAJAK DIBAYAR DIMUKA"), Triple(6, 2, "HUTANG"), Triple(7, 2, "HUTANG PAJAK"), Triple(8, 3, "MODAL"),
            Triple(9, 4, "PENDAPATAN USAHA"), Triple(10, 5, "HARGA POKOK PENJUALAN"), Triple(11, 6, "BEBAN OPERASIONAL")
        )
        /**
         * Each Triple is (kodeAkun, nama, headerId).
         */
        val DEFAULT_AKUN = listOf(
            Triple("1101", "Kas", 1), Triple("1201", "Bank BCA", 2), Triple("1202", "Bank Mandiri", 2),
            Triple("1301", "Piutang Usaha", 3), Triple("1401", "Persediaan Barang", 4), Triple("1402", "Barang Dalam Proses", 4),
            Triple("1501", "PPN Masukan", 5), Triple("2101", "Hutang Usaha", 6), Triple("2201", "PPN Keluaran", 7),
            Triple("3101", "Modal Pemilik", 8), Triple("3102", "Laba Ditahan", 8), Triple("4101", "Penjualan", 9),
            Triple("4102", "Retur Penjualan", 9), Triple("4103", "Potongan Penjualan", 9), Triple("4201", "Pendapatan Lain-lain", 9),
            Triple("5101", "Harga Pokok Penjualan", 10), Triple("5102", "Selisih Persediaan", 10), Triple("6101", "Beban Gaji", 11),
            Triple("6102", "Beban Listrik dan Air", 11), Triple("6103", "Beban Sewa", 11), Triple("6104", "Beban Operasional Lain", 11),
            Triple("6105", "Biaya Overhead Produksi", 11)
        )

        const val ADMIN_USER = "admin"
        const val ADMIN_LEVEL = "ADMINISTRATOR"

        /**
         * Creates the parent folder so the driver can create the file there. The schema must exist
         * before seed writes to it.
         */
        fun open(file: File): AppDatabase {
            file.absoluteFile.parentFile?.mkdirs()
            val conn = DriverManager.getConnection("jdbc:sqlite:" + file.absolutePath)
            return AppDatabase(file, conn).apply { createSchema(); seed() }
        }
    }
}
