package snr.keikopos.hardware

import snr.keikopos.data.SessionManager
import java.io.File

/**
 * Cash drawer. The drawer is a device and is not rebuilt: it hangs off the receipt printer, so opening
 * it writes the ESC/POS drawer pulse to the receipt printer port (a settings path; by default a file).
 */
object PeripheralManager {
    private val DRAWER_PULSE = byteArrayOf(0x1B, 0x70, 0x00, 0x19, 0xFA.toByte())

    /** Opens the drawer when cash changed hands ([amount] > 0) and a receipt printer port is set. */
    fun openCashDrawerIfConfigured(amount: Double, sessionManager: SessionManager) {
        if (amount <= 0.0) return
        val port = sessionManager.getReceiptPrinterPort().takeIf { it.isNotBlank() } ?: return
        File(port).also { it.absoluteFile.parentFile?.mkdirs() }.appendBytes(DRAWER_PULSE)
    }
}
