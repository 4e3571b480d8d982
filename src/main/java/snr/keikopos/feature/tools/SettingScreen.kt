package snr.keikopos.feature.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.services.SubscriptionStandIn

class SettingScreen : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.current
        SettingContent(onBack = { navigator?.pop() })
    }
}

/** Edits and saves the settings [SessionManager] reads, and shows the current plan. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingContent(onBack: () -> Unit) {
    val session = remember { SessionManager.getInstance() }
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val scroll = rememberScrollState()

    var lokasi by remember { mutableStateOf(session.getLokasi()) }
    var storeId by remember { mutableStateOf(session.getStoreId()) }
    var autoQty by remember { mutableStateOf(session.getAutoQty()) }
    var autoDisc by remember { mutableStateOf(session.getAutoDisc()) }
    var manualPrice by remember { mutableStateOf(session.getManualPrice()) }
    var customerInfo by remember { mutableStateOf(session.isCustomerInfoExpanded()) }
    var ppobExpanded by remember { mutableStateOf(session.isPpobExpanded()) }
    var iakKey by remember { mutableStateOf(session.getIakApiKey() ?: "") }
    var baseUrl by remember { mutableStateOf(session.getBaseUrl()) }
    var ppobUrl by remember { mutableStateOf(session.getPpobBaseUrl()) }
    var receiptPort by remember { mutableStateOf(session.getReceiptPrinterPort()) }
    var labelPort by remember { mutableStateOf(session.getLabelPrinterPort()) }

    val plan = remember { SubscriptionStandIn.currentPlan() }
    var itemsUsed by remember { mutableIntStateOf(0) }
    var subscriptionOpen by remember { mutableStateOf(PendingSettingsState.openSubscriptionSection) }
    var subscriptionY by remember { mutableIntStateOf(0) }

    LaunchedEffect(Unit) {
        itemsUsed = withContext(Dispatchers.IO) { DatabaseHelper.database.barangDao().countActive() }
        val scrollTo = PendingSettingsState.openSubscriptionSection && PendingSettingsState.autoScrollToSubscription
        PendingSettingsState.openSubscriptionSection = false
        PendingSettingsState.autoScrollToSubscription = false
        if (scrollTo) {
            // One frame later the section has been laid out and its position is known.
            delay(50)
            scroll.animateScrollTo(subscriptionY)
        }
    }

    fun save() {
        session.setLokasi(lokasi.trim().ifEmpty { "TK" })
        session.setStoreId(storeId.trim())
        session.setAutoQty(autoQty)
        session.setAutoDisc(autoDisc)
        session.setManualPrice(manualPrice)
        session.setCustomerInfoExpanded(customerInfo)
        session.setPpobExpanded(ppobExpanded)
        session.setIakApiKey(iakKey)
        session.setBaseUrl(baseUrl)
        session.setPpobBaseUrl(ppobUrl)
        session.setReceiptPrinterPort(receiptPort)
        session.setLabelPrinterPort(labelPort)
        scope.launch {
            val msg = try {
                withContext(Dispatchers.IO) { session.save() }
                "Pengaturan disimpan"
            } catch (e: Exception) {
                "Gagal menyimpan: ${e.message}"
            }
            snackbar.showSnackbar(msg)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Pengaturan") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Kembali") } },
                actions = { TextButton(onClick = { save() }) { Text("SIMPAN") } }
            )
        },
        snackbarHost = { SnackbarHost(snackbar) }
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(scroll).padding(16.dp).widthIn(max = 720.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Section("Toko")
            Field("Lokasi", lokasi) { lokasi = it }
            Field("ID Toko", storeId) { storeId = it }

            Section("Penjualan")
            Toggle("Qty otomatis", autoQty) { autoQty = it }
            Toggle("Diskon otomatis", autoDisc) { autoDisc = it }
            Toggle("Harga manual", manualPrice) { manualPrice = it }
            Toggle("Info customer terbuka", customerInfo) { customerInfo = it }
            Toggle("Panel PPOB terbuka", ppobExpanded) { ppobExpanded = it }

            Section("Server")
            Field("Base URL server", baseUrl) { baseUrl = it }
            Field("Base URL PPOB", ppobUrl) { ppobUrl = it }
            Field("IAK API key (kosong = PPOB mati)", iakKey) { iakKey = it }

            Section("Printer")
            Field("Port printer struk", receiptPort) { receiptPort = it }
            Field("Port printer label", labelPort) { labelPort = it }

            Button(onClick = { save() }, modifier = Modifier.fillMaxWidth()) { Text("SIMPAN") }

            Card(Modifier.fillMaxWidth().onGloballyPositioned { subscriptionY = it.positionInParent().y.toInt() }) {
                Row(
                    Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Langganan", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                    IconButton(onClick = { subscriptionOpen = !subscriptionOpen }) {
                        Icon(if (subscriptionOpen) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, "Langganan")
                    }
                }
                if (subscriptionOpen) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("Paket: ${plan.name}" + if (plan.paid) "" else " (belum berlangganan)")
                        Text("Batas barang: ${plan.itemLimit}")
                        Text("Barang terpakai: $itemsUsed / ${plan.itemLimit}")
                        Text(
                            "Untuk menambah batas paket, hubungi admin.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
            Spacer(Modifier.padding(8.dp))
        }
    }
}

@Composable
private fun Section(title: String) {
    Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp))
    HorizontalDivider()
}

@Composable
private fun Field(label: String, value: String, onChange: (String) -> Unit) {
    OutlinedTextField(value = value, onValueChange = onChange, label = { Text(label) }, singleLine = true, modifier = Modifier.fillMaxWidth())
}

@Composable
private fun Toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
