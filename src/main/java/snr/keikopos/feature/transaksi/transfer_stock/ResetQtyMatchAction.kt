/*
 * Clears the exact-quantity-match flag and marks the next quantity input as the first since
 * opening.
 */
package snr.keikopos.feature.transaksi.transfer_stock

internal class ResetQtyMatchAction(
    private val viewModel: TransferStockViewModel
) {
    suspend operator fun invoke() {
        viewModel.state = viewModel.state.copy(
            isExactQtyMatch = false,
            isFirstQtyInputAfterOpen = true
        )
    }
}
