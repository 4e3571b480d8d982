/*
 * Builds the point-of-sale sales screen. A left panel holds item and customer entry and the cart,
 * or the history in its place. A right panel holds totals, the payment mode and the save, print,
 * pending and pay buttons. Many sheets and dialogs are layered over both panels. Everything shown
 * is read from viewModel.state, and user actions are forwarded to PenjualanViewModel; the screen
 * itself keeps only flags for which local sheets and scanners are open. LaunchedEffect blocks
 * react to state changes: they move keyboard focus and then consume the request, show and consume
 * toasts, copy the total into the cash input, and run the close sequence. That sequence goes
 * through the cancel confirmation, void reason and supervisor PIN dialogs before calling
 * onCloseCompleted.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Payment
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.foundation.layout.Box
import snr.keikopos.util.BackDispatcher
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.LocalNavigator
import kotlinx.coroutines.delay
import snr.keikopos.LocalSessionManager
import snr.keikopos.getPlatform
import snr.keikopos.data.SessionManager
import snr.keikopos.feature.shared.AuthorizationDialog
import snr.keikopos.feature.shared.VarianListSheet
import snr.keikopos.feature.tools.SettingScreen
import snr.keikopos.feature.tools.scanner.ScannerDialog
import snr.keikopos.feature.transaksi.kas_keluar.KasKeluarFullScreenBinding
import snr.keikopos.feature.transaksi.kas_keluar.KasMasukFullScreenBinding
import snr.keikopos.feature.transaksi.penjualan.ui.ChangeModal
import snr.keikopos.feature.transaksi.penjualan.ui.EditItemModal
import snr.keikopos.feature.transaksi.penjualan.ui.FindBarangModal
import snr.keikopos.feature.transaksi.penjualan.ui.FindCustomerModal
import snr.keikopos.feature.transaksi.penjualan.ui.FindMopulPriceModal
import snr.keikopos.feature.transaksi.penjualan.ui.MopulPostpaidDetailModal
import snr.keikopos.feature.transaksi.penjualan.ui.MopulPostpaidListModal
import snr.keikopos.feature.transaksi.penjualan.ui.MopulPrepaidListModal
import snr.keikopos.feature.transaksi.penjualan.ui.PendingListModal
import snr.keikopos.feature.transaksi.penjualan.ui.PendingSaveConfirmModal
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonDialog
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.CommonManagedModalBottomSheet
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatInputNumber
import snr.keikopos.util.BackHandler
import androidx.compose.runtime.State
import cafe.adriel.voyager.navigator.Navigator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.models.VoidPreviewData
import snr.keikopos.db.entities.BarangVarianEntity

/**
 * onCartChanged reports whether the cart holds any item. requestClose is a flag the host sets to
 * true to ask the screen to close. The screen sets it back to false either when the user backs out
 * of the cancel and void dialogs, or when the cart is empty and onCloseCompleted is invoked.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun PenjualanScreen(
    onBack: () -> Unit,
    viewModel: PenjualanViewModel = rememberPenjualanViewModel(),
    onCartChanged: (Boolean) -> Unit = {},
    requestClose: MutableState<Boolean>? = null,
    onCloseCompleted: (() -> Unit)? = null
) {
    // Every field below is read from this state object; cart, totals and payment inputs are never
    // copied into local variables, so the view model stays the only owner of transaction data.
    val state = viewModel.state
    // Keyed on the item count, so the host hears only about count changes. Going from 0 to 1 item
    // reports true and from 1 to 0 reports false. Changing the qty of an existing line does not
    // re-run it.
    LaunchedEffect(state.cartItems.size) { onCartChanged(state.cartItems.isNotEmpty()) }

    val isWideScreen by AppState.isWideScreenState()
    // Computed once for the screen's lifetime because remember has no keys. A platform name
    // containing "desktop" or "java" in any case counts as desktop, which changes the panel
    // weights and drops horizontal padding.
    val isDesktop = remember {
        val p = getPlatform().name.lowercase()
        p.contains("desktop") || p.contains("java")
    }
    // Kept across recompositions so a snackbar in progress is not lost; the toast effect shows
    // messages on it and the host at the bottom of the background draws it.
    val snackbarHostState = remember { SnackbarHostState() }

    // Intercept back/escape
    BackHandler(true) {
        // With items in the cart, back never leaves directly: it opens the cancel confirmation
        // with true, the same value the header back button passes, while the external close
        // request passes false.
        if (state.cartItems.isNotEmpty()) {
            viewModel.confirmCancel(true)
        } else {
            onBack()
        }
    }

    // Focus requesters
    val kodeFr           = remember { FocusRequester() }
    // Each requester here and kodeFr above stands for one focusable field or button. The focus
    // engine effect maps a FocusTarget to one of them, and requestFocus only works once the
    // requester is attached by .focusRequester to a composed node.
    val qtyFr            = remember { FocusRequester() }
    val hargaFr          = remember { FocusRequester() }
    val discFr           = remember { FocusRequester() }
    val satuanFr         = remember { FocusRequester() }
    val cashFr           = remember { FocusRequester() }
    val customerFr       = remember { FocusRequester() }
    val discAkhirFr      = remember { FocusRequester() }
    val noHpFr           = remember { FocusRequester() }
    val cardFr           = remember { FocusRequester() }
    val bankFr           = remember { FocusRequester() }
    val noKartuFr        = remember { FocusRequester() }
    val simpanFr         = remember { FocusRequester() }
    val printFr          = remember { FocusRequester() }
    val pendingFr        = remember { FocusRequester() }
    // Attached to the OK button of the change dialog; the effect on showChangeModal focuses it.
    val dialogFr         = remember { FocusRequester() }
    // Shared by the header history button, the cart pane and the history list. Whichever of them
    // is composed at the moment receives focus for the History target.
    val histFr           = remember { FocusRequester() }

    // Each sheet has its own state so that one sheet's expansion doesn't move another.
    // skipPartiallyExpanded opens them straight to full height. The third state belongs to the
    // add-customer sheet.
    val ppobSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val paymentSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    var showPpobSheet by remember { mutableStateOf(false) }
    var showPaymentSheet by remember { mutableStateOf(false) }
    var showScanner by remember { mutableStateOf(false) }
    var showCustomerScanner by remember { mutableStateOf(false) }
    // Local TextFieldValue so the cursor and selection survive while the user types in the PPOB
    // service field; the view model only stores the plain text.
    var mopulSelectedService by remember { mutableStateOf(TextFieldValue(state.selectedService)) }
    LaunchedEffect(state.selectedService) {
        // Comparing text first keeps the field's own selection when the change came from typing
        // here. For example, typing "PLN" makes the view model store "PLN", the texts match, and
        // nothing is reset. A different value set by the view model replaces the field with the
        // cursor at its end.
        if (mopulSelectedService.text != state.selectedService) {
            mopulSelectedService = TextFieldValue(state.selectedService, selection = TextRange(state.selectedService.length))
        }
    }

    // Focus awal ke FKode (hanya bila ada keyboard fisik)
    LaunchedEffect(Unit) { if (AppState.isHardwareKeyboardAvailable) viewModel.updateFocusTarget(PenjualanState.FocusTarget.Kode) }

    // Tutup sheet pembayaran lalu fokus ke dialog kembalian
    LaunchedEffect(state.showChangeModal) {
        // The payment sheet is hidden before the change dialog takes over. The 100 ms delay lets
        // the dialog compose so dialogFr is attached; requestFocus on an unattached requester
        // would throw.
        if (state.showChangeModal) {
            showPaymentSheet = false
            delay(100)
            dialogFr.requestFocus()
        }
    }

    // Global focus engine: moves focus to the requested target (History waits briefly)
    LaunchedEffect(state.focusRequesterTarget) {
        // Focus moves only with a hardware keyboard. Targets without a mapped requester fall to
        // the empty else branch.
        // A target whose field is not shown (e.g. a closed sheet) is skipped instead of throwing.
        if (AppState.isHardwareKeyboardAvailable) try {
            // Each branch only asks for focus. Whether the field is really visible decides
            // success, and the catch below absorbs the failure.
            when(state.focusRequesterTarget) {
                PenjualanState.FocusTarget.Kode           -> kodeFr.requestFocus()
                PenjualanState.FocusTarget.Qty            -> qtyFr.requestFocus()
                PenjualanState.FocusTarget.Harga          -> hargaFr.requestFocus()
                PenjualanState.FocusTarget.Disc           -> discFr.requestFocus()
                PenjualanState.FocusTarget.Satuan         -> satuanFr.requestFocus()
                PenjualanState.FocusTarget.Cash           -> cashFr.requestFocus()
                PenjualanState.FocusTarget.Card           -> cardFr.requestFocus()
                PenjualanState.FocusTarget.Bank           -> bankFr.requestFocus()
                PenjualanState.FocusTarget.NoKartu        -> noKartuFr.requestFocus()
                PenjualanState.FocusTarget.Customer       -> customerFr.requestFocus()
                PenjualanState.FocusTarget.DiscAkhir      -> discAkhirFr.requestFocus()
                PenjualanState.FocusTarget.NoHp           -> noHpFr.requestFocus()
                PenjualanState.FocusTarget.Simpan         -> simpanFr.requestFocus()
                PenjualanState.FocusTarget.Cetak          -> printFr.requestFocus()
                PenjualanState.FocusTarget.Pending        -> pendingFr.requestFocus()
                PenjualanState.FocusTarget.History        -> {
                    delay(100)
                    histFr.requestFocus()
                }
                else -> {}
            }
        } catch (_: IllegalStateException) {}
        // Consuming runs after every real target, even when there is no hardware keyboard or
        // requestFocus threw. Clearing the request lets the same target be asked for again later
        // and fire this effect anew. The None check skips the call for the idle value.
        if (state.focusRequesterTarget != PenjualanState.FocusTarget.None) {
            viewModel.consumeFocus()
        }
    }

    // Toast Snackbar
    LaunchedEffect(state.toastMessage) {
        // showSnackbar suspends until the snackbar goes away, so consumeToast runs only
        // afterwards. If a new message arrives first, the key change cancels this run and the new
        // run shows and consumes the new message.
        state.toastMessage?.let { msg ->
            snackbarHostState.showSnackbar(msg)
            viewModel.consumeToast()
        }
    }

    // Auto-sync Total Bayar for Cash
    LaunchedEffect(state.totalBayar) {
        // Only for cash payment, every change of the total rewrites the cash input to the
        // formatted total, so the default tendered amount equals the amount due. Card payment
        // leaves the cash input alone.
        if (!state.isCardPayment) {
            viewModel.onCashInputChange(formatInputNumber(state.totalBayar))
        }
    }

    // May be null; every push below uses a safe call, so navigation simply does nothing without a
    // navigator.
    val navigator = LocalNavigator.current

    // === PPOB key check ===
    val sessionManager = LocalSessionManager.current
    // PPOB features are enabled only when a stored IAK key is non-blank. A null, empty or
    // whitespace-only key hides the PPOB entry points in the header and the context bar.
    val iakKey = SessionManager.getInstance().getIakApiKey()
    val isPpobEnabled = !iakKey.isNullOrBlank()

    // === PPOB Modal ===
    if (showPpobSheet) {
        // Composed only while the local flag is true, and its onDismiss clears that flag, so
        // closing the sheet removes it from composition.
        CommonManagedModalBottomSheet(
            visible = true,
            onDismiss = { showPpobSheet = false },
            sheetState = ppobSheetState
        ) {
            // The sheet gets the screen's TextFieldValue and its setter, so the service text and
            // cursor persist after the sheet is closed and reopened.
            PpobSheetContent(
                state,
                viewModel,
                noHpFr,
                mopulSelectedService,
                { mopulSelectedService = it }
            )
        }
    }

    // === CHECKOUT MODAL (Full Card) ===
    if (showPaymentSheet) {
        // Opened by the narrow-screen Bayar button and by PaymentModeCard's onOpenPayment, and
        // closed by its own dismiss or by the change-dialog effect after a payment.
        CommonManagedModalBottomSheet(
            visible = true,
            onDismiss = { showPaymentSheet = false },
            sheetState = paymentSheetState
        ) {
            PaymentSheetContent(
                state,
                viewModel,
                isDesktop,
                discAkhirFr,
                bankFr,
                noKartuFr,
                cardFr,
                cashFr,
                simpanFr,
                printFr,
                pendingFr
            )
        }
    }

    // === HISTORY SHEET (mobile) ===
    if (!isWideScreen && state.showHistory) {
        // On narrow screens history is a modal sheet here. On wide screens it is drawn inline in
        // place of the cart further down, so only one of the two exists at a time.
        PenjualanHistoryMobileSheet(state, viewModel, { viewModel.toggleHistory() }, histFr)
    }

    CommonGradientBackground(Modifier.fillMaxSize()) {
        // Layout distribution: cart vs. right panel width
        val cartSectionWeight = if (isDesktop) 0.45f else 0.65f
        val rightSectionWeight = if (isDesktop) 0.55f else 0.35f

        // onPreviewKeyEvent sees keys before the focused child does. Global shortcuts are tried
        // first. Otherwise an Escape key-down is handed to BackDispatcher and counts as consumed
        // only if dispatch returns true. Key-up events and other keys pass on to the focused
        // field.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .onPreviewKeyEvent { e -> e.handleGlobalShortcutKeyDown(viewModel) || (e.type == KeyEventType.KeyDown && e.key == Key.Escape && BackDispatcher.dispatch()) }
                .padding(horizontal = if (isDesktop) 0.dp else 12.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // COMPACT INTEGRATED HEADER
            PenjualanWeb.PosHeader(
                onBack = {
                    if (state.cartItems.isNotEmpty()) viewModel.confirmCancel(true)
                    else onBack()
                },
                notaName = state.namaPos,
                customer = state.selectedCustomer?.nama ?: "Umum",
                isPosEnabled = state.isPosEnabled,
                lokasiList = state.availableLokasi,
                selectedLokasi = state.selectedLokasi,
                onLokasiChange = { viewModel.onLokasiChange(it) },
                onPosToggle = { viewModel.onPosToggle(it) },
                onOpenMasterBarang = { navigator?.push(snr.keikopos.feature.master.BarangFullScreenBinding()) },
                isPpobEnabled = isPpobEnabled,
                onNavigateFinance = { type ->
                    when(type) {
                        "kas_keluar" -> navigator?.push(KasKeluarFullScreenBinding())
                        "kas_masuk"  -> navigator?.push(KasMasukFullScreenBinding())
                    }
                },
                onHistoryToggle = { viewModel.toggleHistory() },
                historyFocusRequester = histFr
            )

            // weight(1f) gives the two panels all height left under the header; mobile adds its
            // own 12 dp horizontal padding here.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .then(if (!isDesktop) Modifier.padding(horizontal = 12.dp) else Modifier),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // LEFT PANEL: Cart + Context Bar
                Column(
                    modifier = Modifier
                        .weight(cartSectionWeight)
                        .fillMaxHeight(),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Item code / barcode and customer input, with the scanners
                    PenjualanPortraitContent(
                        state, viewModel, kodeFr, qtyFr, hargaFr, discFr, satuanFr, customerFr, cashFr,
                        onScanClick = { showScanner = true }, onCustomerScanClick = { showCustomerScanner = true }
                    )
                    // POPULER mode buttons (Desktop/Landscape/Tablet)
                    PenjualanWeb.ContextBar(
                        isPpobEnabled = isPpobEnabled,
                        searchCategory = state.historySearchCategory,
                        onSearchCategoryChange = { viewModel.onHistorySearchCategoryChange(it); viewModel.onHistorySearchQueryChange("") },
                        customKategori = state.customKategori,
                        onCustomKategoriChange = viewModel::onCustomKategoriChange,
                        selectedPopulerIds = state.selectedPopulerIds,
                        onSetSelectedPopulerIds = viewModel::setSelectedPopulerIds,
                        onToast = { msg -> viewModel.showToast(msg) },
                        onOpenPpob = { showPpobSheet = true },
                        hideTabs = true
                    )

                    // On a wide screen the history takes the cart's place while it is open.
                    if (isWideScreen && state.showHistory) {
                        // Passes this column's ColumnScope so the history body can be laid out as
                        // if it were the cart pane; the cart pane and its callbacks are not
                        // composed while history is open.
                        historyMobileSheetBody(state, viewModel, histFr, { viewModel.toggleHistory() }, this)
                    } else
                    PenjualanWeb.CartTablePane(
                        cartItems = state.cartItems,
                        selectedCartIndex = state.selectedCartIndex,
                        isWideScreen = isWideScreen,
                        focusRequester = histFr,
                        totalBarangPopuler = AppState.cachedBarangList.size,
                        historyDateFilter = state.historyDateFilter,
                        historyDateOptions = state.historyDateOptions,
                        onHistoryDateFilterChange = viewModel::onHistoryDateFilterChange,
                        historyStartDate = state.historyStartDate,
                        historyEndDate = state.historyEndDate,
                        onHistoryStartDateChange = viewModel::onHistoryStartDateChange,
                        onHistoryEndDateChange = viewModel::onHistoryEndDateChange,
                        historySearchQuery = state.historySearchQuery,
                        onHistorySearchQueryChange = viewModel::onHistorySearchQueryChange,
                        searchCategory = state.historySearchCategory,
                        onSearchCategoryChange = viewModel::onHistorySearchCategoryChange,
                        customKategori = state.customKategori,
                        selectedPopulerIds = state.selectedPopulerIds,
                        onSelectedItemChange = viewModel::selectCartItem,
                        onEditItem = viewModel::openEditItem,
                        onIncrementQty = viewModel::incrementQty,
                        onDecrementQty = viewModel::decrementQty,
                        onDeleteItem = viewModel::removeFromCart,
                        onBarangSelected = viewModel::onBarangSelectedFromModal,
                        onCycleHargaClick = viewModel::cycleHarga,
                        onShowMapClick = { },
                        onAddCustomerClick = viewModel::openAddCustomer,
                        onNavigateKategori = viewModel::navigateHistoryCategory,
                        onOpenMopul = viewModel::openFindMopul,
                        onMopulStatusCheckClick = viewModel::openMopulStatusCheck,
                        onInquiryPostpaidClick = viewModel::openPostpaidList,
                        onPayPostpaidClick = viewModel::openPostpaidList,
                        onToast = { msg -> viewModel.showToast(msg) },
                        cashierId = SessionManager.getInstance().getCurrentUser()?.id,
                        storeId = SessionManager.getInstance().getStoreId(),
                        modifier = Modifier.weight(1f)
                    )
                }

                // RIGHT PANEL: Totals + Actions
                Column(
                    modifier = Modifier.weight(rightSectionWeight),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // weight(1f) makes this row take the space left in the right panel after the
                    // bottom buttons, which have fixed heights of 60 dp or 44 dp.
                    Row(
                        modifier = Modifier.weight(1f),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // COL 1: Totals + Keypad (wide screen) OR Totals only (narrow screen)
                        if (isWideScreen) {
                            // Wide screen: Totals (1st) then action buttons (2nd)
                            Column(
                                modifier = Modifier.weight(1f).fillMaxHeight(),
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // 1. Totals First
                                PenjualanWeb.TotalsPane(
                                    state = state, isTabletOrDesktop = true, viewModel = viewModel,
                                    modifier = Modifier.weight(0.5f).padding(vertical = 8.dp)
                                )

                                // 2. Action Buttons Second
                                Row(modifier = Modifier.weight(0.5f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    // Payment Mode Card (Left Col)
                                    PenjualanWeb.PaymentModeCard(
                                        paymentTab = state.paymentTab, onPaymentTabChange = viewModel::setPaymentTab,
                                        modifier = Modifier.weight(0.4f),
                                        saveFr = simpanFr, printFr = printFr, pendingFr = pendingFr
                                    )

                                    // Transaction Buttons (Right Col)
                                    Column(modifier = Modifier.weight(0.6f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                        // Simpan opens the pending-save confirmation rather than
                                        // saving at once. The red border appears when activeFocus
                                        // is Simpan, which gives keyboard users a visible marker.
                                        // onKeyEvent also lets shortcuts run when the button
                                        // itself holds focus.
                                        Button(
                                            onClick = { viewModel.openPendingSaveConfirm() }, modifier = Modifier.weight(1f).fillMaxWidth().border(BorderStroke(1.5.dp, if (state.activeFocus == PenjualanState.FocusTarget.Simpan) Color.Red else Color.Transparent), RoundedCornerShape(6.dp)).onKeyEvent { it.handleGlobalShortcutKeyDown(viewModel) }.focusRequester(simpanFr),
                                            shape = RoundedCornerShape(6.dp), colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
                                        ) { Text("Simpan [F2]", fontSize = 9.scaledSp, fontWeight = FontWeight.Bold, maxLines = 1, color = MaterialTheme.colorScheme.onPrimaryContainer) }
                                        Row(modifier = Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                            // Cetak calls printInvoice directly; it carries
                                            // printFr so the Cetak focus target lands here.
                                            Button(
                                                onClick = { viewModel.printInvoice() }, modifier = Modifier.weight(1f).fillMaxHeight().border(BorderStroke(1.5.dp, if (state.activeFocus == PenjualanState.FocusTarget.Cetak) Color.Red else Color.Transparent), RoundedCornerShape(6.dp)).onKeyEvent { it.handleGlobalShortcutKeyDown(viewModel) }.focusRequester(printFr),
                                                shape = RoundedCornerShape(6.dp), colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary), contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
                                            ) { Icon(Icons.Default.Print, null, modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onPrimary); Spacer(Modifier.width(4.dp)); Text("Cetak [F6]", fontSize = 9.scaledSp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onPrimary, textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis, lineHeight = 14.scaledSp) }
                                            // Pending calls savePendingTransaction directly with
                                            // no confirmation, unlike Simpan.
                                            Button(
                                                onClick = { viewModel.savePendingTransaction() }, modifier = Modifier.weight(1f).fillMaxHeight().border(BorderStroke(1.5.dp, if (state.activeFocus == PenjualanState.FocusTarget.Pending) Color.Red else Color.Transparent), RoundedCornerShape(6.dp)).onKeyEvent { it.handleGlobalShortcutKeyDown(viewModel) }.focusRequester(pendingFr),
                                                shape = RoundedCornerShape(6.dp), colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.secondary), contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
                                            ) { Text("Pending [F9]", fontSize = 9.scaledSp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSecondary, textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                                        }
                                    }
                                }
                            }
                            // 3. Keypad Right
                            Column(modifier = Modifier.weight(0.85f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Keypad input goes through onCashInputNumpadChange, separate from
                                // onCashInputChange used by the total auto-sync. onFieldFocused
                                // reports focus back to the view model, so activeFocus and the red
                                // borders follow the keypad's fields.
                                PenjualanWeb.PaymentPaneDesktop(
                                    paymentMethod = state.paymentMethod,
                                    cashInput     = state.cashInput,
                                    paymentBank   = state.paymentBank,
                                    noKartu       = state.noKartu,
                                    onMethodChange = viewModel::setPaymentMethod,
                                    onCashChange   = { viewModel.onCashInputNumpadChange(it) },
                                    onBankChange   = viewModel::onPaymentBankChange,
                                    onNoKartuChange = viewModel::onNoKartuChange,
                                    cashFr = cashFr, bankFr = bankFr, noKartuFr = noKartuFr, cardFr = cardFr,
                                    modifier = Modifier.weight(1f),
                                    activeField = state.activeFocus,
                                    onFieldFocused = { target -> viewModel.updateFocusTarget(target) }
                                )
                            }
                        } else {
                            // Narrow screen: Totals take 2/3 of the row
                            PenjualanWeb.TotalsPane(
                                state = state, isTabletOrDesktop = isWideScreen, viewModel = viewModel,
                                modifier = Modifier.weight(2f)
                            )
                        }

                        if (!isWideScreen) {
                            // Narrow screen: payment mode card
                            Column(modifier = Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Narrow screens have no inline keypad. This card gets
                                // onOpenPayment, which opens the local payment sheet, and commonFr
                                // is null.
                                PenjualanWeb.PaymentModeCard(
                                    paymentTab = state.paymentTab, onPaymentTabChange = viewModel::setPaymentTab,
                                    commonFr = null, saveFr = simpanFr, printFr = printFr, pendingFr = pendingFr,
                                    modifier = Modifier.fillMaxWidth().weight(0.6f),
                                    onOpenPayment = { showPaymentSheet = true }
                                )
                            }
                        }
                    }

                    // BOTTOM SECTION: Full Width (Horizontal Buttons)
                    if (isWideScreen) {
                        // Wide screens open payment through viewModel.openPaymentModal, while the
                        // narrow Bayar button below sets the local showPaymentSheet flag instead.
                        Button(
                            onClick  = viewModel::openPaymentModal,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(60.dp)
                                .onKeyEvent { it.handleGlobalShortcutKeyDown(viewModel) },
                            shape    = RoundedCornerShape(6.dp),
                            colors   = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
                            contentPadding = PaddingValues(horizontal = 12.dp)
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(Icons.Default.Payment, null, modifier = Modifier.size(24.dp), tint = MaterialTheme.colorScheme.onPrimary)
                                Spacer(Modifier.width(12.dp))
                                Text("OPEN PAYMENT MODAL [F5]", fontSize = 16.scaledSp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onPrimary)
                            }
                        }
                    } else {
                        Row(
                            modifier = Modifier.fillMaxWidth().height(44.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Batal calls resetTransaction directly, without the cancel
                            // confirmation that back and Escape go through.
                            Button(
                                onClick = { viewModel.resetTransaction() },
                                modifier = Modifier.weight(1f).fillMaxHeight(),
                                shape = RoundedCornerShape(6.dp),
                                colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.tertiaryContainer),
                                border = BorderStroke(1.dp, MaterialTheme.colorScheme.tertiaryContainer),
                                contentPadding = PaddingValues(horizontal = 2.dp, vertical = 4.dp)
                            ) {
                                Text("Batal", fontSize = 11.scaledSp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, lineHeight = 13.scaledSp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                            Button(
                                onClick = { viewModel.savePendingTransaction() },
                                modifier = Modifier.weight(1f).fillMaxHeight(),
                                shape = RoundedCornerShape(6.dp),
                                colors = ButtonDefaults.outlinedButtonColors(containerColor = MaterialTheme.colorScheme.secondaryContainer, contentColor = MaterialTheme.colorScheme.onSecondaryContainer),
                                border = BorderStroke(1.dp, MaterialTheme.colorScheme.secondaryContainer),
                                contentPadding = PaddingValues(horizontal = 2.dp, vertical = 4.dp)
                            ) {
                                Text("Pending\n[F9]", fontSize = 11.scaledSp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, lineHeight = 13.scaledSp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                            Button(
                                onClick = { showPaymentSheet = true },
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxHeight()
                                    .onKeyEvent { it.handleGlobalShortcutKeyDown(viewModel) },
                                shape = RoundedCornerShape(6.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
                                contentPadding = PaddingValues(horizontal = 2.dp, vertical = 4.dp)
                            ) {
                                Text("Bayar [F5]", fontSize = 11.scaledSp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, lineHeight = 13.scaledSp, maxLines = 1, overflow = TextOverflow.Ellipsis, color = MaterialTheme.colorScheme.onPrimary)
                            }
                        }
                    }
                }
            }
        } // Column
        // The snackbar is aligned inside the gradient background so it floats over the panels at
        // the bottom centre.
        Box(Modifier.align(Alignment.BottomCenter)) { penjualanSnackbarHost(snackbarHostState, state) }
    }

    // Back after "Catat Void" leaves the screen.
    LaunchedEffect(state.leaveAfterVoid) {
        // The flag is consumed before onBack so the same request is not handled twice.
        if (state.leaveAfterVoid) { viewModel.consumeLeaveAfterVoid(); onBack() }
    }

    // The user backed out of the close confirmation or the void: the close request is dropped.
    LaunchedEffect(state.isConfirmCancelVisible, state.showVoidReasonDialog, state.showSupervisorPinDialog) {
        // Example: the host sets requestClose with 2 items in the cart. The cancel dialog shows
        // and the user picks Kembali. All three dialogs are closed and the cart still has 2 items,
        // so the request is set back to false and the host stops waiting.
        if (requestClose?.value == true && state.cartItems.isNotEmpty() && !state.isConfirmCancelVisible
            && !state.showVoidReasonDialog && !state.showSupervisorPinDialog) requestClose.value = false
    }

    // The variant choice of the line being edited.
    if (state.showEditVarian && (isWideScreen || !state.showHistory)) {
        // On narrow screens with history open, PenjualanHistoryMobileSheet shows this same sheet.
        // The condition keeps two copies from opening at once. Dismissing sends empty id and name
        // to the view model.
        VarianListSheet(
            visible = true,
            onDismiss = { viewModel.onEditVarianChange("", "") },
            options = state.editVarianList,
            onSelect = { onEditVarianItemSelected(viewModel, it) },
            barangNama = state.cartItems.getOrNull(state.editItemIndex)?.namaBarang ?: ""
        )
    }

    // === CHANGE MODAL ===
    if (state.showChangeModal) {
        // Shown after payment with the change amount. Its dismiss goes to closeChangeModal, which
        // ends the flag that also hid the payment sheet.
        ChangeModal(
            visible = true,
            onDismiss = viewModel::closeChangeModal,
            changeAmount = state.lastChange,
            focusRequester = dialogFr // OK button gets focus
        )
    }

    // === PENDING SAVE CONFIRM ===
    PendingSaveConfirmModal(
        visible = state.isPendingSaveVisible,
        onConfirm = viewModel::confirmPendingSave,
        onDismiss = viewModel::closePendingSave,
        isSaving = state.isSaving
    )

    // === FIND BARANG MODAL (TambahBarang) ===
    FindBarangModal(
        visible = state.isFindBarangVisible,
        selectedLokasi = state.selectedLokasi,
        onDismiss = viewModel::closeFindBarang,
        onSelect = viewModel::onBarangSelectedFromModal
    )

    // === FIND CUSTOMER MODAL (ModalLainnya) ===
    FindCustomerModal(
        visible = state.isFindCustomerVisible,
        onDismiss = viewModel::closeFindCustomer,
        onSelect = viewModel::addSelectedCustomer
    )

    // Add-customer form in a sheet of half the height; on wide screens CommonResponsiveSheet is
    // told so explicitly.
    if (state.isAddCustomerVisible) {
        CommonResponsiveSheet(
            visible = true,
            onDismiss = viewModel::closeAddCustomer,
            sheetState = sheetState,
            isWideScreenOverride = isWideScreen,
            heightFactor = 0.5f
        ) {
            AddCustomerForm(viewModel)
        }
    }

    // === FIND MOPUL PRICE MODAL (ModalLainnya) ===
    FindMopulPriceModal(
        visible = state.isFindMopulVisible,
        onDismiss = viewModel::closeFindMopul,
        onSelect = viewModel::onMopulSelectedFromModal
    )

    // === MOPUL PREPAID LIST MODAL ===
    MopulPrepaidListModal(
        visible = state.isPrepaidListVisible,
        options = state.prepaidList,
        onSelect = viewModel::selectPrepaidItem,
        onDismiss = viewModel::closePrepaidList,
        isLoading = state.isFetchingPrepaidList
    )

    // === MOPUL POSTPAID LIST MODAL ===
    MopulPostpaidListModal(
        visible = state.isPostpaidListVisible,
        options = state.postpaidList,
        onSelect = viewModel::onPostpaidSelected,
        onDismiss = viewModel::closePostpaidList,
        isLoading = state.isFetchingPostpaidList
    )

    // === MOPUL POSTPAID DETAIL MODAL ===
    MopulPostpaidDetailModal(
        visible = state.isPostpaidDetailVisible,
        item = state.selectedPostpaidItem,
        onCheck = viewModel::checkPostpaidStatus,
        onPay = viewModel::payPostpaid,
        onDismiss = viewModel::closePostpaidDetail,
        isLoading = state.isMopulProcessing,
        message = state.mopulResponseText
    )

    // === PENDING LIST MODAL ===
    PendingListModal(
        visible = state.isPendingVisible,
        options = state.pendingList,
        onSelect = viewModel::applyPending,
        onDismiss = viewModel::closePendingList,
        historySourceIsServer = state.historySourceIsServer,
        historyDateFilter = state.historyDateFilter,
        historyDateOptions = state.historyDateOptions,
        onHistoryDateFilterChange = viewModel::onHistoryDateFilterChange,
        historyStartDate = state.historyStartDate,
        historyEndDate = state.historyEndDate,
        onHistoryStartDateChange = viewModel::onHistoryStartDateChange,
        onHistoryEndDateChange = viewModel::onHistoryEndDateChange,
        historySearchQuery = state.historySearchQuery,
        onHistorySearchQueryChange = viewModel::onHistorySearchQueryChange,
        searchCategory = state.historySearchCategory,
        onSearchCategoryChange = viewModel::onHistorySearchCategoryChange,
        customKategori = state.historySearchCategories
    )

    // === CONFIRM CANCEL DIALOG ===
    if (state.isConfirmCancelVisible) {
        // A pending kas navigation skips the visible confirmation. The effect closes it at once,
        // then goes straight to the void reason when items remain, or pushes the requested kas
        // screen when the cart is already empty. LaunchedEffect(Unit) runs once each time this
        // branch enters composition.
        if (state.pendingKasNavigation != null) {
            // Run as an effect after the composition, so a recomposition can't repeat it.
            LaunchedEffect(Unit) {
                viewModel.closeConfirmCancel()
                // The navigation itself is left pending here; the effect keyed on
                // showVoidReasonDialog performs it once the void has emptied the cart.
                if (state.cartItems.isNotEmpty()) {
                    viewModel.showVoidReason()
                } else {
                    // consumePendingKasNavigation returns the stored route, and any value other
                    // than the two kas routes navigates nowhere.
                    when (viewModel.consumePendingKasNavigation()) {
                        "kas_keluar" -> navigator?.push(KasKeluarFullScreenBinding())
                        "kas_masuk"  -> navigator?.push(KasMasukFullScreenBinding())
                    }
                }
            }
        } else if (state.cartItems.isEmpty()) {
            // Cart kosong — reset silent, tanpa void log
            CommonDialog(
                title = "Konfirmasi Batal",
                message = "Batalkan Transaksi ini?",
                onConfirm = { 
                    viewModel.resetTransaction(); viewModel.closeConfirmCancel() 
                    if (state.confirmCancelShouldClose) onBack()
                },
                onNeutral = { viewModel.closeConfirmCancel() },
                onDismiss = { viewModel.closeConfirmCancel() },
                confirmText = "Ya Batalkan",
                neutralText = "Tidak",
                dismissText = "Tutup"
            )
        } else {
            // Cart berisi — konfirmasi void transaction, log void akan dicatat
            val cartSummary = state.cartItems.size
            // A null line subtotal counts as 0. For example, lines of 10000, 5000 and null give
            // 15000.
            val totalVoid   = state.cartItems.sumOf { it.subTotal ?: 0.0 }
            // Confirm closes this dialog and opens the void reason dialog. Kembali and Tutup only
            // close it and keep the cart.
            CommonDialog(
                title = "Batalkan Transaksi?",
                message = "Cart berisi $cartSummary item (${formatCurrency(totalVoid)}). Transaksi ini akan tercatat sebagai void log.",
                onConfirm = { viewModel.closeConfirmCancel(); viewModel.showVoidReason() },
                onNeutral = { viewModel.closeConfirmCancel() },
                onDismiss = { viewModel.closeConfirmCancel() },
                confirmText = "Ya, Catat Void",
                neutralText = "Kembali",
                dismissText = "Tutup"
            )
        }
    }

    // === PARTIAL PAYMENT (KURANG BAYAR) DIALOG ===
    if (state.showUnderpaidConfirmation) {
        // Ya goes to handleUnderpaidYes, Lanjut Simpan to handleUnderpaidNo, and dismissing or
        // Batal to handleUnderpaidCancel.
        CommonDialog(
            title = "Kurang Bayar",
            message = "Jumlah Bayar kurang dari Total. Bayar sisanya dengan kartu?",
            onConfirm = viewModel::handleUnderpaidYes,
            onNeutral = viewModel::handleUnderpaidNo,
            onDismiss = viewModel::handleUnderpaidCancel,
            confirmText = "Ya",
            neutralText = "Lanjut Simpan",
            dismissText = "Batal"
        )
    }

    // === UPGRADE DIALOG (when plan limit reached) ===
    if (state.showUpgradeDialog) {
        // Used when the view model gives no message of its own.
        val upgradeMsg = state.upgradeMessage ?: "Batas paket tercapai untuk paket Anda."
        CommonDialog(
            title = "Batas Paket Tercapai",
            message = upgradeMsg,
            onConfirm = {
                // Navigate ke Setting screen
                try {
                    // The push sits in a try so that a navigation exception still lets the dialog
                    // be cleared on the next line.
                    navigator?.push(SettingScreen())
                } catch (_: Exception) {}
                viewModel.clearUpgradeDialog()
            },
            onNeutral = { viewModel.clearUpgradeDialog() },
            onDismiss = { viewModel.clearUpgradeDialog() },
            confirmText = "Upgrade",
            neutralText = "Tutup",
            dismissText = "Batal"
        )
    }

    // === EDIT ITEM MODAL ===
    val availableVarianForEdit = state.editVarianList
    // item is null when editItemIndex lies outside the cart, for example -1, because getOrNull is
    // used. varianLabel looks up the line's varianId in editVarianList and joins nilai1 and
    // nilai2. For example, "Merah" and "XL" give "Merah / XL". It is empty when the line has no
    // variant or no match is found.
    EditItemModal(
        visible = state.isEditItemVisible,
        item = state.cartItems.getOrNull(state.editItemIndex),
        qtyInput = state.editQtyInput,
        hargaInput = state.editHargaInput,
        discInput = state.editDiscountInput,
        satuanInput = state.editSatuanInput,
        lokasiInput = state.editLokasiInput,
        varianLabel = state.cartItems.getOrNull(state.editItemIndex)?.varianId?.let { vid -> 
            availableVarianForEdit.find { it.id == vid }?.let { (it.nilai1 ?: "") + (if(it.nilai2 != null) " / ${it.nilai2}" else "") }
        } ?: "",
        isAutoDisc = state.autoDisc,
        availableSatuan = state.availableSatuan.mapNotNull { it.satuan },
        availableLokasi = state.availableLokasi,
        onQtyChange = viewModel::onEditQtyChange,
        onHargaChange = viewModel::onEditHargaChange,
        onDiscChange = viewModel::onEditDiscountChange,
        onSatuanChange = viewModel::onEditSatuanChange,
        onLokasiChange = viewModel::onEditLokasiChange,
        onVarianClick = { viewModel.openEditItemVarian(state.editItemIndex) },
        onSave = viewModel::saveEditItem,
        onDismiss = viewModel::closeEditItem
    )

    // === AUTHORIZATION DIALOG ===
    AuthorizationDialog(
        state = state.authState,
        onUserSelected = viewModel::onAuthUserSelected,
        onPasswordChange = viewModel::onAuthPasswordChange,
        onConfirm = viewModel::confirmAuth,
        onDismiss = viewModel::closeAuth
    )

    // === VOID REASON DIALOG (Auto-logging void transaction) ===
    val voidReasonFocus = remember { FocusRequester() }
    // voidReasonFocus is attached only while the dialog below is drawn.
    if (state.showVoidReasonDialog) {
        val voidPreview = state.voidPreview
        LaunchedEffect(state.showVoidReasonDialog) {
            if (state.showVoidReasonDialog) {
                // When voidPreview is still null the field is not composed, so requestFocus would
                // throw; the catch keeps the effect from failing.
                try { voidReasonFocus.requestFocus() } catch (_: Exception) {}
            }
        }

        // The dialog is drawn only once the view model has a preview; until then
        // showVoidReasonDialog can be true with nothing visible.
        if (voidPreview != null) {
            AlertDialog(
                onDismissRequest = { viewModel.closeVoidReason() },
                title = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.DeleteForever, null, tint = Color(0xFFDA251E), modifier = Modifier.size(22.dp))
                        Spacer(Modifier.width(8.dp))
                        Text("Batalkan Transaksi?", fontWeight = FontWeight.ExtraBold, fontSize = 15.scaledSp)
                    }
                },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Preview item list
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(6.dp),
                            colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF5F5))
                        ) {
                            Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                                Text(
                                    "${voidPreview.totalItems} item (qty: ${voidPreview.totalQty})",
                                    fontWeight = FontWeight.Bold, fontSize = 11.scaledSp, color = Color(0xFFDA251E)
                                )
                                // items may be a shortened list of the cart's lines; every line of
                                // it is shown on one row, cut with an ellipsis.
                                voidPreview.items.forEach { item ->
                                    Text(
                                        "${item.namaBarang} — ${item.qty} ${item.satuan}",
                                        fontSize = 9.scaledSp, color = Color(0xFF555555),
                                        maxLines = 1, overflow = TextOverflow.Ellipsis
                                    )
                                }
                                // Counts the lines left out of the list. For example, totalItems 8
                                // with 5 listed shows "...dan 3 item lainnya".
                                if (voidPreview.totalItems > voidPreview.items.size) {
                                    Text(
                                        "...dan ${voidPreview.totalItems - voidPreview.items.size} item lainnya",
                                        fontSize = 8.scaledSp, fontStyle = FontStyle.Italic, color = Color(0xFF999999)
                                    )
                                }
                                Text(
                                    "Total: ${formatCurrency(voidPreview.totalAmount)}",
                                    fontWeight = FontWeight.ExtraBold, fontSize = 10.scaledSp, color = Color(0xFFDA251E)
                                )
                            }
                        }

                        Text("Keterangan pembatalan:", fontSize = 10.scaledSp, color = Color.Gray, modifier = Modifier.padding(top = 4.dp))

                        // Each keystroke goes to onVoidReasonChange; the field holds no text of
                        // its own, so the view model decides what is kept.
                        OutlinedTextField(
                            value = state.voidReason,
                            onValueChange = { viewModel.onVoidReasonChange(it) },
                            placeholder = { Text("Ketik keterangan singkat...", fontSize = 10.scaledSp, color = Color.LightGray) },
                            modifier = Modifier.fillMaxWidth().focusRequester(voidReasonFocus),
                            shape = RoundedCornerShape(6.dp),
                            singleLine = true,
                            textStyle = LocalTextStyle.current.copy(fontSize = 10.scaledSp, fontWeight = FontWeight.Bold),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedContainerColor = Color(0xFFF7F8FA),
                                unfocusedContainerColor = Color(0xFFF7F8FA),
                                focusedBorderColor = Color(0xFFDA251E),
                                unfocusedBorderColor = Color(0xFFEEEEEE),
                                focusedTextColor = Color(0xFF333333),
                                unfocusedTextColor = Color(0xFF333333)
                            )
                        )
                        Text("Void Log: Transaksi ini akan tercatat di laporan sebagai log void.", fontSize = 8.scaledSp, fontStyle = FontStyle.Italic, color = Color(0xFF999999))

                    }
                },
                confirmButton = {
                    Button(
                        onClick  = { viewModel.confirmVoidTransaction() },
                        shape    = RoundedCornerShape(6.dp),
                        colors   = ButtonDefaults.buttonColors(containerColor = Color(0xFFDA251E)),
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp).height(30.dp)
                    ) { Text("Ya, Void & Buat Baru", fontSize = 9.scaledSp, fontWeight = FontWeight.Bold) }
                },
                dismissButton = {
                    OutlinedButton(
                        onClick  = { viewModel.closeVoidReason() },
                        shape    = RoundedCornerShape(6.dp),
                        border   = BorderStroke(1.dp, Color(0xFFEEEEEE)),
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp).height(30.dp)
                    ) { Text("Kembali", color = Color.Gray, fontWeight = FontWeight.Bold, fontSize = 9.scaledSp) }
                }
            )
        }
    }

    // Auto-navigate ke kas setelah void log dikonfirmasi
    LaunchedEffect(state.showVoidReasonDialog, state.pendingKasNavigation) {
        // Runs when the void dialog closes or the pending route changes. The screen navigates only
        // if the cart ended up empty. If the user backed out with items still in the cart, the
        // route stays stored.
        if (!state.showVoidReasonDialog && state.pendingKasNavigation != null) {
            if (state.cartItems.isEmpty()) {
                when (viewModel.consumePendingKasNavigation()) {
                    "kas_keluar" -> navigator?.push(KasKeluarFullScreenBinding())
                    "kas_masuk"  -> navigator?.push(KasMasukFullScreenBinding())
                }
            }
        }
    }

    // === EXTERNAL CLOSE REQUEST ===
    // Bila diminta tutup sedangkan keranjang berisi → minta konfirmasi batal dulu.
    LaunchedEffect(requestClose?.value) {
        // An external close with items in the cart asks for cancellation with false, unless the
        // void dialog is already open.
        if (requestClose?.value == true && state.cartItems.isNotEmpty() && !state.showVoidReasonDialog) {
            viewModel.confirmCancel(false)
        }
    }

    // Reset requestClose dan beri tahu pemanggil setelah keranjang kosong
    LaunchedEffect(state.showVoidReasonDialog, requestClose?.value) {
        // The close finishes only with an empty cart and no void dialog open. An empty cart at the
        // moment of the request finishes at once. The flag is cleared before onCloseCompleted so a
        // later request can fire again.
        if (requestClose?.value == true
            && !state.showVoidReasonDialog
            && state.cartItems.isEmpty()) {
            requestClose?.value = false
            onCloseCompleted?.invoke()
        }
    }

    // === PIN SUPERVISOR DIALOG ===
    if (state.showSupervisorPinDialog) {
        // Dismissing by tapping outside and pressing Batal both call closeSupervisorPin.
        AlertDialog(
            onDismissRequest = { viewModel.closeSupervisorPin() },
            title = {
                Text(
                    text = "Otorisasi Diperlukan",
                    fontWeight = FontWeight.SemiBold,
                    color = Color(0xFFDA251E),
                    fontSize = 10.scaledSp)
            },
            text = {
                OutlinedTextField(
                    value         = state.supervisorPin,
                    onValueChange = { v -> viewModel.onSupervisorPinChange(v.filter { it.isDigit() }) },
                    label         = { Text(
                        text = "PIN Supervisor",
                        fontWeight = FontWeight.SemiBold,
                        color = Color(0xFF3F3F3F),
                        fontSize = 10.scaledSp) },
                    placeholder   = {
                        Text(
                            text ="Masukkan PIN Supervisor",
                            fontWeight = FontWeight.SemiBold,
                            color = Color(0xFF3F3F3F),
                            fontSize = 10.scaledSp)
                    },
                    modifier      = Modifier.fillMaxWidth(),
                    singleLine    = true,
                    shape         = RoundedCornerShape(6.dp),
                    isError       = state.supervisorPinError != null,
                    supportingText = {
                        when {
                            // When the view model reports an error it replaces the hint text, in
                            // upper case, and the field shows its error state.
                            state.supervisorPinError != null -> Text(
                                text = state.supervisorPinError!!.uppercase(),
                                color = Color(0xFFDA251E),
                                fontSize = 8.scaledSp)
                            else -> Text(
                                text = "Hubungi Owner untuk PIN.",
                                fontSize = 8.scaledSp)
                        }
                    }
                )
            },
            confirmButton = {
                TextButton(onClick = { viewModel.onSupervisorPinConfirm() }) {
                    Text(
                        text = "OK",
                        fontWeight = FontWeight.Bold,
                        fontSize = 10.scaledSp)
                }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.closeSupervisorPin() }) {
                    Text(
                        text = "Batal",
                        fontWeight = FontWeight.Bold,
                        fontSize = 10.scaledSp)
                }
            }
        )

    }

    if (showScanner) {
        // The scanned code is written into the item code input, the scanner is hidden, and then
        // the input is submitted, so the submit reads the scanned code.
        ScannerDialog(
            onDismiss = { showScanner = false },
            onScan = { barcode ->
                viewModel.onInputKodeBarcodeChange(barcode)
                showScanner = false
                viewModel.onBarangInputSubmit()
            }
        )
    }

    if (showCustomerScanner) {
        // The scanned code is stored as the customer id and also passed straight to
        // findCustomerById.
        ScannerDialog(
            onDismiss = { showCustomerScanner = false },
            onScan = { barcode ->
                viewModel.onCustomerIdChange(barcode)
                showCustomerScanner = false
                viewModel.findCustomerById(barcode)
            }
        )
    }

    // === VARIAN SELECTOR SHEET ===
    if (state.showVarianSelector) {
        // Variant choice for the item being added (activeBarang), separate from the edit-variant
        // sheet above, which works on a cart line.
        VarianListSheet(
            visible = true,
            onDismiss = { viewModel.dismissVarian() },
            options = state.varianOptions,
            onSelect = { viewModel.onSelectVarian(it) },
            barangNama = state.activeBarang?.nama ?: ""
        )
    }
}

// Top app bar row content for the sales screen, which picks landscape or portrait action panels by screen width.
@Composable
internal fun penjualanTopAppBarActions(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    showPpobPanel: Boolean,
    isWideScreenDelegate: State<Boolean>,
    showPpobSheetDelegate: MutableState<Boolean>,
    discAkhirFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester,
    noHpFocusRequester: FocusRequester,
    navigator: Navigator?,
) {
    // Chooses between landscape and portrait actions from the screen-width state. Both branches
    // keep the same rule for the kas buttons.
    Row {
        val isWideScreen by isWideScreenDelegate
        if (isWideScreen) {
            PenjualanLandscapeActions(
                state = state,
                viewModel = viewModel,
                discAkhirFocusRequester = discAkhirFocusRequester,
                cashFocusRequester = cashFocusRequester,
                noHpFocusRequester = noHpFocusRequester,
                onKasKeluarClick = {
                    if (state.cartItems.isNotEmpty()) {
                        // With items in the cart the kas screen is not opened directly. The route
                        // is stored through requestKasNavigation, and the cancel and void flow
                        // then navigates once the cart is empty.
                        viewModel.requestKasNavigation("kas_keluar")
                    } else {
                        // An empty cart has nothing to void, so the kas screen is pushed at once.
                        navigator?.push(KasKeluarFullScreenBinding())
                    }
                },
                onKasMasukClick = {
                    if (state.cartItems.isNotEmpty()) {
                        viewModel.requestKasNavigation("kas_masuk")
                    } else {
                        navigator?.push(KasMasukFullScreenBinding())
                    }
                },
            )
        } else {
            // The portrait variant also exposes the PPOB sheet, the pending list and the history
            // toggle; showPpobSheetDelegate is written through so the owner's sheet opens.
            PenjualanPortraitActions(
                showPpobPanel = showPpobPanel,
                onShowPpobSheet = { showPpobSheetDelegate.value = true },
                onOpenPendingList = { viewModel.openPendingList() },
                onToggleHistory = { viewModel.toggleHistory() },
                showHistory = state.showHistory,
                onKasKeluarClick = {
                    if (state.cartItems.isNotEmpty()) {
                        viewModel.requestKasNavigation("kas_keluar")
                    } else {
                        navigator?.push(KasKeluarFullScreenBinding())
                    }
                },
                onKasMasukClick = {
                    if (state.cartItems.isNotEmpty()) {
                        viewModel.requestKasNavigation("kas_masuk")
                    } else {
                        navigator?.push(KasMasukFullScreenBinding())
                    }
                },
            )
        }
    }
}

// Composable pieces of the sales screen: the void summary with its reason input,
// and the dialog buttons.
@Composable
private fun PenjualanVoidContent(
    preview: VoidPreviewData,
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    voidReasonFocusRequester: FocusRequester
) {
    // Only the exact value "VOID" is labelled as a transaction; any other void type, including
    // null, is shown as a draft.
    val typeLabel = if (preview.voidType == "VOID") "Transaksi" else "Draft"
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("$typeLabel: ${preview.noTrx}")
        Text("Total: ${formatCurrency(preview.total)}")
        Text("Item: ${preview.totalItem}")
        if (!preview.namaCustomer.isNullOrBlank()) {
            Text("Customer: ${preview.namaCustomer}")
        }
        HorizontalDivider()
        // The reason is sent to onVoidReasonChanged on every change; the field shows
        // state.voidReason.
        CommonCompactOutlinedInput(
            value = state.voidReason,
            onValueChange = viewModel::onVoidReasonChanged,
            label = "Alasan* (min 3 karakter)",
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(voidReasonFocusRequester)
                .onPreviewKeyEvent { keyEvent ->
                    if (
                        keyEvent.type == KeyEventType.KeyDown &&
                        keyEvent.key == Key.Enter &&
                        state.showVoidConfirmationPinDialog &&
                        keyEvent.isCtrlPressed
                    ) {
                        // Ctrl+Enter confirms only while the PIN confirmation flag is set. The
                        // event is consumed, so the field does not insert a newline or act on
                        // Enter itself.
                        viewModel.processVoidConfirmWithPin()
                        true
                    } else {
                        // Any other key is left for the field and for handlers above it.
                        false
                    }
                },
        )
    }
}

/**
 * Calls confirmSupervisorPin on click; the label only advertises Ctrl+Enter.
 */
