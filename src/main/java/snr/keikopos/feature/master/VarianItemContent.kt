/*
 * Renders one variant of a list by index, wrapping its card content in a full-width, rounded,
 * surface-colored Card. An instance holds the coroutine scope, the snackbar host and all the form,
 * loading and list states. It passes them unchanged to BarangVarianCardContent, so every card
 * reads and writes the same state objects.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.db.entities.BarangVarianEntity

internal class VarianItemContent(
    private val items: List<BarangVarianEntity>,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val kodeBarang: String,
    private val editId: MutableState<String?>,
    private val formAtribut1: MutableState<String>,
    private val formNilai1: MutableState<String>,
    private val formAtribut2: MutableState<String>,
    private val formNilai2: MutableState<String>,
    private val formBarcode: MutableState<String>,
    private val formHarga: MutableState<String>,
    private val showForm: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val varianList: MutableState<List<BarangVarianEntity>>
) {
    /**
     * As an operator, an instance can be called like a function with an item index.
     */
    @Composable
    operator fun invoke(index: Int) {
        // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val varian = items[index]
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        ) {
            // The same MutableState instances go to every card, so a change made from one card is
            // seen by the form and by the other cards.
            BarangVarianCardContent(
                varian = varian,
                scope = scope,
                snackbarHostState = snackbarHostState,
                kodeBarang = kodeBarang,
                editIdState = editId,
                formAtribut1State = formAtribut1,
                formNilai1State = formNilai1,
                formAtribut2State = formAtribut2,
                formNilai2State = formNilai2,
                formBarcodeState = formBarcode,
                formHargaState = formHarga,
                showFormState = showForm,
                isLoadingState = isLoading,
                varianListState = varianList
            )
        }
    }
}
