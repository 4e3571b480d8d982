package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import snr.keikopos.feature.transaksi.penjualan.ui.ChoiceRow
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonCompactSwitch
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatInputNumber
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.v_BarangModel

/** The panes of the sales screen's layout. */
object PenjualanWeb {
    private val paymentMethods = listOf("Tunai", "Kartu")

    @Composable
    fun PosHeader(
        onBack: () -> Unit, notaName: String, customer: String, isPosEnabled: Boolean, lokasiList: List<String>,
        selectedLokasi: String, onLokasiChange: (String) -> Unit, onPosToggle: (Boolean) -> Unit, onOpenMasterBarang: () -> Unit,
        isPpobEnabled: Boolean, onNavigateFinance: (String) -> Unit, onHistoryToggle: () -> Unit, historyFocusRequester: FocusRequester
    ) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Kembali") }
            Column(Modifier.weight(1f)) {
                Text("Penjualan", fontWeight = FontWeight.Bold, fontSize = 16.scaledSp)
                Text("$notaName  •  Customer: $customer", fontSize = 11.scaledSp, color = MaterialTheme.colorScheme.primary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            if (lokasiList.size > 1) ChoiceRow(lokasiList, selectedLokasi, onLokasiChange)
            CommonCompactSwitch(isPosEnabled, onPosToggle, "Cetak Otomatis")
            TextButton(onClick = onOpenMasterBarang) { Text("Master Barang") }
            TextButton(onClick = { onNavigateFinance("kas_keluar") }) { Text("Kas Keluar") }
            TextButton(onClick = { onNavigateFinance("kas_masuk") }) { Text("Kas Masuk") }
            OutlinedButton(onClick = onHistoryToggle) { Text("Riwayat") }
        }
    }

