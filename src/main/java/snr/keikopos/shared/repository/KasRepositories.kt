package snr.keikopos.shared.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.db.AppDatabase
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.db.entities.AkunGroupEntity
import snr.keikopos.db.entities.AkunHeaderEntity
import snr.keikopos.db.entities.KasTransaksiEntity
import snr.keikopos.util.DateTimeUtils
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType
import java.time.LocalDate

/** Active accounts whose header (with its group) passes [ok]. */
private fun akunWhere(db: AppDatabase, ok: (AkunGroupEntity, AkunHeaderEntity) -> Boolean): List<AkunEntity> {
    val groups = db.akunDao().selectGroups().associateBy { it.id }
    val headers = db.akunDao().selectHeaders().filter { h -> groups[h.groupId]?.let { ok(it, h) } == true }.map { it.id }.toSet()
    return db.akunDao().selectAllList().filter { it.isDeleted == 0 && it.headerId in headers }
}

/** An asset header named KAS or BANK holds the cash and bank accounts. */
private fun isKas(g: AkunGroupEntity, h: AkunHeaderEntity) =
    g.categoryId == 1 && (h.nama.contains("KAS", ignoreCase = true) || h.nama.contains("BANK", ignoreCase = true))

/** Cash and bank accounts (what is paid from or into). */
internal fun akunKas(db: AppDatabase) = akunWhere(db, ::isKas)

/** "yyyy-MM-dd" typed by the user, stored with the current time as "yyyy-MM-dd HH:mm:ss". */
internal fun tanggalTrx(tanggal: String): String {
    val t = tanggal.trim()
    require(runCatching { LocalDate.parse(t) }.isSuccess) { "Tanggal harus berformat yyyy-MM-dd" }
    return "$t ${DateTimeUtils.getCurrentDateTimeString().substring(11)}"
}

/** Operating costs, cash out and cash in, told apart by their TransactionType. */
class KasRepository {
    private val db get() = DatabaseHelper.database

    suspend fun getAkunKas(): List<AkunEntity> = withContext(Dispatchers.IO) { akunKas(db) }

    /** Counter accounts of [jenis]: the expense accounts for operating costs, every account but cash/bank otherwise. */
    suspend fun getAkunLawan(jenis: TransactionType): List<AkunEntity> = withContext(Dispatchers.IO) {
        if (jenis == TransactionType.BIAYA_OPERASIONAL) akunWhere(db) { g, _ -> g.categoryId == 5 }
        else akunWhere(db) { g, h -> !isKas(g, h) }
    }

    suspend fun getList(jenis: TransactionType): List<KasTransaksiEntity> =
        withContext(Dispatchers.IO) { db.kasTransaksiDao().selectByJenis(jenis.name) }

    /** Stores one entry of [jenis] on [tanggal] (yyyy-MM-dd) and returns it. */
    suspend fun save(
        jenis: TransactionType, tanggal: String, kodeAkun: String?, kodeAkunKas: String?, jumlah: Double, keterangan: String, userId: String?
    ): KasTransaksiEntity = withContext(Dispatchers.IO) {
        require(jumlah > 0) { "Jumlah harus lebih dari 0" }
        require(!kodeAkun.isNullOrBlank() && !kodeAkunKas.isNullOrBlank()) { "Pilih akun dan kas/bank" }
        KasTransaksiEntity(
            IdGenerator.generateTrxNo(jenis), jenis.name, tanggalTrx(tanggal), kodeAkun, kodeAkunKas, jumlah,
            keterangan.trim(), userId, 0, System.currentTimeMillis()
        ).also { db.kasTransaksiDao().insert(it) }
    }

    suspend fun delete(noTrx: String) = withContext(Dispatchers.IO) { db.kasTransaksiDao().softDelete(noTrx, System.currentTimeMillis()) }
}
