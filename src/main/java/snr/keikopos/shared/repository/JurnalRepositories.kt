package snr.keikopos.shared.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.ConnectedAccountEntity
import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.db.entities.JurnalHeadEntity
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.models.BukuBesar
import snr.keikopos.models.JurnalWithDetail
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType
import java.sql.ResultSet
import java.util.UUID
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * One kind of transaction that Proses Jurnal journals. [sql] selects its active rows dated between two "yyyy-MM-dd"
 * parameters (inclusive) with at least the columns noTrx and tanggal; [keterangan] gives the journal's note of a row and
 * [lines] its lines as (connected-account role or kodeAkun, amount) pairs, a positive amount debited and a negative one credited.
 * The journal's sumber is [sumber] and its noRef the row's noTrx.
 */
class JurnalRule(
    val sumber: String,
    val sql: String,
    val keterangan: (ResultSet) -> String,
    val lines: (ResultSet) -> List<Pair<String, Double>>
)

/** The connected-account roles the rules use, joined to the seeded chart of accounts unless already joined. */
val JURNAL_ACCOUNTS = listOf(
    ConnectedAccountEntity("KAS", "1101", "Kas"),
    ConnectedAccountEntity("BANK", "1201", "Bank (non tunai)"),
    ConnectedAccountEntity("PIUTANG", "1301", "Piutang usaha"),
    ConnectedAccountEntity("PERSEDIAAN", "1401", "Persediaan barang"),
    ConnectedAccountEntity("HUTANG", "2101", "Hutang usaha"),
    ConnectedAccountEntity("PPN_KELUARAN", "2201", "PPN keluaran"),
    ConnectedAccountEntity("PENJUALAN", "4101", "Penjualan"),
    ConnectedAccountEntity("RETUR_PENJUALAN", "4102", "Retur penjualan"),
    ConnectedAccountEntity("HPP", "5101", "Harga pokok penjualan"),
    ConnectedAccountEntity("SELISIH_PERSEDIAAN", "5102", "Selisih persediaan")
)

/** A head's total line cost (hpp) as the column totalHpp. */
private fun withHpp(head: String, detail: String) =
    "SELECT h.*, (SELECT COALESCE(SUM(d.hpp), 0) FROM $detail d WHERE d.noTrx = h.noTrx) AS totalHpp FROM $head h " +
        "WHERE h.isDeleted = 0 AND substr(h.tanggal, 1, 10) BETWEEN ? AND ? ORDER BY h.tanggal, h.noTrx"

private fun active(table: String) = "SELECT * FROM $table WHERE isDeleted = 0 AND substr(tanggal, 1, 10) BETWEEN ? AND ? ORDER BY tanggal, noTrx"

