package snr.keikopos.feature.transaksi.penjualan

/**
 * Function class untuk handle void reason change
 */
class VoidReasonChangeFunction(private val viewModel: PenjualanViewModel) : (String) -> Unit {
    override fun invoke(reason: String) {
        // Forwards every edit unchanged; length checks happen only when Enter is pressed.
        onVoidReasonChange(viewModel, reason)
    }
}
