package snr.keikopos.db.entities

/** Operating cost, cash out or cash in; [jenis] is the TransactionType name. */
data class KasTransaksiEntity(
    val noTrx: String,
    val jenis: String,
    val tanggal: String,
    val kodeAkun: String,
    val kodeAkunKas: String,
    val jumlah: Double,
    val keterangan: String?,
    val userId: String?,
    val isDeleted: Int = 0,
    val timestamp: Long = 0
)

/** Payment received on a customer's receivable. */
data class PenerimaanPiutangEntity(
    val noTrx: String,
    val tanggal: String,
    val kodeCustomer: String,
    val kodeAkunKas: String,
    val jumlah: Double,
    val keterangan: String?,
    val userId: String?,
    val isDeleted: Int = 0,
    val timestamp: Long = 0
)

/** Payment made on a supplier's payable. */
data class PembayaranHutangEntity(
    val noTrx: String,
    val tanggal: String,
    val kodeSupplier: String,
    val kodeAkunKas: String,
    val jumlah: Double,
    val keterangan: String?,
    val userId: String?,
    val isDeleted: Int = 0,
    val timestamp: Long = 0
)