/** The part of a sale or purchase paid neither non-cash nor left owing is cash, so each journal balances. */
val JURNAL_RULES = listOf(
    JurnalRule(
        "PENJUALAN",
        // jual_detail.hpp is the cost of one base unit.
        "SELECT h.*, (SELECT COALESCE(SUM(d.hpp * d.qty * COALESCE(d.konversi, 1)), 0) FROM jual_detail d WHERE d.noTrx = h.noTrx) AS totalHpp " +
            "FROM jual_head h WHERE h.isDeleted = 0 AND substr(h.tanggal, 1, 10) BETWEEN ? AND ? ORDER BY h.tanggal, h.noTrx",
        { "Penjualan ${it.getString("noTrx")} ${it.getString("namaCustomer") ?: it.getString("kodeCustomer") ?: ""}".trim() }
    ) {
        // What was paid and owed (totalBayar) is grandTotal plus its PPN.
        val bayar = it.getDouble("totalBayar")
        val nonTunai = it.getDouble("nonTunai")
        val piutang = it.getDouble("piutang")
        val hpp = it.getDouble("totalHpp")
        listOf("KAS" to bayar - nonTunai - piutang, "BANK" to nonTunai, "PIUTANG" to piutang, "PENJUALAN" to -it.getDouble("grandTotal"),
            "PPN_KELUARAN" to -it.getDouble("ppn"), "HPP" to hpp, "PERSEDIAAN" to -hpp)
    },
    JurnalRule(
        "PEMBELIAN",
        "SELECT * FROM beli_head WHERE isDeleted = 0 AND substr(tanggal, 1, 10) BETWEEN ? AND ? ORDER BY tanggal, noTrx",
        { "Pembelian ${it.getString("noTrx")} ${it.getString("namaSupplier") ?: it.getString("kodeSupplier") ?: ""}".trim() }
    ) {
        val total = it.getDouble("grandTotal")
        val nonTunai = it.getDouble("nonTunai")
        val hutang = it.getDouble("hutang")
        listOf("PERSEDIAAN" to total, "KAS" to -(total - nonTunai - hutang), "BANK" to -nonTunai, "HUTANG" to -hutang)
    },
    // Returns: the non-cash part goes to the head's bank kodeAkun; the goods move at their cost (the lines' hpp).
    JurnalRule(
        "RETUR_JUAL", withHpp("retur_jual_head", "retur_jual_detail"),
        { "Retur penjualan ${it.getString("noTrx")} ${it.getString("namaCustomer") ?: ""}".trim() }) {
        val nominal = it.getDouble("nominal")
        val nonTunai = it.getDouble("nonTunai")
        val hpp = it.getDouble("totalHpp")
        listOf("RETUR_PENJUALAN" to nominal, "KAS" to -(nominal - nonTunai), (it.getString("bankName") ?: "BANK") to -nonTunai,
            "PERSEDIAAN" to hpp, "HPP" to -hpp)
    },
    // What the supplier pays back above or below the cost is a stock difference.
    JurnalRule(
        "RETUR_BELI", withHpp("retur_beli_head", "retur_beli_detail"),
        { "Retur pembelian ${it.getString("noTrx")} ${it.getString("supplierNama") ?: ""}".trim() }) {
        val nominal = it.getDouble("nominal")
        val nonTunai = it.getDouble("nonTunai")
        val hpp = it.getDouble("totalHpp")
        listOf("KAS" to nominal - nonTunai, (it.getString("bank") ?: "BANK") to nonTunai,
            "PERSEDIAAN" to -hpp, "SELISIH_PERSEDIAAN" to hpp - nominal)
    },
    // Operating costs and cash out debit kodeAkun from kodeAkunKas; cash in the other way round.
    JurnalRule(
        "KAS_TRANSAKSI", active("kas_transaksi"),
        { "${it.getString("jenis")} ${it.getString("noTrx")} ${it.getString("keterangan") ?: ""}".trim() }) {
        val jumlah = if (it.getString("jenis") == "KAS_MASUK") -it.getDouble("jumlah") else it.getDouble("jumlah")
        listOf(it.getString("kodeAkun") to jumlah, it.getString("kodeAkunKas") to -jumlah)
    },
    JurnalRule(
        "PENERIMAAN_PIUTANG", active("penerimaan_piutang"),
        { "Penerimaan piutang ${it.getString("noTrx")} ${it.getString("kodeCustomer")}" }) {
        listOf(it.getString("kodeAkunKas") to it.getDouble("jumlah"), "PIUTANG" to -it.getDouble("jumlah"))
    },
    JurnalRule(
        "PEMBAYARAN_HUTANG", active("pembayaran_hutang"),
        { "Pembayaran hutang ${it.getString("noTrx")} ${it.getString("kodeSupplier")}" }) {
        listOf("HUTANG" to it.getDouble("jumlah"), it.getString("kodeAkunKas") to -it.getDouble("jumlah"))
    }
)

/** Journals: manual entry, the list with lines, the ledger of an account and the batch from transactions. */
class JurnalRepository {
    private val db get() = DatabaseHelper.database

    private fun cents(v: Double) = (v * 100).roundToLong()

    /** Stores a journal of the non-zero [lines]; refused unless it has two lines or more, each with an account, and balances. */
    private fun insert(tanggal: String, keterangan: String?, lines: List<JurnalDetailEntity>, userId: String?, sumber: String?, noRef: String?): JurnalWithDetail {
        val used = lines.filter { cents(it.debit) != 0L || cents(it.kredit) != 0L }
        require(used.size >= 2) { "Jurnal minimal 2 baris berisi nilai" }
        require(used.all { it.kodeAkun.isNotBlank() }) { "Akun setiap baris wajib diisi" }
        require(used.all { it.debit >= 0 && it.kredit >= 0 }) { "Nilai debit/kredit tidak boleh negatif" }
        val debit = used.sumOf { it.debit }
        val kredit = used.sumOf { it.kredit }
        require(cents(debit) == cents(kredit)) {
            "Jurnal tidak seimbang: debit ${formatThousandSeparator(debit)}, kredit ${formatThousandSeparator(kredit)}"
        }
        val no = IdGenerator.generateTrxNo(TransactionType.JURNAL)
        val head = JurnalHeadEntity(no, tanggal, keterangan, sumber, noRef, userId, 0, System.currentTimeMillis())
        val details = used.map { it.copy(id = UUID.randomUUID().toString(), noJurnal = no) }
        db.transaction {
            db.jurnalHeadDao().insert(head)
            details.forEach { db.jurnalDetailDao().insert(it) }
        }
        return JurnalWithDetail(head, details)
    }

