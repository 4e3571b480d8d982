/*
 * Records one material use for the production order being edited: it builds the row, stores it,
 * appends it to the shown list, then resets the add form and reports success.
 */
package snr.keikopos.feature.produksi

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import java.util.UUID
import kotlin.time.Clock
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.ProductionMaterialUseEntity
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.util.DateTimeUtils
import kotlin.text.take

internal suspend fun addMaterialUse(
    qty: Double, snackbarHostState: SnackbarHostState,
    editMaterialItem: MutableState<ProductionOrderEntity?>,
    addMatKode: MutableState<String>,
    addMatVarianId: MutableState<String?>,
    materialItems: MutableState<List<ProductionMaterialUseEntity>>,
    addMatQty: MutableState<String>,
    addMatVarianLabel: MutableState<String>,
    toastLevel: MutableState<ToastLevel>
) {

    // Order number and location come from editMaterialItem, which must be non-null or !! throws;
    // urutan is the list size before adding, so with three rows the new one gets 3.
    val mu = ProductionMaterialUseEntity(
        id = UUID.randomUUID().toString(),
        noSpk = editMaterialItem.value!!.noSpk,
        kodeBahan = addMatKode.value,
        qty = qty,
        lokasi = editMaterialItem.value!!.lokasi,
        varianId = addMatVarianId.value,
        tanggal = DateTimeUtils.currentDateTimeString.take(10),
        urutan = materialItems.value.size,
        timestamp = Clock.System.now().toEpochMilliseconds()
    )
    DatabaseHelper.database.productionMaterialUseDao().upsert(mu)
    // Appended only after the upsert returns, so a failing write leaves the list unchanged.
    materialItems.value = materialItems.value + mu
    addMatKode.value = ""; addMatQty.value = ""
    addMatVarianId.value = null; addMatVarianLabel.value = ""
    toastLevel.value = ToastLevel.Success
    snackbarHostState.showSnackbar("Bahan ditambahkan")
}
