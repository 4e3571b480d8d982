package snr.keikopos.feature.transaksi.penjualan

/**
 * Function class untuk handle close void reason
 */
class CloseVoidReasonFunction(private val viewModel: PenjualanViewModel) : () -> Unit {
    /**
     * Delegates to closeVoidReason so the dialog can receive this object as a plain no-argument
     * callback.
     */
    override fun invoke() {
        closeVoidReason(viewModel)
    }
}