@Composable
private fun ConfirmPinButton(viewModel: PenjualanViewModel) {
    TextButton(onClick = { viewModel.confirmSupervisorPin() }) {
        Text("Konfirmasi (Ctrl+Enter)")
    }
}

/**
 * Calls processCloseAction on click; the label only advertises Esc.
 */
@Composable
private fun CancelButton(viewModel: PenjualanViewModel) {
    TextButton(onClick = viewModel::processCloseAction) {
        Text("Batal (Esc)")
    }
}

// Supervisor verification body shown when voiding a transaction.
@Composable
private fun SupervisorPinSection(
    state: PenjualanState,
    viewModel: PenjualanViewModel
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            text = "Void transaksi > Rp 200.000 membutuhkan verifikasi supervisor."
        )
        // The error line is shown only when the view model has set one, above the input.
        state.supervisorPinError?.let { msg ->
            Text(
                text = msg,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
        CommonCompactOutlinedInput(
            text = state.supervisorPinInput,
            onValueChange = viewModel::onSupervisorPinChange,
            label = "Username Supervisor",
            modifier = Modifier.fillMaxWidth()
        )
    }
}

// A scanned barcode is handled like a typed item code, then the scanner closes.
private fun onBarcodeScanned(viewModel: PenjualanViewModel, setScannerVisible: (Boolean) -> Unit, code: String) {
    // The code is stored before addFromKodeInput so the add reads the scanned code. The scanner is
    // hidden last.
    viewModel.onKodeInputChange(code)
    viewModel.addFromKodeInput()
    setScannerVisible(false)
}

private fun onCustomerBarcodeScanned(viewModel: PenjualanViewModel, setCustomerScannerVisible: (Boolean) -> Unit, code: String) {
    // The customer code is stored before addCustomerFromKodeInput reads it, and only then is the
    // customer scanner hidden.
    viewModel.onCustomerKodeChange(code)
    viewModel.addCustomerFromKodeInput()
    setCustomerScannerVisible(false)
}

private fun onVarianSelected(viewModel: PenjualanViewModel, variant: BarangVarianEntity) {
    // Hands the chosen variant to the view model unchanged.
    viewModel.selectVarian(variant)
}

private fun onHistoryApplied(viewModel: PenjualanViewModel, onDismiss: () -> Unit, index: Int) {
    // The history entry is applied first and the sheet closed after, so the index still refers to
    // the list as it was shown.
    viewModel.applyHistory(index)
    onDismiss()
}

private fun onHistoryEdited(viewModel: PenjualanViewModel, onDismiss: () -> Unit, index: Int) {
    // Same order as applying: edit the entry at index, then dismiss.
    viewModel.editHistory(index)
    onDismiss()
}
