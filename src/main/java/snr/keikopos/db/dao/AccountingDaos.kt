/*
 * Reads and writes the chart of accounts, the accounts tied to named roles, journal heads and
 * lines, and customers, all through AppDatabase.query and update. Accounts form three levels: an
 * account names a header, a header names a group, and a group carries a category. Journal lines
 * hang off a head by noJurnal. Journals are soft-deleted on the head only. The summing and ledger
 * queries join lines to heads and keep active heads only. Date filters compare the first ten
 * characters of tanggal as text, which orders correctly for yyyy-MM-dd strings.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.AppDatabase
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.models.BukuBesarRow
import snr.keikopos.db.entities.AkunGroupEntity
import snr.keikopos.db.entities.AkunHeaderEntity
import snr.keikopos.db.entities.ConnectedAccountEntity
import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.db.entities.JurnalHeadEntity
import java.sql.ResultSet

/**
 * Each method maps one level of the chart, and each list is sorted by its key.
 */
class AkunDao(private val db: AppDatabase) {
    /**
     * No isDeleted filter is applied, so deleted accounts are listed too, with their flag.
     */
    fun selectAllList(): List<AkunEntity> =
        db.query("SELECT * FROM akun ORDER BY kodeAkun") {
            AkunEntity(it.getString("kodeAkun"), it.getString("nama"), it.getInt("headerId"), it.getInt("isDeleted"))
        }

    fun selectGroups(): List<AkunGroupEntity> =
        db.query("SELECT * FROM akun_group ORDER BY id") { AkunGroupEntity(it.getInt("id"), it.getString("nama"), it.getInt("categoryId")) }

    fun selectHeaders(): List<AkunHeaderEntity> =
        db.query("SELECT * FROM akun_header ORDER BY id") { AkunHeaderEntity(it.getInt("id"), it.getInt("groupId"), it.getString("nama")) }

    /** Category of the group that [kodeAkun] belongs to (1 aset … 5 beban), or null for an unknown account. */
    fun selectCategory(kodeAkun: String): Int? =
        db.query(
            "SELECT g.categoryId FROM akun a JOIN akun_header h ON h.id = a.headerId JOIN akun_group g ON g.id = h.groupId WHERE a.kodeAkun = ?",
            kodeAkun
        ) { it.getInt(1) }.firstOrNull()
}

/**
 * Ties a role code (kode) to the account that plays it. Each role has at most one row here, since
 * getKodeAkun takes only the first.
 */
class ConnectedAccountDao(private val db: AppDatabase) {
    fun selectAll(): List<ConnectedAccountEntity> =
        db.query("SELECT * FROM connected_account ORDER BY kode") {
            ConnectedAccountEntity(it.getString("kode"), it.getString("kodeAkun"), it.getString("keterangan"))
        }

    /** The account that plays [kode], or null when none is joined. */
    fun getKodeAkun(kode: String): String? =
        db.query("SELECT kodeAkun FROM connected_account WHERE kode = ?", kode) { it.getString(1) }.firstOrNull()

    /** Joins [e] unless its role is already joined (a first start's defaults never overwrite a choice). */
    fun insertIfAbsent(e: ConnectedAccountEntity) {
        // A role already in the table keeps its account, so calling this on every start never
        // undoes a user's choice.
        db.update("INSERT OR IGNORE INTO connected_account(kode, kodeAkun, keterangan) VALUES (?, ?, ?)", e.kode, e.kodeAkun, e.keterangan)
    }
}

/**
 * Heads carry the date, source (sumber) and source document (noRef) that the detail queries filter
 * on.
 */
class JurnalHeadDao(private val db: AppDatabase) {
    private fun row(rs: ResultSet) = JurnalHeadEntity(
        rs.getString("noJurnal"), rs.getString("tanggal"), rs.getString("keterangan"), rs.getString("sumber"),
        rs.getString("noRef"), rs.getString("userId"), rs.getInt("isDeleted"), rs.getLong("timestamp")
    )

    /**
     * A plain insert with the caller's values as given. Its lines count in the ledger sums only
     * once this head exists and stays active.
     */
    fun insert(h: JurnalHeadEntity) {
        db.update(
            "INSERT INTO jurnal_head(noJurnal, tanggal, keterangan, sumber, noRef, userId, isDeleted, timestamp) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
            h.noJurnal, h.tanggal, h.keterangan, h.sumber, h.noRef, h.userId, h.isDeleted, h.timestamp
        )
    }

    /** Active journals whose date (yyyy-MM-dd…) lies in [from]..[to], both inclusive by day. */
    fun selectByRange(from: String, to: String): List<JurnalHeadEntity> =
        db.query(
            "SELECT * FROM jurnal_head WHERE isDeleted = 0 AND substr(tanggal, 1, 10) BETWEEN ? AND ? ORDER BY tanggal, noJurnal",
            from.take(10), to.take(10), map = ::row
        )

    /** True when an active journal was already made from transaction [noRef] of [sumber]. */
    fun existsByRef(sumber: String, noRef: String): Boolean =
        db.query("SELECT 1 FROM jurnal_head WHERE isDeleted = 0 AND sumber = ? AND noRef = ? LIMIT 1", sumber, noRef) { true }.isNotEmpty()

