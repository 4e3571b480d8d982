package snr.keikopos.hardware

// The label printer is a device and is not rebuilt: the label is formatted for real as TSPL
// commands and written to the label printer port, a path from the settings (by default a file
// under the data folder), so a run shows what would have been printed.

import snr.keikopos.data.SessionManager
import snr.keikopos.global.formatDecimal
import java.io.File

/** Label stock sizes in millimetres. */
enum class LabelSize(val widthMm: Int, val heightMm: Int, val title: String) {
    SMALL(33, 15, "33 x 15 mm"),
    MEDIUM(40, 30, "40 x 30 mm"),
    LARGE(50, 30, "50 x 30 mm")
}

class BarcodeLabelPrinter(private val port: File = File(SessionManager.getInstance().getLabelPrinterPort())) {

    /** TSPL commands for [copies] labels with the name, a Code 128 barcode and an optional price line. */
    fun buildLabel(nama: String, barcode: String, price: String, copies: Int, labelSize: LabelSize): String {
        val dots = 8 // 203 dpi printers: 8 dots per millimetre
        val small = labelSize == LabelSize.SMALL
        val barcodeHeight = if (small) 40 else 80
        return buildString {
            append("SIZE ${labelSize.widthMm} mm, ${labelSize.heightMm} mm\r\n")
            append("GAP 2 mm, 0 mm\r\nDIRECTION 1\r\nCLS\r\n")
            append("TEXT 8,8,\"1\",0,1,1,\"${nama.take(labelSize.widthMm / 2).replace("\"", "'")}\"\r\n")
            append("BARCODE 8,${if (small) 28 else 40},\"128\",$barcodeHeight,1,0,2,2,\"$barcode\"\r\n")
            if (price.isNotEmpty()) {
                append("TEXT 8,${labelSize.heightMm * dots - 28},\"2\",0,1,1,\"$price\"\r\n")
            }
            append("PRINT 1,${copies.coerceAtLeast(1)}\r\n")
        }
    }

    /** Sends the labels to the printer port; throws when the port can't be written. */
    fun printLabel(nama: String, barcode: String, price: String, copies: Int, labelSize: LabelSize) {
        port.absoluteFile.parentFile?.mkdirs()
        port.appendText(buildLabel(nama, barcode, price, copies, labelSize), Charsets.US_ASCII)
    }

    fun printLabelsFromBarang(kode: String, nama: String, harga: Double, showPrice: Boolean, labelSize: LabelSize) {
        printLabel(nama, kode, if (showPrice) "Rp" + formatDecimal(harga, 0) else "", 1, labelSize)
    }
}
