/*
 * Click handler that deletes a variant only when it has no stock left, and otherwise shows a
 * snackbar with the remaining stock.
 */
package snr.keikopos.feature.master

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.db.entities.BarangVarianEntity

internal class VarianDeleteClick(
    private val varian: BarangVarianEntity,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val kodeBarang: String,
    private val isLoading: MutableState<Boolean>,
    private val varianList: MutableState<List<BarangVarianEntity>>
) : () -> Unit {
    /** Hapus varian item: jika masih punya stok tampilkan snackbar, jika tidak hapus varian. */
    override fun invoke() {
        // Any positive stock blocks deletion; zero or negative stock goes on to deleteVarian.
        if (varian.stok > 0.0) {
            scope.launch {
                // showSnackbar is a suspend call, so it runs inside a launched coroutine; toLong
                // truncates, so a stock of 2.7 shows as 2.
                snackbarHostState.showSnackbar("Varian masih punya stok (${varian.stok.toLong()})")
            }
        } else {
            // Only the variant's id is passed, together with the shared loading and list states.
            deleteVarian(
                scope = scope,
                kodeBarang = kodeBarang,
                snackbarHostState = snackbarHostState,
                isLoading = isLoading,
                varianList = varianList,
                varianId = varian.id
            )
        }
    }
}