    /** Saves a manual journal ([tanggal] "yyyy-MM-dd HH:mm:ss"); throws with the reason when it is refused. */
    suspend fun saveJurnal(tanggal: String, keterangan: String, lines: List<JurnalDetailEntity>, userId: String?): JurnalWithDetail =
        withContext(Dispatchers.IO) { insert(tanggal, keterangan.trim(), lines, userId, null, null) }

    /** Active journals dated [from]..[to] (by day) with their lines; [manualOnly] keeps those entered by hand. */
    suspend fun getJurnalList(from: String, to: String, manualOnly: Boolean = false): List<JurnalWithDetail> = withContext(Dispatchers.IO) {
        db.jurnalHeadDao().selectByRange(from, to)
            .filter { !manualOnly || it.sumber.isNullOrBlank() }
            .map { JurnalWithDetail(it, db.jurnalDetailDao().selectByNoJurnal(it.noJurnal)) }
    }

    suspend fun deleteJurnal(noJurnal: String) = withContext(Dispatchers.IO) {
        db.jurnalHeadDao().softDelete(noJurnal, System.currentTimeMillis())
    }

    /**
     * Ledger of [kodeAkun] over [from]..[to]: the balance before [from], each movement with the balance after it, and
     * the closing balance. Balances are on the account's normal side: debit for categories 1 and 5, credit for 2 to 4.
     */
    suspend fun getBukuBesar(kodeAkun: String, from: String, to: String): BukuBesar = withContext(Dispatchers.IO) {
        val category = requireNotNull(db.akunDao().selectCategory(kodeAkun)) { "Akun $kodeAkun tidak ditemukan" }
        val sign = if (category == 1 || category == 5) 1.0 else -1.0
        val (debit, kredit) = db.jurnalDetailDao().sumBefore(kodeAkun, from)
        val awal = sign * (debit - kredit)
        var saldo = awal
        val rows = db.jurnalDetailDao().selectLedger(kodeAkun, from, to).map {
            saldo += sign * (it.debit - it.kredit)
            it.copy(saldo = saldo)
        }
        BukuBesar(awal, rows, saldo)
    }

    /**
     * Proses Jurnal: journals each active transaction of [rules] dated [from]..[to] that has no active journal yet
     * (by sumber and noRef), from the connected accounts. All or nothing; returns the journals made.
     */
    suspend fun prosesJurnal(from: String, to: String, userId: String?, rules: List<JurnalRule> = JURNAL_RULES): List<JurnalWithDetail> =
        withContext(Dispatchers.IO) {
            val accounts = db.connectedAccountDao()
            JURNAL_ACCOUNTS.forEach(accounts::insertIfAbsent)
            db.transaction {
                rules.flatMap { rule ->
                    val rows = db.query(rule.sql, from.take(10), to.take(10)) {
                        Triple(it.getString("noTrx"), it.getString("tanggal"), rule.keterangan(it) to rule.lines(it))
                    }
                    rows.filter { !db.jurnalHeadDao().existsByRef(rule.sumber, it.first) }.mapNotNull { (noTrx, tanggal, data) ->
                        val lines = data.second.filter { abs(it.second) >= 0.005 }.map { (role, amount) ->
                            val kodeAkun = accounts.getKodeAkun(role) ?: role.takeIf { db.akunDao().selectCategory(it) != null }
                                ?: error("Akun terhubung $role belum diatur")
                            JurnalDetailEntity("", "", kodeAkun, maxOf(amount, 0.0), maxOf(-amount, 0.0))
                        }
                        if (lines.isEmpty()) null
                        else runCatching { insert(tanggal, data.first, lines, userId, rule.sumber, noTrx) }
                            .getOrElse { throw IllegalArgumentException("$noTrx: ${it.message}", it) }
                    }
                }
            }
        }
}
