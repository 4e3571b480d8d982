package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.db.entities.CustomerTypeEntity
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.StockPerLokasi

private fun barangScreenLambda94(customerTypes: MutableState<List<CustomerTypeEntity>>): List<CustomerTypeEntity> {
    return customerTypes.value
}

fun barangScreenLambda95(
    customerTypes: MutableState<List<CustomerTypeEntity>>,
    list: List<CustomerTypeEntity>
) {
    customerTypes.value = list
}

fun barangScreenLambda97(additionalPrices: MutableState<Map<String, Double>>): Map<String, Double> {
    return additionalPrices.value
}

/**
 * The whole map is replaced by assignment, so readers of the state see the new value as one
 * update.
 */
fun barangScreenLambda98(
    additionalPrices: MutableState<Map<String, Double>>,
    map: Map<String, Double>
) {
    additionalPrices.value = map
}

@Composable
private fun barangScreenBarangListSection(
    onSelectBarang: (v_BarangModel) -> Unit,
    searchBarangText: MutableState<String>,
    isWideScreen: State<Boolean>,
    filteredBarang: MutableState<List<v_BarangModel>>,
    stockMap: MutableState<Map<String, List<StockPerLokasi>>>,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // With SpaceBetween the title sits at the left and the search field at the right; when the
        // title is hidden, the field alone starts at the left edge.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The title's visibility reads CommonUiDimens directly, while the search field's width
            // below follows the isWideScreen state passed in.
            if (CommonUiDimens.isWideScreen()) {
                Text(
                    text = "Daftar Barang",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )
            }
            CommonCompactOutlinedInput(
                value = barangScreenLambda25(searchBarangText),
                onValueChange = { searchBarangText.value = it },
                label = "Cari",
                modifier = Modifier.width(if (barangScreenLambda0(isWideScreen)) 250.dp else 180.dp),
                placeholder = "Kode atau nama...",
                leadingIcon = {
                    Icon(
                        imageVector = Icons.Filled.Search,
                        contentDescription = "Search",
                        tint = CommonUiDimens.MutedText,
                        modifier = Modifier.size(18.dp)
                    )
                }
            )
        }
        Spacer(Modifier.height(16.dp))
        HorizontalDivider()
        // fillMaxSize gives the list all height left under the header, spacer and divider; its
        // rows are emitted through this LazyListScope.
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            barangScreenBarangListSectionLambda11210(
                filteredBarang,
                onSelectBarang,
                stockMap,
                this
            )
        }
    }
}

/**
 * On any failure the Throwable is ignored and the search dialog is closed by setting
 * showCariDialog to false.
 */
private fun barangScreenLambda990(
    showCariDialog: MutableState<Boolean>,
    it: Throwable
): Unit {
    barangScreenLambda50(showCariDialog, false)
    return Unit
}