    /**
     * Only the head is flagged, but its lines drop out of every sum and ledger query, since those
     * join the head and require isDeleted = 0. The timestamp is set to ts.
     */
    fun softDelete(noJurnal: String, ts: Long) {
        db.update("UPDATE jurnal_head SET isDeleted = 1, timestamp = ? WHERE noJurnal = ?", ts, noJurnal)
    }
}

/**
 * The summing queries return one row even when nothing matches, because COALESCE turns an empty
 * sum into 0. That is why first() is safe there.
 */
class JurnalDetailDao(private val db: AppDatabase) {
    private fun row(rs: ResultSet) = JurnalDetailEntity(
        rs.getString("id"), rs.getString("noJurnal"), rs.getString("kodeAkun"), rs.getDouble("debit"), rs.getDouble("kredit"),
        rs.getString("keterangan")
    )

    /**
     * The caller supplies the line id. Debit and credit are separate columns, so one line normally
     * fills one of them.
     */
    fun insert(d: JurnalDetailEntity) {
        db.update(
            "INSERT INTO jurnal_detail(id, noJurnal, kodeAkun, debit, kredit, keterangan) VALUES (?, ?, ?, ?, ?, ?)",
            d.id, d.noJurnal, d.kodeAkun, d.debit, d.kredit, d.keterangan
        )
    }

    /**
     * Ordering by rowid gives the lines in insertion order. The head's deleted flag is not checked
     * here.
     */
    fun selectByNoJurnal(noJurnal: String): List<JurnalDetailEntity> =
        db.query("SELECT * FROM jurnal_detail WHERE noJurnal = ? ORDER BY rowid", noJurnal, map = ::row)

    /** Debit and credit totals of [kodeAkun] in active journals dated before day [from]. */
    fun sumBefore(kodeAkun: String, from: String): Pair<Double, Double> =
        db.query(
            "SELECT COALESCE(SUM(d.debit), 0), COALESCE(SUM(d.kredit), 0) FROM jurnal_detail d JOIN jurnal_head h ON h.noJurnal = d.noJurnal " +
                "WHERE h.isDeleted = 0 AND d.kodeAkun = ? AND substr(h.tanggal, 1, 10) < ?",
            kodeAkun, from.take(10)
        ) { it.getDouble(1) to it.getDouble(2) }.first()

    /** Lines of [kodeAkun] in active journals dated [from]..[to] (by day), oldest first, with their head's date and note. */
    fun selectLedger(kodeAkun: String, from: String, to: String): List<BukuBesarRow> =
        db.query(
            "SELECT h.tanggal, h.noJurnal, COALESCE(d.keterangan, h.keterangan) AS ket, d.debit, d.kredit FROM jurnal_detail d " +
                "JOIN jurnal_head h ON h.noJurnal = d.noJurnal WHERE h.isDeleted = 0 AND d.kodeAkun = ? " +
                "AND substr(h.tanggal, 1, 10) BETWEEN ? AND ? ORDER BY h.tanggal, h.noJurnal, d.rowid",
            kodeAkun, from.take(10), to.take(10)
        ) { BukuBesarRow(it.getString("tanggal"), it.getString("noJurnal"), it.getString("ket"), it.getDouble("debit"), it.getDouble("kredit")) }
    /** Debit less credit on [kodeAkun] over the active journals made from transaction [noRef] of [sumber]. */
    fun saldoByRef(sumber: String, noRef: String, kodeAkun: String): Double =
        db.query(
            "SELECT COALESCE(SUM(d.debit - d.kredit), 0) FROM jurnal_detail d JOIN jurnal_head h ON h.noJurnal = d.noJurnal " +
                "WHERE h.isDeleted = 0 AND h.sumber = ? AND h.noRef = ? AND d.kodeAkun = ?",
            sumber, noRef, kodeAkun
        ) { it.getDouble(1) }.first()
}

/**
 * Lists active customers only. The LEFT JOIN keeps a customer whose type row is missing, with a
 * null type name.
 */
class CustomerDao(private val db: AppDatabase) {
    fun selectAll(): List<snr.keikopos.models.CustomerModel> =
        db.query("SELECT c.*, t.nama AS customerTypeNama FROM customer c LEFT JOIN customer_type t ON t.id = c.customerTypeId WHERE c.isDeleted = 0 ORDER BY c.kode") {
            snr.keikopos.models.CustomerModel(
                it.getString("id"), it.getString("kode"), it.getString("nama"), it.getString("alamat"), it.getString("tlp"),
                it.getString("customerTypeId"), customerTypeNama = it.getString("customerTypeNama")
            )
        }

    /**
     * A new customer is always stored as active.
     */
    fun insert(c: snr.keikopos.models.CustomerModel, ts: Long) {
        db.update(
            "INSERT INTO customer(id, kode, nama, alamat, tlp, customerTypeId, isDeleted, timestamp) VALUES (?, ?, ?, ?, ?, ?, 0, ?)",
            c.id, c.kode, c.nama, c.alamat, c.tlp, c.customerTypeId, ts
        )
    }
    /**
     * Changes everything but id and kode. Returns the rows changed, which is 0 when no customer
     * has that id.
     */
    fun update(c: snr.keikopos.models.CustomerModel, ts: Long): Int =
        db.update("UPDATE customer SET nama = ?, alamat = ?, tlp = ?, customerTypeId = ?, timestamp = ? WHERE id = ?", c.nama, c.alamat, c.tlp, c.customerTypeId, ts, c.id)
}
