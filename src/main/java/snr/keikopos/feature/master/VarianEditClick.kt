/*
 * Click handler that copies a variant's fields into the edit form states and then opens the form.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import snr.keikopos.db.entities.BarangVarianEntity

internal class VarianEditClick(
    private val varian: BarangVarianEntity,
    private val editId: MutableState<String?>,
    private val formAtribut1: MutableState<String>,
    private val formNilai1: MutableState<String>,
    private val formAtribut2: MutableState<String>,
    private val formNilai2: MutableState<String>,
    private val formBarcode: MutableState<String>,
    private val formHarga: MutableState<String>,
    private val showForm: MutableState<Boolean>
) : () -> Unit {
    /** Edit varian item: isi form dengan data varian untuk diedit. */
    override fun invoke() {
        editId.value = varian.id
        // A null attribute, value or barcode becomes an empty string, so each text field always
        // holds a String.
        formAtribut1.value = varian.atribut1 ?: ""
        formNilai1.value = varian.nilai1 ?: ""
        formAtribut2.value = varian.atribut2 ?: ""
        formNilai2.value = varian.nilai2 ?: ""
        formBarcode.value = varian.barcode ?: ""
        val h = varian.harga
        // The price is shown as a whole number, so 15000.9 becomes "15000"; a null, zero or
        // negative price leaves the field empty.
        formHarga.value = if (h != null && h > 0.0) h.toLong().toString() else ""
        // The form is shown only after every field has been filled.
        showForm.value = true
    }
}
