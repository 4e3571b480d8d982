package snr.keikopos.db.entities

/** Group of the chart of accounts; [categoryId]: 1 aset, 2 kewajiban, 3 modal, 4 pendapatan, 5 beban. */
data class AkunGroupEntity(val id: Int, val nama: String, val categoryId: Int)

data class AkunHeaderEntity(val id: Int, val groupId: Int, val nama: String)

data class AkunEntity(val kodeAkun: String, val nama: String, val headerId: Int, val isDeleted: Int = 0)

/** A role of the books (e.g. the cash or sales account) joined to the account that plays it. */
data class ConnectedAccountEntity(val kode: String, val kodeAkun: String, val keterangan: String? = null)

/** Journal head; [sumber] and [noRef] name the transaction it was made from (blank for a manual journal). */
data class JurnalHeadEntity(
    val noJurnal: String,
    val tanggal: String,
    val keterangan: String?,
    val sumber: String?,
    val noRef: String?,
    val userId: String?,
    val isDeleted: Int = 0,
    val timestamp: Long = 0
)

data class JurnalDetailEntity(
    val id: String,
    val noJurnal: String,
    val kodeAkun: String,
    val debit: Double,
    val kredit: Double,
    val keterangan: String? = null
)
