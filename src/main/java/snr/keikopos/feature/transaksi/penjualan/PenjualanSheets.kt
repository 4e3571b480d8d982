/*
 * Supplies the pieces the sales screen builds around its main layout: the view model factory, the
 * narrow-screen history sheet and its content, the PPOB and payment sheet bodies, and a
 * Scaffold-based layout with a top bar, a body and screen-wide keyboard shortcuts. Most functions
 * are thin adapters. They take PenjualanState for display, forward events to PenjualanViewModel,
 * and pass focus requesters through unchanged, so the owner's focus handling can reach fields
 * inside sheets. Editing a variant is shared with PenjualanScreen through
 * onEditVarianItemSelected, which builds the variant label, stores it and saves the edited line.
 * Small factories return composable lambdas for the void dialog's title and buttons.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.hardware.ReceiptService
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import snr.keikopos.feature.shared.VarianListSheet
import snr.keikopos.global.CommonManagedModalBottomSheet
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.State
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import cafe.adriel.voyager.navigator.Navigator
import snr.keikopos.feature.transaksi.penjualan.ui.PenjualanHistoryList
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TextButton
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import snr.keikopos.feature.master.CustomerScreen
import snr.keikopos.models.VoidPreviewData
import snr.keikopos.db.entities.BarangVarianEntity

// Obtains and remembers the sales view model
// from the current repository switcher and session manager.
@Composable
fun rememberPenjualanViewModel(): PenjualanViewModel {
    // Both providers come from composition locals.
    val rs = LocalRepositorySwitcher.current
    val sm = LocalSessionManager.current
    // Keyed on both providers: if either changes, a new view model with a new ReceiptService is
    // built and the old one's state is left behind. Otherwise the same instance survives
    // recomposition.
    return remember(rs, sm) { PenjualanViewModel(rs, sm, ReceiptService()) }
}

/**
 * Shows history in a modal bottom sheet and, above it, the edit-variant sheet when a history
 * action opened a line for variant editing.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun PenjualanHistoryMobileSheet(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    onDismiss: () -> Unit,
    historyFocusRequester: FocusRequester
) {
    // Remembered per call site, so each time the sheet is composed it opens fully expanded.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    CommonManagedModalBottomSheet(
        isVisible = true,
        onDismiss = onDismiss,
        sheetState = sheetState
    ) {
        // Passes the sheet's ColumnScope so the private content extension can be called from here.
        historyMobileSheetBody(state, viewModel, historyFocusRequester, onDismiss, this)
    }

    // Reads the flag and options from viewModel.state, while the item name comes from the state
    // parameter.
    if (viewModel.state.showEditVarian) {
        // Remembered per view model so the same dismiss lambda is reused across recompositions;
        // empty id and name clear the variant choice.
        val onEditDismiss = remember(viewModel) { { viewModel.onEditVarianChange("", "") } }
        VarianListSheet(
            visible = true,
            onDismiss = onEditDismiss,
            options = viewModel.state.editVarianList,
            onSelect = remember(viewModel) { { item -> onEditVarianItemSelected(viewModel, item) } },
            barangNama = state.cartItems.getOrNull(state.editItemIndex)?.namaBarang ?: ""
        )
    }
}

@Composable
private fun ColumnScope.ppobSheetContent(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    noHpFocusRequester: FocusRequester,
    serviceTfvState: MutableState<TextFieldValue>
) {
    // The delegated var reads and writes the caller's MutableState, so edits made here are visible
    // to the owner and outlive this sheet.
    var serviceTfv by serviceTfvState
    Box(
        modifier = Modifier.fillMaxSize().padding(bottom = 32.dp),
        contentAlignment = Alignment.TopStart
    ) {
        PpobContent(
            state = state,
            viewModel = viewModel,
            serviceTfv = serviceTfv,
            onServiceChange = remember(viewModel) { { value ->
                serviceTfv = value
                // The local field is updated first, keeping cursor and selection, and the view
                // model receives only the text.
                viewModel.onServiceSelect(value.text)
            } },
            noHpFocusRequester = noHpFocusRequester
        )
    }
}

// Isi bottom sheet pembayaran
@Composable
private fun ColumnScope.penjualanContent(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    focusModeOn: Boolean,
    discAkhirFocusRequester: FocusRequester,
    bankFocusRequester: FocusRequester,
    cardFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester,
    simpanFocusRequester: FocusRequester,
    cetakFocusRequester: FocusRequester,
    noKartuFocusRequester: FocusRequester,
    pendingFocusRequester: FocusRequester
) {
    // The 32 dp bottom padding keeps the last controls clear of the sheet's bottom edge.
    Box(
        modifier = Modifier.fillMaxSize().padding(bottom = 32.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // focusModeOn is passed through as given; PaymentSheetContent supplies isDesktop for it.
        MobilePaymentSection(
            state = state,
            viewModel = viewModel,
            focusModeOn = focusModeOn,
            discAkhirFocusRequester = discAkhirFocusRequester,
            bankFocusRequester = bankFocusRequester,
            noKartuFocusRequester = noKartuFocusRequester,
            cardFocusRequester = cardFocusRequester,
            cashFocusRequester = cashFocusRequester,
            simpanFocusRequester = simpanFocusRequester,
            cetakFocusRequester = cetakFocusRequester,
            pendingFocusRequester = pendingFocusRequester
        )
    }
}

// Judul layar beserta nomor transaksi
@Composable
private fun penjualanTitle(state: PenjualanState) {
    // Two lines: the screen title and the current transaction number.
    Column(verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
           horizontalAlignment = Alignment.Start) {
        Text("Penjualan")
        Text(
            state.noTrx, color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

// Tutup riwayat bila sedang terbuka, selain itu minta konfirmasi batal
@Composable
private fun penjualanActionButton(state: PenjualanState, viewModel: PenjualanViewModel) {
    // While history is open the button only closes it; otherwise it asks for the cancel
    // confirmation with true.
    IconButton(
        onClick = {
            if (state.showHistory) toggleHistory(viewModel)
            else confirmCancel(viewModel, show = true)
        },
        content = {
            androidx.compose.material3.Icon(
                imageVector = androidx.compose.material.icons.Icons.Default.Close,
                contentDescription = "Cancel",
                tint = MaterialTheme.colorScheme.onErrorContainer
            )
        }
    )
}

/**
 * Body of the Scaffold layout: the history list or the landscape content on wide screens, and the
 * portrait content otherwise, all under one key handler.
 */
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
    // innerPadding from the Scaffold keeps the body clear of the top and bottom bars.
    val bodyModifier = Modifier.fillMaxSize().padding(innerPadding)
    // Keyboard shortcuts for the whole screen, handled before the focused field sees them
    val keyHandler = remember(state, viewModel, navigator, onBack) {
        { event: KeyEvent ->
            val action = penjualanScreenKeyHandler(state, viewModel, noHpFocusRequester, customerFocusRequester, navigator, discAkhirFocusRequester, cashFocusRequester, simpanFocusRequester, cetakFocusRequester, pendingFocusRequester, hargaFocusRequester, discFocusRequester, onBack, event)
            // The Boolean result tells onPreviewKeyEvent whether the key was consumed before
            // reaching the focused field.
            action
        }
    }
    Box(
        modifier = bodyModifier
            .onPreviewKeyEvent(keyHandler),
        contentAlignment = Alignment.TopStart
    ) {
        // Reads the width state here, so this body recomposes when the width class changes.
        if (isWideScreen.value) {
            if (state.showHistory) {
                run {
                    // --- HISTORY LIST (Past Transactions) ---
                    val pastSales = state.historyList
                    // Each callback is built once per view model, so PenjualanHistoryList gets the
                    // same lambda instances across recompositions.
                    val onServerSearch = remember(viewModel) { searchServerHistoryCallback(viewModel) }
                    val onQueryInput = remember(viewModel) { historyQueryCallback(viewModel) }
                    val onCategoryInput = remember(viewModel) { historyCategoryCallback(viewModel) }
                    val onCategoryPick = remember(viewModel) { setHistoryCategoryCallback(viewModel) }
                    val onCloseHistory = remember(viewModel) { toggleHistoryCallback(viewModel) }
                    val onQueryClear = remember(viewModel) { clearHistoryQueryCallback(viewModel) }
                    val fromServer = state.historySourceIsServer
                    val dateFilterLabel = state.historyDateFilter
                    val dateFilterLabels = state.historyDateOptions
                    val onDateFilterPick = remember(viewModel) { historyDateFilterCallback(viewModel) }
                    val rangeStart = state.historyStartDate
                    val rangeEnd = state.historyEndDate
                    val onRangeStartInput = remember(viewModel) { historyStartDateCallback(viewModel) }
                    val onRangeEndInput = remember(viewModel) { historyEndDateCallback(viewModel) }
                    val queryText = state.historySearchQuery
                    val onQueryTextChange = remember(viewModel) { historyQueryCallback(viewModel) }
                    val categoryText = state.historySearchCategory
                    val onCategoryTextChange = remember(viewModel) { historyCategoryCallback(viewModel) }
                    val categoryLabels = state.historySearchCategories
                    val saleLines = state.historyDetails
                    val onSaleLinesToggle = remember(viewModel) { historyDetailsCallback(viewModel) }
                    // focusable lets the list itself take focus from historyFocusRequester even
                    // when none of its rows can.
                    val historyListModifier = Modifier.fillMaxSize().focusRequester(historyFocusRequester).focusable()
                    
                    PenjualanHistoryList(
                        historyList = pastSales,
                        onSearch = onServerSearch,
                        onClear = onQueryClear,
                        modifier = historyListModifier,
                        searchQuery = onQueryInput,
                        searchCategory = onCategoryInput,
                        onSearchCategoryChange = onCategoryPick,
                        onToggleMode = onCloseHistory,
                        sourceIsServer = fromServer,
                        dateFilter = dateFilterLabel,
                        dateOptions = dateFilterLabels,
                        onDateFilterChange = onDateFilterPick,
                        startDate = rangeStart,
                        endDate = rangeEnd,
                        onStartDateChange = onRangeStartInput,
                        onEndDateChange = onRangeEndInput,
                        historySearchQuery = queryText,
                        onHistorySearchQueryChange = onQueryTextChange,
                        historySearchCategory = categoryText,
                        onHistorySearchCategoryChange = onCategoryTextChange,
                        historySearchCategories = categoryLabels,
                        historyDetails = saleLines,
                        onToggleHistoryDetail = onSaleLinesToggle
                    )
                }
            } else {
                // --- UNIFIED LANDSCAPE CONTENT ---
                run {
                    val serviceValue = serviceTFV.value
                    // Writes go through onServiceValueChange with the caller's MutableState, so
                    // the landscape content and the PPOB sheet share one service value.
                    val onServiceValue = remember(viewModel) { { it: TextFieldValue -> onServiceValueChange(viewModel, serviceTFV, it) } }
                    // remember without keys keeps the first lambda. It captures the MutableState
                    // object itself, so it still sets the current flag.
                    val openScanner = remember { { showScanner.value = true } }
                    val openCustomerScanner = remember { { showCustomerScanner.value = true } }
                    PenjualanLandscapeContent(
                        state = state,
                        viewModel = viewModel,
                        isDesktop = isDesktop,
                        showPpobPanel = showPpobPanel,
                        serviceTFV = serviceValue,
                        onServiceChange = onServiceValue,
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
                        onScanClick = openScanner,
                        onCustomerScanClick = openCustomerScanner
                    )
                }
            }
        } else {
            // --- PORTRAIT / COMPACT CONTENT ---
            run {
                // Same scanner openers as the landscape branch; they write the owner's flags,
                // which decide whether the scanner dialogs show.
                val openScanner = remember { { showScanner.value = true } }
                val openCustomerScanner = remember { { showCustomerScanner.value = true } }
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
                    onScanClick = openScanner,
                    onCustomerScanClick = openCustomerScanner
                )
            }
        }
    }
}