    @Composable
    fun ContextBar(
        isPpobEnabled: Boolean, searchCategory: String, onSearchCategoryChange: (String) -> Unit, customKategori: List<String>,
        onCustomKategoriChange: (List<String>) -> Unit, selectedPopulerIds: List<String>, onSetSelectedPopulerIds: (List<String>) -> Unit,
        onToast: (String) -> Unit, onOpenPpob: () -> Unit, hideTabs: Boolean
    ) {
        if (hideTabs && !isPpobEnabled) return
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            if (!hideTabs) ChoiceRow(listOf("Semua") + customKategori, searchCategory, onSearchCategoryChange, Modifier.weight(1f))
            if (isPpobEnabled) Button(onClick = onOpenPpob) { Text("PPOB") }
        }
    }

    @Composable
    fun CartTablePane(
        cartItems: List<JualDetailModel>, selectedCartIndex: Int, isWideScreen: Boolean, focusRequester: FocusRequester,
        totalBarangPopuler: Int, historyDateFilter: String, historyDateOptions: List<String>, onHistoryDateFilterChange: (String) -> Unit,
        historyStartDate: String, historyEndDate: String, onHistoryStartDateChange: (String) -> Unit, onHistoryEndDateChange: (String) -> Unit,
        historySearchQuery: String, onHistorySearchQueryChange: (String) -> Unit, searchCategory: String, onSearchCategoryChange: (String) -> Unit,
        customKategori: List<String>, selectedPopulerIds: List<String>, onSelectedItemChange: (Int) -> Unit,
        onEditItem: (JualDetailModel, Int) -> Unit, onIncrementQty: (Int) -> Unit, onDecrementQty: (Int) -> Unit, onDeleteItem: (Int) -> Unit,
        onBarangSelected: (v_BarangModel) -> Unit, onCycleHargaClick: (Int) -> Unit, onShowMapClick: () -> Unit, onAddCustomerClick: () -> Unit,
        onNavigateKategori: (String) -> Unit, onOpenMopul: () -> Unit, onMopulStatusCheckClick: () -> Unit, onInquiryPostpaidClick: () -> Unit,
        onPayPostpaidClick: () -> Unit, onToast: (String) -> Unit, cashierId: String?, storeId: String?, modifier: Modifier = Modifier
    ) {
        Card(modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp)) {
            Row(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.primaryContainer).padding(8.dp)) {
                listOf("Barang" to 2.6f, "Qty" to 2f, "Harga" to 1.2f, "Diskon" to 0.9f, "Subtotal" to 1.3f, "" to 2.4f).forEach { (t, w) ->
                    Text(t, Modifier.weight(w), fontWeight = FontWeight.Bold, fontSize = 11.scaledSp)
                }
            }
            if (cartItems.isEmpty()) Text("Keranjang kosong. Ketik / scan kode barang.", Modifier.padding(16.dp), color = Color.Gray)
            LazyColumn(Modifier.fillMaxSize()) {
                itemsIndexed(cartItems) { i, d ->
                    val k = d.konversi ?: 1.0
                    Row(
                        Modifier.fillMaxWidth().clickable { onSelectedItemChange(i) }
                            .background(if (i == selectedCartIndex) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent)
                            .padding(horizontal = 8.dp, vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(Modifier.weight(2.6f)) {
                            Text(d.namaBarang ?: "", fontSize = 12.scaledSp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text("${d.kodeBarang}  ${d.lokasi ?: ""}", fontSize = 10.scaledSp, color = Color.Gray)
                        }
                        // The qty text takes what the two buttons leave, so both always show whole.
                        Row(Modifier.weight(2f), verticalAlignment = Alignment.CenterVertically) {
                            TextButton(onClick = { onDecrementQty(i) }, Modifier.size(28.dp), contentPadding = PaddingValues(0.dp)) { Text("−") }
                            Text("${formatInputNumber((d.qty ?: 0.0) / k)} ${d.satuan ?: ""}", Modifier.weight(1f), fontSize = 11.scaledSp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            TextButton(onClick = { onIncrementQty(i) }, Modifier.size(28.dp), contentPadding = PaddingValues(0.dp)) { Text("+") }
                        }
                        Text(formatInputNumber((d.harga ?: 0.0) * k), Modifier.weight(1.2f).clickable { onCycleHargaClick(i) }, fontSize = 11.scaledSp)
                        Text(formatInputNumber(d.subDiscount ?: 0.0), Modifier.weight(0.9f), fontSize = 11.scaledSp)
                        Text(formatInputNumber((d.subTotal ?: 0.0) - (d.subDiscount ?: 0.0)), Modifier.weight(1.3f), fontSize = 11.scaledSp, fontWeight = FontWeight.Bold)
                        Row(Modifier.weight(2.4f)) {
                            val pad = PaddingValues(horizontal = 4.dp)
                            TextButton(onClick = { onCycleHargaClick(i) }, Modifier.weight(1f), contentPadding = pad) { Text("Harga", fontSize = 10.scaledSp, maxLines = 1) }
                            TextButton(onClick = { onEditItem(d, i) }, Modifier.weight(1f), contentPadding = pad) { Text("Edit", fontSize = 10.scaledSp, maxLines = 1) }
                            TextButton(onClick = { onDeleteItem(i) }, Modifier.weight(1f), contentPadding = pad) { Text("Hapus", fontSize = 10.scaledSp, maxLines = 1, color = MaterialTheme.colorScheme.error) }
                        }
                    }
                    HorizontalDivider()
                }
            }
        }
    }

    @Composable
    private fun TotalRow(label: String, value: Double, big: Boolean = false) {
        Row(Modifier.fillMaxWidth()) {
            Text(label, Modifier.weight(1f), fontSize = if (big) 16.scaledSp else 12.scaledSp, fontWeight = if (big) FontWeight.Bold else FontWeight.Normal)
            Text(formatCurrency(value), fontSize = if (big) 20.scaledSp else 12.scaledSp, fontWeight = FontWeight.Bold)
        }
    }

    @Composable
    fun TotalsPane(state: PenjualanState, isTabletOrDesktop: Boolean, viewModel: PenjualanViewModel, modifier: Modifier = Modifier) {
        Card(modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp)) {
            Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                TotalRow("Subtotal (${state.cartItems.size} item)", state.subtotal)
                TotalRow("Diskon item", state.discountTotal)
                CommonCompactOutlinedInput(value = state.discAkhirInput, onValueChange = viewModel::onDiscAkhirChange, label = "Diskon akhir", selectAllOnFocus = true)
                if (state.ppnRate > 0) { TotalRow("DPP", state.dpp); TotalRow("PPN ${formatInputNumber(state.ppnRate)}%", state.ppnAmount) }
                TotalRow("TOTAL", state.totalBayar, big = true)
                TotalRow(if (state.kembali < 0) "Kurang" else "Kembali", state.kembali)
            }
        }
    }

    @Composable
    fun PaymentModeCard(
        paymentTab: String, onPaymentTabChange: (String) -> Unit, commonFr: FocusRequester? = null, saveFr: FocusRequester,
        printFr: FocusRequester, pendingFr: FocusRequester, modifier: Modifier = Modifier, onOpenPayment: (() -> Unit)? = null
    ) {
        Card(modifier, shape = RoundedCornerShape(8.dp)) {
            Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Pembayaran", fontWeight = FontWeight.Bold, fontSize = 11.scaledSp)
                ChoiceRow(paymentMethods, paymentTab, onPaymentTabChange)
                onOpenPayment?.let { Button(onClick = it, Modifier.fillMaxWidth()) { Text("Bayar") } }
            }
        }
    }

    @Composable
    private fun PayField(
        label: String, value: String, onChange: (String) -> Unit, fr: FocusRequester, target: PenjualanState.FocusTarget,
        activeField: PenjualanState.FocusTarget, onFieldFocused: (PenjualanState.FocusTarget) -> Unit
    ) {
        CommonCompactOutlinedInput(
            value = value, onValueChange = onChange, label = label, selectAllOnFocus = true,
            modifier = Modifier.fillMaxWidth().focusRequester(fr)
                .onFocusChanged { if (it.isFocused && activeField != target) onFieldFocused(target) }
                .border(BorderStroke(1.5.dp, if (activeField == target) Color.Red else Color.Transparent), RoundedCornerShape(4.dp))
        )
    }

    @Composable
    fun PaymentPaneDesktop(
        paymentMethod: String, cashInput: String, paymentBank: String, noKartu: String, onMethodChange: (String) -> Unit,
        onCashChange: (String) -> Unit, onBankChange: (String) -> Unit, onNoKartuChange: (String) -> Unit,
        cashFr: FocusRequester, bankFr: FocusRequester, noKartuFr: FocusRequester, cardFr: FocusRequester, modifier: Modifier = Modifier,
        activeField: PenjualanState.FocusTarget, onFieldFocused: (PenjualanState.FocusTarget) -> Unit
    ) {
        Card(modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp)) {
            Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                ChoiceRow(paymentMethods, paymentMethod, onMethodChange)
                PayField("Tunai", cashInput, onCashChange, cashFr, PenjualanState.FocusTarget.Cash, activeField, onFieldFocused)
                if (paymentMethod == "Kartu") {
                    PayField("Bank", paymentBank, onBankChange, bankFr, PenjualanState.FocusTarget.Bank, activeField, onFieldFocused)
                    PayField("No. Kartu", noKartu, onNoKartuChange, noKartuFr, PenjualanState.FocusTarget.NoKartu, activeField, onFieldFocused)
                }
                listOf(listOf("7", "8", "9"), listOf("4", "5", "6"), listOf("1", "2", "3"), listOf("0", "000", "⌫")).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        row.forEach { key ->
                            OutlinedButton(onClick = {
                                val digits = formatInputNumber(toDoubleLocale(cashInput)).substringBefore(".").trimStart('0')
                                val next = if (key == "⌫") digits.dropLast(1) else digits + key
                                onCashChange(formatInputNumber(next.toDoubleOrNull() ?: 0.0))
                            }, Modifier.weight(1f)) { Text(key) }
                        }
                    }
                }
                OutlinedButton(onClick = { onCashChange("0") }, Modifier.fillMaxWidth()) { Text("C") }
            }
        }
    }
}
