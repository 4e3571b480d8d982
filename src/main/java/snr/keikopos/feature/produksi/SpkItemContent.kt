/*
 * Draws one production-order card with the order number, product code, a TITIP badge and partner
 * name, a status badge coloured by status, the planned, finished and failed quantities, and the
 * action buttons for that status. It owns no dialog state itself. Each button hands this order,
 * the caller's item slot and the matching show flag to a click handler, so the parent decides
 * which dialog opens and for which order. Only OPEN and IN_PROGRESS orders get buttons.
 */
package snr.keikopos.feature.produksi

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.db.dao.ProductionOverheadCostDao
import snr.keikopos.db.entities.ProductionMaterialUseEntity
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CommonCompactButton

/**
 * State is hoisted. The function writes to the passed slots but never reads them back, so the
 * dialogs and their item values live with the caller.
 */
@Composable
internal fun SpkItemContent(
    item: ProductionOrderEntity,
    scope: CoroutineScope,
    overheadDao: ProductionOverheadCostDao,
    startItem: MutableState<ProductionOrderEntity?>,
    showStartDialog: MutableState<Boolean>,
    cancelItem: MutableState<ProductionOrderEntity?>,
    showCancelDialog: MutableState<Boolean>,
    materialItems: MutableState<List<ProductionMaterialUseEntity>>,
    editMaterialItem: MutableState<ProductionOrderEntity?>,
    showMaterialDialog: MutableState<Boolean>,
    overheadItems: MutableState<List<OverheadItem>>,
    editOverheadItem: MutableState<ProductionOrderEntity?>,
    showOverheadDialog: MutableState<Boolean>,
    completeItem: MutableState<ProductionOrderEntity?>,
    showCompleteDialog: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(12.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(item.noSpk, fontWeight = FontWeight.Bold)
                    // The match is on the exact string "TITIP". Any other value, including a
                    // different letter case, shows no badge and no partner line.
                    if (item.tipeProduksi == "TITIP") {
                        Spacer(Modifier.width(6.dp))
                        BadgeBox("TITIP", MaterialTheme.colorScheme.tertiary)
                    }
                }
                Text(item.kodeProduk, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                // Show rekanan name for TITIP orders
                if (item.tipeProduksi == "TITIP" && !item.rekananId.isNullOrBlank()) {
                    // This state is keyed on nothing and lives only while this branch stays
                    // composed. If the TITIP condition turns false, the map is dropped and loaded
                    // again when the branch returns.
                    val rekananMap = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
                    // The Unit key runs the effect once each time the branch enters composition.
                    // Every TITIP card starts its own loadRekananNames call, so five TITIP cards
                    // on screen start five loads.
                    LaunchedEffect(Unit) { loadRekananNames(rekananMap) }
                    // The raw id is shown until the map holds a name for it, or for good if it
                    // never does. For example, rekananId "R01" with an empty map shows "Rekanan:
                    // R01".
                    val rekananNama = rekananMap.value[item.rekananId] ?: item.rekananId
                    Text("Rekanan: $rekananNama", color = MaterialTheme.colorScheme.tertiary,
                        fontSize = 11.sp, style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            // Any status outside the four listed gets the outline colour, but its raw text is
            // still shown in the badge.
            BadgeBox(item.status, when (item.status) {
                "OPEN" -> MaterialTheme.colorScheme.primary
                "IN_PROGRESS" -> MaterialTheme.colorScheme.tertiary
                "COMPLETED" -> MaterialTheme.colorScheme.secondary
                "CANCELLED" -> MaterialTheme.colorScheme.error
                else -> MaterialTheme.colorScheme.outline
            })
        }

        Spacer(Modifier.height(4.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "Rencana: ${item.qtyRencana} | Selesai: ${item.qtySelesai} | Gagal: ${item.qtyGagal}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp
            )
            // The weighted spacer takes the free width, which pushes the buttons to the right end
            // of the row.
            Spacer(Modifier.weight(1f))

            // Action buttons for order status
            when (item.status) {
                "OPEN" -> {
                    // Keying on item keeps one lambda instance across recompositions and replaces
                    // it only when a different order is bound. Without this, the click would write
                    // a stale order.
                    val startClick = remember(item) { { startItem.value = item; showStartDialog.value = true } }
                    CommonCompactButton("Mulai", startClick, icon = Icons.Default.PlayArrow, containerColor = MaterialTheme.colorScheme.tertiary)
                    Spacer(Modifier.width(4.dp))
                    // The IN_PROGRESS branch builds the same cancel handler, so both statuses
                    // route to one cancel dialog through cancelItem and showCancelDialog.
                    val cancelClick = remember(item) { SpkListCancelAction(item, cancelItem, showCancelDialog) }
                    CommonCompactButton("Batal", cancelClick, icon = Icons.Default.Cancel, containerColor = MaterialTheme.colorScheme.error)
                }
                "IN_PROGRESS" -> {
                    // Loads the rows already recorded, so the list and its sequence go on from them.
                    val materialClick = remember(scope, item) { LaunchLoadMaterials(scope, item, materialItems, editMaterialItem, showMaterialDialog) }
                    CommonCompactButton("Bahan", materialClick, icon = Icons.Default.Inventory, containerColor = MaterialTheme.colorScheme.primary)
                    Spacer(Modifier.width(4.dp))
                    // The keys include overheadDao and scope, so a new DAO or scope rebuilds this
                    // handler. The material handler is given no DAO.
                    val overheadClick = remember(scope, overheadDao, item) { LaunchLoadOverheads(scope, overheadDao, item, overheadItems, editOverheadItem, showOverheadDialog) }
                    CommonCompactButton("Overhead", overheadClick, icon = Icons.Default.AttachMoney, containerColor = MaterialTheme.colorScheme.tertiary)
                    Spacer(Modifier.width(4.dp))
                    // Completing uses its own item slot and flag, separate from the start and
                    // cancel pairs, so these dialogs never share an order value.
                    val completeClick = remember(item) { CompleteItemClick(item, completeItem, showCompleteDialog) }
                    CommonCompactButton("Selesai", completeClick, icon = Icons.Default.CheckCircle, containerColor = MaterialTheme.colorScheme.secondary)
                    Spacer(Modifier.width(4.dp))
                    val cancelClick = remember(item) { SpkListCancelAction(item, cancelItem, showCancelDialog) }
                    CommonCompactButton("Batal", cancelClick, icon = Icons.Default.Cancel, containerColor = MaterialTheme.colorScheme.error)
                }
            }
        }
    }
}
