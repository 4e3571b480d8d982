package snr.keikopos.feature.transaksi.penjualan

/**
 * Function class untuk handle close supervisor pin
 */
class CloseSupervisorPinFunction(private val viewModel: PenjualanViewModel) : () -> Unit {
    override fun invoke() {
        // Delegates to closeSupervisorPin so the dialog can receive this object as a callback.
        closeSupervisorPin(viewModel)
    }
}