// Scaffold layar penjualan beserta isi sheet, dialog dan tombol yang dibangunnya.
@Composable
private fun penjualanScreenBody(
    state: PenjualanState, viewModel: PenjualanViewModel, discAkhirFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester, noHpFocusRequester: FocusRequester, navigator: Navigator,
    showPpobPanel: Boolean, isWideScreen: State<Boolean>, showPpobSheet: MutableState<Boolean>,
    showPaymentSheet: MutableState<Boolean>, snackbarHostState: SnackbarHostState, onBack: () -> Unit,
    customerFocusRequester: FocusRequester, simpanFocusRequester: FocusRequester,
    cetakFocusRequester: FocusRequester, pendingFocusRequester: FocusRequester,
    hargaFocusRequester: FocusRequester, discFocusRequester: FocusRequester,
    historyFocusRequester: FocusRequester, isDesktop: Boolean,
    kodeFocusRequester: FocusRequester, qtyFocusRequester: FocusRequester,
    satuanFocusRequester: FocusRequester, cardFocusRequester: FocusRequester,
    bankFocusRequester: FocusRequester, noKartuFocusRequester: FocusRequester,
    serviceTFV: MutableState<androidx.compose.ui.text.input.TextFieldValue>, showScanner: MutableState<Boolean>,
    showCustomerScanner: MutableState<Boolean>
) {
    // A transparent container lets the gradient background behind the Scaffold show through.
    val scaffoldBgColor = Color.Transparent
    // Splits the screen into top bar, bottom bar, snackbar and body; the body overload is chosen
    // by its argument list, which ends with the Scaffold's padding values.
    Scaffold(
        containerColor = scaffoldBgColor,
        topBar = { penjualanTopBar(state, viewModel, discAkhirFocusRequester, cashFocusRequester, noHpFocusRequester, navigator, showPpobPanel, isWideScreen, showPpobSheet) },
        bottomBar = { penjualanBottomBar(state, isWideScreen, showPaymentSheet) },
        snackbarHost = { penjualanSnackbarHost(snackbarHostState, state) },
        content = { paddingValues ->
            penjualanScreenBody(state, viewModel, navigator, onBack, noHpFocusRequester, customerFocusRequester,
                discAkhirFocusRequester, cashFocusRequester, simpanFocusRequester, cetakFocusRequester,
                pendingFocusRequester, hargaFocusRequester, discFocusRequester, historyFocusRequester,
                isDesktop, showPpobPanel, kodeFocusRequester, qtyFocusRequester, satuanFocusRequester,
                cardFocusRequester, bankFocusRequester, noKartuFocusRequester, isWideScreen,
                serviceTFV, showScanner, showCustomerScanner, paddingValues)
        }
    )
}

