/*
 * Renders one variant row of a list sheet as a Card, given its index into items. Clicking calls
 * onSelect with that variant. A primary-tinted highlight shows only while keyboard mode is on and
 * selectedIndex points at this row. VarianListSheetCardContent builds the card body.
 */
package snr.keikopos.feature.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.unit.dp

import snr.keikopos.db.entities.BarangVarianEntity

class VarianListSheetItemContent(
    private val items: List<BarangVarianEntity>,
    private val isKeyboard: Boolean,
    private val onSelect: (BarangVarianEntity) -> Unit,
    private val selectedIndex: MutableState<Int>
) {
    @Composable
    operator fun invoke(index: Int) {
        val varian = items[index]
        // Touch mode never highlights a row, whatever selectedIndex holds; with isKeyboard true
        // and selectedIndex 2, only index 2 is tinted.
        val isSelected = index == selectedIndex.value && isKeyboard
        
        // A 12% alpha primary tint laid over the surfaceVariant container, so both stay visible.
        val highlightColor = if (isSelected) {
            MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)
        } else {
            Color.Transparent
        }
        
        // The click action is remembered per onSelect and varian, so recomposition reuses it until
        // either changes; the tint fills the rounded background and is composited into the
        // container colour.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(onSelect, varian) { VarianListSheetSelectAction(onSelect, varian) })
                .background(highlightColor, RoundedCornerShape(8.dp)),
            shape = RoundedCornerShape(8.dp),
            colors = CardDefaults.cardColors(
                containerColor = highlightColor.compositeOver(MaterialTheme.colorScheme.surfaceVariant)
            ),
            content = VarianListSheetCardContent(isKeyboard, isSelected, varian)
        )
    }
}
