/*
 * Draws one product variant as a row inside a Column: its values, barcode, stock and first
 * attribute on the left, with edit and delete buttons on the right. The variant is only read.
 * Every MutableState parameter is owned by the caller, so writes made here reach the caller's form
 * and list on its next recomposition. The edit button copies the variant into the form states and
 * opens the form. The delete button's handler comes from VarianDeleteClick, which receives the
 * loading and list states.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.db.entities.BarangVarianEntity

/**
 * The ColumnScope receiver limits calls to a Column's content. It also supplies the weight
 * modifier used below.
 */
@Composable
internal fun ColumnScope.BarangVarianCardContent(
    varian: BarangVarianEntity,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    kodeBarang: String,
    // ── State yang dibutuhkan lambda (hoisted dari BarangVarianSheet) ─
    editIdState: MutableState<String?>,
    formAtribut1State: MutableState<String>,
    formNilai1State: MutableState<String>,
    formAtribut2State: MutableState<String>,
    formNilai2State: MutableState<String>,
    formBarcodeState: MutableState<String>,
    formHargaState: MutableState<String>,
    showFormState: MutableState<Boolean>,
    isLoadingState: MutableState<Boolean>,
    varianListState: MutableState<List<BarangVarianEntity>>,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives this text column all the width the two fixed-size icon buttons leave
        // free. Its title joins both values: nilai1 "Merah" with nilai2 "XL" gives "Merah / XL".
        // If nilai2 is null, only "Merah" is shown.
        Column(modifier = Modifier.weight(1f)) {
            // Nilai varian (utama)
            Text(
                text = "${varian.nilai1 ?: ""}" + if (varian.nilai2 != null) " / ${varian.nilai2}" else "",
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top // <-- supaya rata atas
            ) {
                // isNullOrBlank hides the barcode tag when it is null, empty or only whitespace.
                if (!varian.barcode.isNullOrBlank()) {
                    Text(
                        text = "[${varian.barcode}]",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.outline
                    )
                }
                // toLong() drops any fractional stock, so 2.9 would read "Stok: 2". A stock of
                // zero or below is drawn in the error colour.
                Text(
                    text = "Stok: ${varian.stok.toLong()}",
                    style = MaterialTheme.typography.labelSmall,
                    color = if (varian.stok <= 0) MaterialTheme.colorScheme.error
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // This shows only the first attribute/value pair, for example "Warna:Merah". The
                // second attribute appears only in the title's value.
                if (varian.atribut1 != null) {
                    Text(
                        text = "${varian.atribut1}:${varian.nilai1}",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.outline
                    )
                }
            }
        }

        // Tombol edit
        IconButton(
            onClick = remember(varian) { {
                // Setting editIdState to this variant's id lets the form know it is editing an
                // existing variant; null fields become empty strings.
                editIdState.value          = varian.id
                formAtribut1State.value    = varian.atribut1 ?: ""
                formNilai1State.value      = varian.nilai1 ?: ""
                formAtribut2State.value    = varian.atribut2 ?: ""
                formNilai2State.value      = varian.nilai2 ?: ""
                formBarcodeState.value     = varian.barcode ?: ""
                // Price is stored as a number but the form edits text. A harga of 15000.0 becomes
                // "15000" through toLong(), and a null harga becomes "".
                formHargaState.value       = varian.harga?.toLong()?.toString() ?: ""
                // Opening the form happens after every field is filled. The caller sees the chosen
                // variant's values together with the open flag.
                showFormState.value        = true
            } },
        ) { Icon(Icons.Default.Edit, contentDescription = "Edit", tint = MaterialTheme.colorScheme.primary) }

        // Tombol delete
        IconButton(
            // Deleting goes through the stored variant: refused while it still has stock.
            onClick = remember(varian, scope, snackbarHostState, kodeBarang) {
                // This lambda is rebuilt only when one of the four keys changes. isLoadingState
                // and varianListState are not keys, so the state objects it holds are those passed
                // when it was last rebuilt. The edit lambda is keyed on varian alone and follows
                // the same rule.
                VarianDeleteClick(varian, scope, snackbarHostState, kodeBarang, isLoadingState, varianListState)
            },
        ) { Icon(Icons.Default.Delete, contentDescription = "Hapus", tint = MaterialTheme.colorScheme.error) }
    }
}
