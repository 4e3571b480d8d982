package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.feature.transaksi.penjualan.ui.PenjualanHistoryList

@Composable
private fun ColumnScope.penjualanHistoryMobileSheetContent(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    historyFocusRequester: FocusRequester,
    onDismiss: () -> Unit
) {
    // The sheet closes only from the callbacks of the draft loads, not right after a tap.
    // Dismissing resets the transaction before closing.
    PenjualanHistoryList(
        historyList = state.historyList,
        onItemClick = { id ->
            viewModel.loadDraftTransaction(id) { onDismiss() }
        },
        onDismiss = {
            resetTransaction(viewModel)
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
        onLoadDetails = { viewModel.loadHistoryTransactionDetails(it) }
    )
}

// Varian label is nilai1, followed by " / nilai2" when nilai2 is present
private fun penjualanHistoryMobileSheetSaveVarian(vm: PenjualanViewModel, v: BarangVarianEntity) {
    val varianNama = buildString {
        // A null nilai1 adds nothing, so the label can start with " / ".
        append(v.nilai1 ?: "")
        // Only null is checked, so an empty nilai2 still adds " / ". With nilai1 "Merah" and
        // nilai2 "XL" the label is "Merah / XL".
        if (v.nilai2 != null) append(" / ${v.nilai2}")
    }
    // The varian is set on the edit before saveEditItem is called.
    vm.onEditVarianChange(v.id, varianNama)
    vm.saveEditItem()
}