// Isi sheet pilih customer
private fun penjualanCustomerSheet(viewModel: PenjualanViewModel): @Composable ColumnScope.() -> Unit = {
    val onBack = remember(viewModel) { viewModel::dismissCustomerSheet }
    CustomerScreen(
        onBack               = onBack,
        false
    )
}

/**
 * Totals above 200000.0 show "Lanjut Verifikasi", otherwise "Ya, Batalkan". For example, 250000
 * asks for verification, while exactly 200000 does not.
 */
private fun penjualanVoidConfirmText(preview: VoidPreviewData): @Composable RowScope.() -> Unit = {
    val isVerificationRequired = preview.total > 200000.0
    Text(if (isVerificationRequired) "Lanjut Verifikasi" else "Ya, Batalkan")
}

/**
 * The click always goes to confirmVoid; only the label text depends on the total.
 */
private fun penjualanVoidConfirmButton(preview: VoidPreviewData, viewModel: PenjualanViewModel): @Composable () -> Unit = {
    TextButton(
        onClick = remember(viewModel) { { viewModel.confirmVoid() } },
        content = penjualanVoidConfirmText(preview)
    )
}

/**
 * The method reference is remembered per view model, so recompositions reuse the same click
 * handler.
 */
private fun penjualanVoidDismissButton(viewModel: PenjualanViewModel): @Composable () -> Unit = {
    TextButton(onClick = remember(viewModel) { viewModel::dismissVoidDialog }) {
        Text("Batal")
    }
}

