package snr.keikopos.util

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

enum class TransactionType(val prefix: String) {
    RETUR_PEMBELIAN("RB"),
    RETUR_PENJUALAN("RJ"),
    BIAYA_OPERASIONAL("BO"),
    KAS_KELUAR("KK"),
    KAS_MASUK("KM"),
    PENERIMAAN_PIUTANG("PP"),
    PEMBAYARAN_HUTANG("PH"),
    JURNAL("JU"),
    SPK("SPK"),
    PENJUALAN("PJ"),
    PEMBELIAN("PB"),
    STOCK_OPNAME("SO"),
    TRANSFER_STOCK("TS")
}

object IdGenerator {
    private val dateFormat = DateTimeFormatter.ofPattern("yyyyMMdd")
    private var lastSequence = 0L

    /**
     * Transaction number "<prefix>-<yyyyMMdd>-<sequence>", where the sequence is the tenth of a
     * second of the day (6 digits). Two calls in the same tenth get increasing numbers.
     */
    @Synchronized
    fun generateTrxNo(type: TransactionType): String {
        val now = LocalDateTime.now()
        val tenths = now.toLocalTime().toNanoOfDay() / 100_000_000L
        val dayBase = now.toLocalDate().toEpochDay() * 1_000_000L
        lastSequence = maxOf(dayBase + tenths, lastSequence + 1)
        val date = java.time.LocalDate.ofEpochDay(lastSequence / 1_000_000L).format(dateFormat)
        return "${type.prefix}-$date-${(lastSequence % 1_000_000L).toString().padStart(6, '0')}"
    }
}
