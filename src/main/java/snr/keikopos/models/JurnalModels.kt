package snr.keikopos.models

import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.db.entities.JurnalHeadEntity

/** A journal with its lines. */
data class JurnalWithDetail(val head: JurnalHeadEntity, val details: List<JurnalDetailEntity>)

/** One movement of an account in the ledger; [saldo] is the balance after it, on the account's normal side. */
data class BukuBesarRow(
    val tanggal: String,
    val noJurnal: String,
    val keterangan: String?,
    val debit: Double,
    val kredit: Double,
    val saldo: Double = 0.0
)

/** Ledger of one account over a date range. */
data class BukuBesar(val saldoAwal: Double, val rows: List<BukuBesarRow>, val saldoAkhir: Double)