// Judul dialog alasan pembatalan, berbeda untuk VOID dan draft
private fun penjualanVoidReasonTitle(preview: VoidPreviewData): @Composable () -> Unit = {
    Text(
        "Alasan " + (if (preview.voidType == "VOID") "Pembatalan" else "Pembatalan Draft"),
        fontWeight = FontWeight.Bold
    )
}

/**
 * Binds the history list to the view model for the sheet and the wide-screen inline view.
 */
@Composable
private fun ColumnScope.penjualanHistoryMobileSheetContent(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    historyFocusRequester: FocusRequester,
    onDismiss: () -> Unit
) {
    // A click loads the entry as a draft and dismisses from the load's completion callback, so the
    // sheet stays open until loading finishes. A long click loads the entry for editing in mobile
    // mode.
    PenjualanHistoryList(
        historyList = state.historyList,
        onItemClick = { id ->
            viewModel.loadDraftTransaction(id) { onDismiss() }
        },
        onDismiss = {
            onDismiss()
        },
        modifier = Modifier.fillMaxSize()
            .focusRequester(historyFocusRequester)
            .focusable(),
        onItemLongClick = { idx ->
            viewModel.loadDraftTransactionEdit(idx, isMobile = true) { _ -> onDismiss() }
        },
        onUnsettleAll = { viewModel.unsettleAllCards(it) },
        onResyncPending = { viewModel.resyncPending(it) },
        isServerSource = state.historySourceIsServer,
        onDateFilterChange = { viewModel.setHistoryDateFilter(it) },
        activeDateFilter = state.historyDateFilter,
        dateOptions = state.historyDateOptions,
        onLoadMore = { viewModel.loadMoreServerHistory(it) },
        startRange = state.historyStartDate,
        endRange = state.historyEndDate,
        onStartRangeChange = { viewModel.setHistoryStartRange(it) },
        onEndRangeChange = { viewModel.setHistoryEndRange(it) },
        searchQuery = state.historySearchQuery,
        onSearch = { viewModel.searchServerHistory(it) },
        searchCategory = state.historySearchCategory,
        onSearchCategoryChange = { viewModel.setHistorySearchCategory(it) },
        searchCategories = state.historySearchCategories,
        loadedDetails = state.historyDetails,
        onLoadDetails = { viewModel.loadHistoryTransactionDetails(it) },
        onDelete = { viewModel.deleteHistory(it) },
        onUndelete = { viewModel.restoreHistory(it) }
    )
}

