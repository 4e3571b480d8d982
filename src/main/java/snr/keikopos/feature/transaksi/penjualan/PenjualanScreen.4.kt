package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.input.TextFieldValue
import cafe.adriel.voyager.navigator.Navigator
import snr.keikopos.feature.transaksi.penjualan.ui.PenjualanHistoryList

@Composable
private fun penjualanScreenBody(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    navigator: Navigator,
    onBack: () -> Unit,
    noHpFocusRequester: FocusRequester,
    customerFocusRequester: FocusRequester,
    discAkhirFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester,
    simpanFocusRequester: FocusRequester,
    cetakFocusRequester: FocusRequester,
    pendingFocusRequester: FocusRequester,
    hargaFocusRequester: FocusRequester,
    discFocusRequester: FocusRequester,
    historyFocusRequester: FocusRequester,
    isDesktop: Boolean,
    showPpobPanel: Boolean,
    kodeFocusRequester: FocusRequester,
    qtyFocusRequester: FocusRequester,
    satuanFocusRequester: FocusRequester,
    cardFocusRequester: FocusRequester,
    bankFocusRequester: FocusRequester,
    noKartuFocusRequester: FocusRequester,
    isWideScreen: State<Boolean>,
    serviceTFV: MutableState<TextFieldValue>,
    showScanner: MutableState<Boolean>,
    showCustomerScanner: MutableState<Boolean>,
    innerPadding: PaddingValues,
) {
    val scannerModifier = Modifier.fillMaxSize().padding(innerPadding)
    // Keyboard shortcuts for the whole screen, handled before the focused field sees them
    val keyHandler = remember(state, viewModel, navigator, onBack) {
        { event: KeyEvent ->
            val action = penjualanScreenKeyHandler(state, viewModel, noHpFocusRequester, customerFocusRequester, navigator, discAkhirFocusRequester, cashFocusRequester, simpanFocusRequester, cetakFocusRequester, pendingFocusRequester, hargaFocusRequester, discFocusRequester, onBack, event)
            // Returning true consumes the key event so the focused field never receives it;
            // returning false lets it continue down to the field.
            action
        }
    }
    // onPreviewKeyEvent on the outermost Box runs before any child's key handling, so shortcuts
    // take priority over text input.
    Box(
        modifier = scannerModifier
            .onPreviewKeyEvent(keyHandler),
        contentAlignment = Alignment.TopStart
    ) {
        // The layout is chosen on every recomposition, so a width change swaps the whole content
        // tree. History is only reachable in the wide layout; on compact screens state.showHistory
        // has no effect here.
        if (isWideScreen.value) {
            if (state.showHistory) {
                run {
                    // --- HISTORY LIST (Past Transactions) ---
                    val PenjualanHistoryListParam1 = state.historyList
                    // Each callback is built once per viewModel instance and reused across state
                    // updates. This keeps the lambda references stable for PenjualanHistoryList,
                    // and anything these helpers return is not recomputed when state changes.
                    val PenjualanHistoryListParam2 = remember(viewModel) { penjualanScreenHistoryRef1(viewModel) }
                    val PenjualanHistoryListParam3 = remember(viewModel) { penjualanScreenHistoryRef2(viewModel) }
                    val PenjualanHistoryListParam4 = remember(viewModel) { penjualanScreenHistoryRef3(viewModel) }
                    val PenjualanHistoryListParam5 = remember(viewModel) { penjualanScreenHistoryRef4(viewModel) }
                    val PenjualanHistoryListParam6 = remember(viewModel) { penjualanScreenHistoryRef5(viewModel) }
                    val PenjualanHistoryListParam7 = remember(viewModel) { penjualanScreenHistoryRef6(viewModel) }
                    // Plain state values are read fresh on every recomposition, unlike the
                    // remembered callbacks above.
                    val PenjualanHistoryListParam8 = state.historySourceIsServer
                    val PenjualanHistoryListParam10 = state.historyDateFilter
                    val PenjualanHistoryListParam11 = state.historyDateOptions
                    val PenjualanHistoryListParam12 = remember(viewModel) { penjualanScreenHistoryRef7(viewModel) }
                    val PenjualanHistoryListParam13 = state.historyStartDate
                    val PenjualanHistoryListParam14 = state.historyEndDate
                    val PenjualanHistoryListParam15 = remember(viewModel) { penjualanScreenHistoryRef8(viewModel) }
                    val PenjualanHistoryListParam16 = remember(viewModel) { penjualanScreenHistoryRef9(viewModel) }
                    val PenjualanHistoryListParam17 = state.historySearchQuery
                    val PenjualanHistoryListParam18 = remember(viewModel) { penjualanScreenHistoryRef10(viewModel) }
                    val PenjualanHistoryListParam19 = state.historySearchCategory
                    val PenjualanHistoryListParam20 = remember(viewModel) { penjualanScreenHistoryRef11(viewModel) }
                    val PenjualanHistoryListParam21 = state.historySearchCategories
                    val PenjualanHistoryListParam22 = state.historyDetails
                    val PenjualanHistoryListParam23 = remember(viewModel) { penjualanScreenHistoryRef12(viewModel) }
                    // focusRequester must come before focusable so that historyFocusRequester
                    // attaches to this node's focus target. Without focusable, requesting focus on
                    // it would fail because there is no target.
                    val modifier2Modifier = Modifier.fillMaxSize().focusRequester(historyFocusRequester).focusable()
                    
                    PenjualanHistoryList(
                        historyList = PenjualanHistoryListParam1,
                        onSearch = PenjualanHistoryListParam2,
                        onClear = PenjualanHistoryListParam7,
                        modifier = modifier2Modifier,
                        searchQuery = PenjualanHistoryListParam3,
                        searchCategory = PenjualanHistoryListParam4,
                        onSearchCategoryChange = PenjualanHistoryListParam5,
                        onToggleMode = PenjualanHistoryListParam6,
                        sourceIsServer = PenjualanHistoryListParam8,
                        dateFilter = PenjualanHistoryListParam10,
                        dateOptions = PenjualanHistoryListParam11,
                        onDateFilterChange = PenjualanHistoryListParam12,
                        startDate = PenjualanHistoryListParam13,
                        endDate = PenjualanHistoryListParam14,
                        onStartDateChange = PenjualanHistoryListParam15,
                        onEndDateChange = PenjualanHistoryListParam16,
                        historySearchQuery = PenjualanHistoryListParam17,
                        onHistorySearchQueryChange = PenjualanHistoryListParam18,
                        historySearchCategory = PenjualanHistoryListParam19,
                        onHistorySearchCategoryChange = PenjualanHistoryListParam20,
                        historySearchCategories = PenjualanHistoryListParam21,
                        historyDetails = PenjualanHistoryListParam22,
                        onToggleHistoryDetail = PenjualanHistoryListParam23
                    )
                }
            } else {
                // --- UNIFIED LANDSCAPE CONTENT ---
                run {
                    // Reading serviceTFV.value here ties this branch's recomposition to edits of
                    // the service field.
                    val PenjualanLandscapeContentParam5 = serviceTFV.value
                    // Keyed on viewModel only. The serviceTFV holder captured at first composition
                    // keeps receiving the writes, so the caller must pass the same MutableState
                    // instance each time.
                    val PenjualanLandscapeContentParam6 = remember(viewModel) { { it: TextFieldValue -> onServiceValueChange(viewModel, serviceTFV, it) } }
                    // Remembered with no keys, so these lambdas always write to the showScanner
                    // and showCustomerScanner holders seen first. Replacing those holders later
                    // would leave the buttons updating stale state.
                    val PenjualanLandscapeContentParam21 = remember { { showScanner.value = true } }
                    val PenjualanLandscapeContentParam23 = remember { { showCustomerScanner.value = true } }
                    PenjualanLandscapeContent(
                        state = state,
                        viewModel = viewModel,
                        isDesktop = isDesktop,
                        showPpobPanel = showPpobPanel,
                        serviceTFV = PenjualanLandscapeContentParam5,
                        onServiceChange = PenjualanLandscapeContentParam6,
                        kodeFocusRequester = kodeFocusRequester,
                        qtyFocusRequester = qtyFocusRequester,
                        hargaFocusRequester = hargaFocusRequester,
                        discFocusRequester = discFocusRequester,
                        satuanFocusRequester = satuanFocusRequester,
                        customerFocusRequester = customerFocusRequester,
                        discAkhirFocusRequester = discAkhirFocusRequester,
                        noHpFocusRequester = noHpFocusRequester,
                        cardFocusRequester = cardFocusRequester,
                        bankFocusRequester = bankFocusRequester,
                        noKartuFocusRequester = noKartuFocusRequester,
                        cashFocusRequester = cashFocusRequester,
                        simpanFocusRequester = simpanFocusRequester,
                        cetakFocusRequester = cetakFocusRequester,
                        pendingFocusRequester = pendingFocusRequester,
                        onScanClick = PenjualanLandscapeContentParam21,
                        onCustomerScanClick = PenjualanLandscapeContentParam23
                    )
                }
            }
        } else {
            // --- PORTRAIT / COMPACT CONTENT ---
            run {
                // Same rule as the landscape branch: the scanner flags must remain the same
                // MutableState instances across recompositions.
                val PenjualanPortraitContentParam11 = remember { { showScanner.value = true } }
                val PenjualanPortraitContentParam13 = remember { { showCustomerScanner.value = true } }
                PenjualanPortraitContent(
                    state = state,
                    viewModel = viewModel,
                    kodeFocusRequester = kodeFocusRequester,
                    qtyFocusRequester = qtyFocusRequester,
                    hargaFocusRequester = hargaFocusRequester,
                    discFocusRequester = discFocusRequester,
                    satuanFocusRequester = satuanFocusRequester,
                    customerFocusRequester = customerFocusRequester,
                    cashFocusRequester = cashFocusRequester,
                    onScanClick = PenjualanPortraitContentParam11,
                    onCustomerScanClick = PenjualanPortraitContentParam13
                )
            }
        }
    }
}
