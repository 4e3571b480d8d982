package snr.keikopos.feature.transaksi.penjualan

/**
 * Function class untuk handle supervisor pin change
 */
class SupervisorPinChangeFunction(private val viewModel: PenjualanViewModel) : (String) -> Unit {
    override fun invoke(pin: String) {
        // Each PIN edit is forwarded as given, with no length or digit check here.
        onSupervisorPinChange(viewModel, pin)
    }
}