// Varian label is nilai1, followed by " / nilai2" when nilai2 is present
private fun penjualanHistoryMobileSheetSaveVarian(vm: PenjualanViewModel, v: BarangVarianEntity) {
    // For example, nilai1 "Merah" with nilai2 "XL" gives "Merah / XL". A missing nilai1 becomes
    // empty, so a variant with only nilai2 "XL" gives " / XL".
    val varianNama = buildString {
        append(v.nilai1 ?: "")
        if (v.nilai2 != null) append(" / ${v.nilai2}")
    }
    // The variant is stored before saveEditItem so the save applies the new choice to the line
    // being edited.
    vm.onEditVarianChange(v.id, varianNama)
    vm.saveEditItem()
}

/**
 * Takes the scope as a parameter so callers holding a ColumnScope as this can reach the private
 * extension.
 */
@Composable
fun historyMobileSheetBody(state: PenjualanState, viewModel: PenjualanViewModel, historyFocusRequester: FocusRequester, onDismiss: () -> Unit, scope: ColumnScope) =
    with(scope) { penjualanHistoryMobileSheetContent(state, viewModel, historyFocusRequester, onDismiss) }

/**
 * Public entry used by both edit-variant sheets so they share one label format and save path.
 */
fun onEditVarianItemSelected(vm: PenjualanViewModel, v: BarangVarianEntity) = penjualanHistoryMobileSheetSaveVarian(vm, v)

// Top bar of the Scaffold form: title with the nota number, close/cancel, and the actions for the width.
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
private fun penjualanTopBar(
    state: PenjualanState, viewModel: PenjualanViewModel, discAkhirFocusRequester: FocusRequester, cashFocusRequester: FocusRequester,
    noHpFocusRequester: FocusRequester, navigator: Navigator, showPpobPanel: Boolean, isWideScreen: State<Boolean>,
    showPpobSheet: MutableState<Boolean>
) {
    // Navigation icon closes history or asks to cancel; the actions differ by width through
    // penjualanTopAppBarActions.
    androidx.compose.material3.TopAppBar(
        title = { penjualanTitle(state) },
        navigationIcon = { penjualanActionButton(state, viewModel) },
        actions = { penjualanTopAppBarActions(state, viewModel, showPpobPanel, isWideScreen, showPpobSheet, discAkhirFocusRequester, cashFocusRequester, noHpFocusRequester, navigator) }
    )
}

// The payment sheet's body, its focus requesters handed on by name.
@Composable
fun ColumnScope.PaymentSheetContent(
    state: PenjualanState, viewModel: PenjualanViewModel, isDesktop: Boolean, discAkhirFr: FocusRequester, bankFr: FocusRequester,
    noKartuFr: FocusRequester, cardFr: FocusRequester, cashFr: FocusRequester, simpanFr: FocusRequester, printFr: FocusRequester,
    pendingFr: FocusRequester
) = penjualanContent(
    state, viewModel, isDesktop, discAkhirFocusRequester = discAkhirFr, bankFocusRequester = bankFr, cardFocusRequester = cardFr,
    cashFocusRequester = cashFr, simpanFocusRequester = simpanFr, cetakFocusRequester = printFr, noKartuFocusRequester = noKartuFr,
    pendingFocusRequester = pendingFr
)
