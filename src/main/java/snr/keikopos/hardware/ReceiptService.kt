package snr.keikopos.hardware

import snr.keikopos.data.SessionManager
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatInputNumber
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.JualHeadModel
import java.io.File

/**
 * Receipt printer: a device, not rebuilt (stand-in). The receipt is formatted for a 32-column
 * printer and written, as ESC/POS text, to the receipt printer port setting (by default a file
 * under the data folder), so a run shows what would have been printed.
 */
class ReceiptService(private val width: Int = 32) {
    private fun line(left: String, right: String) = left.take(width - right.length - 1).padEnd(width - right.length) + right

    fun formatReceipt(toko: String, head: JualHeadModel, lines: List<JualDetailModel>): String = buildString {
        appendLine(toko.take(width).padStart((width + toko.length.coerceAtMost(width)) / 2))
        appendLine(head.noTrx)
        appendLine("${head.tanggal}  ${head.userId ?: ""}")
        appendLine("Customer: ${head.namaCustomer ?: "UMUM"}")
        appendLine("-".repeat(width))
        lines.forEach { d ->
            val konversi = d.konversi ?: 1.0
            appendLine(d.namaBarang ?: d.kodeBarang ?: "")
            appendLine(line("  ${formatInputNumber((d.qty ?: 0.0) / konversi)} ${d.satuan ?: ""} x ${formatInputNumber((d.harga ?: 0.0) * konversi)}", formatInputNumber(d.subTotal ?: 0.0)))
            if ((d.subDiscount ?: 0.0) > 0) appendLine(line("  Diskon", "-" + formatInputNumber(d.subDiscount ?: 0.0)))
        }
        appendLine("-".repeat(width))
        appendLine(line("Subtotal", formatCurrency(head.subtotal)))
        if (head.diskonItem + head.diskonAkhir > 0) appendLine(line("Diskon", "-" + formatCurrency(head.diskonItem + head.diskonAkhir)))
        if (head.ppn > 0) appendLine(line("PPN", formatCurrency(head.ppn)))
        appendLine(line("TOTAL", formatCurrency(head.totalBayar)))
        if (head.tunai > 0) appendLine(line("Tunai", formatCurrency(head.tunai + head.kembali)))
        if (head.nonTunai > 0) appendLine(line("Kartu ${head.bank ?: ""}", formatCurrency(head.nonTunai)))
        if (head.piutang > 0) appendLine(line("Piutang", formatCurrency(head.piutang)))
        appendLine(line("Kembali", formatCurrency(head.kembali)))
        appendLine("-".repeat(width))
        appendLine("Terima kasih")
    }

    /** Writes the receipt and a paper cut to the printer port; returns the port written to. */
    fun print(text: String, sessionManager: SessionManager): String {
        val port = sessionManager.getReceiptPrinterPort()
        File(port).also { it.absoluteFile.parentFile?.mkdirs() }.appendBytes(
            byteArrayOf(0x1B, 0x40) + text.toByteArray(Charsets.US_ASCII) + byteArrayOf(0x0A, 0x0A, 0x1D, 0x56, 0x01)
        )
        return port
    }
}
