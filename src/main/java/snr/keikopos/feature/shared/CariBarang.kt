/*
 * Shows a searchable, paged list of items and hands the chosen one to `onItemClick`. Typed text is
 * held in `searchInput` and committed after a 300 ms pause, or at once by Enter, the search action
 * or clearing, into `searchTerm`. A change in the committed term or in `currentPage` runs
 * `loadPagedData`, which fills `barangList`, the stock map and the customer price map, then
 * selects the first row. Arrow keys, Enter and the keyboard search action move or use
 * `selectedIndex`, and each change to it scrolls the list. Escape, Back, the header's close action
 * and a leftward swipe all call `onClose`.
 */
package snr.keikopos.feature.shared

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonCompactOutlinedButton
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.LocalHeaderSection
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.StockPerLokasi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * `tipeProdukFilter` goes to the repository query as it is, while `showHPP` and `currentLokasi`
 * only pass through to each row. `onItemClick` fires from a row, from Enter on a valid selection,
 * or from a second search action.
 */
@Composable
fun CariBarang(
  showHPP: Boolean = false,
  currentLokasi: String = "",
  tipeProdukFilter: List<String>? = null,
  onClose: () -> Unit = {},
  onItemClick: (v_BarangModel) -> Unit
) {
  val repositories = LocalRepositorySwitcher.current
  val barangRepo = repositories.barangRepository
  val requester = remember { FocusRequester() }
  // Holds the live field text and cursor selection, which change on every keystroke, while
  // `searchTerm` holds the committed text that the query uses.
  val searchInput = remember {
    mutableStateOf(TextFieldValue(""))
  }
  val searchTerm = remember { mutableStateOf("") }
  val barangList = remember { mutableStateOf<List<v_BarangModel>>(emptyList()) }
  val stockMap = remember { mutableStateOf<Map<String, List<StockPerLokasi>>>(emptyMap()) }
  // Maps each loaded item's `kode` to its `hargaCustomer`. Like `stockMap`, it is replaced whole
  // on every load and covers only the current page.
  val hargaCustomerMap = remember { mutableStateOf<Map<String, List<Pair<String, Double>>>>(emptyMap()) }
  val isRefreshing = remember { mutableStateOf(false) }

  // Pagination states
  val currentPage = remember { mutableIntStateOf(1) }
  // Fixed page size, sent with `currentPage` on every request.
  val pageSize = 20
  val totalCount = remember { mutableIntStateOf(0) }
  // Starts at 1, so before the first load the label reads "Page 1 of 1" and Next is disabled.
  val totalPages = remember { mutableIntStateOf(1) }

  val selectedIndex = remember { mutableIntStateOf(-1) } // -1 = none
  val listState = rememberLazyListState()

  // Focus is requested only when a hardware keyboard is reported, so otherwise the field waits for
  // a tap.
  LaunchedEffect(Unit) {
    if (AppState.isHardwareKeyboardAvailable()) {
      requester.requestFocus()
    }
  }

  // debounce searchInput into searchTerm
  LaunchedEffect(searchInput.value.text) {
    // Each keystroke changes this effect's key, which cancels the pending delay, so only text left
    // unchanged for 300 ms is committed. For example, typing "ab" within 300 ms commits "ab" once
    // and never "a".
    delay(300)
    val text = searchInput.value.text
    // The check skips the page and selection reset when Enter, the search action or clearing has
    // already committed the same text.
    if (text != searchTerm.value) {
      searchTerm.value = text
      currentPage.intValue = 1
      selectedIndex.intValue = -1
    }
  }

  // The lambda reads `currentPage` and `searchTerm` when it is called rather than capturing them,
  // so it is rebuilt only when the repository or filter changes.
  val loadPagedData: suspend () -> Unit = remember(barangRepo, tipeProdukFilter) {
    suspend {
      // While this flag is set, a spinner replaces the list and the pagination row. The `finally`
      // clears it even if a repository call throws, though the throw still skips the selection
      // reset below.
      isRefreshing.value = true
      try {
        val paged = barangRepo.getBarangPagedWithHarga(
          page = currentPage.intValue,
          pageSize = pageSize,
          search = searchTerm.value,
          tipeProdukFilter = tipeProdukFilter
        )
        barangList.value = paged.items
        totalCount.intValue = paged.totalCount
        totalPages.intValue = paged.totalPages

        // Stock is fetched only for the items on the current page, on `Dispatchers.Default`.
        stockMap.value = withContext(Dispatchers.Default) { barangRepo.getStockMapForVisibleItems(paged.items) }
        // If two items share a `kode`, `associate` keeps the later one's prices.
        hargaCustomerMap.value = paged.items.associate { it.kode to it.hargaCustomer }
      } finally {
        isRefreshing.value = false
      }

      // reset selection to the first item
      selectedIndex.intValue = if (barangList.value.isNotEmpty()) 0 else -1
    }
  }

  // Load paged data when page or search term changes
  LaunchedEffect(currentPage.intValue, searchTerm.value, loadPagedData) {
    // Also keyed on loadPagedData, which a new barangRepo or tipeProdukFilter rebuilds, so such a
    // change reloads too.
    loadPagedData()
  }

  // scroll to the selected item when the selection changes
  LaunchedEffect(selectedIndex.intValue) {
    // The guard skips the -1 "none" state and empty pages, so the scroll target is always a real
    // index.
    if (selectedIndex.intValue >= 0 && barangList.value.isNotEmpty()) {
      listState.animateScrollToItem(selectedIndex.intValue)
    }
  }

  Column(
    modifier = Modifier
      .fillMaxSize()
      .pointerInput(Unit) {
        // `totalDrag` is reset at each drag start, and dragging sums horizontal pixel deltas.
        // Moves of -60 and -50 total -110, which is past -100 and closes the screen. A rightward
        // drag never closes it.
        var totalDrag = 0f
        detectHorizontalDragGestures(
          onDragStart = { totalDrag = 0f },
          onDragEnd = {
            if (totalDrag < -100f) onClose()
          },
          onHorizontalDrag = { _, dragAmount -> totalDrag += dragAmount }
        )
      }
      .padding(CommonUiDimens.spacingSm)
  ) {
    LocalHeaderSection(
      "Cari Barang",
      "Pencarian Barang dan Stok",
      onClose,
    )

    OutlinedTextField(
      value = searchInput.value,
      onValueChange = { newValue ->
        // Typing drops the old selection at once, so an Enter before the debounced reload (a
        // keyboard-wedge scanner sends code + Enter) searches the new text instead of opening the
        // row selected for the previous term.
        if (newValue.text != searchInput.value.text) selectedIndex.intValue = -1
        searchInput.value = newValue
        if (newValue.text.isEmpty()) {
          // Emptying the field commits the empty term at once instead of waiting out the debounce.
          searchTerm.value = ""
          currentPage.intValue = 1
          selectedIndex.intValue = -1
        }
      },
      modifier = Modifier
        .fillMaxWidth()
        .focusRequester(requester)
        .onFocusChanged { focusState ->
          // select the whole text when the field gains focus
          if (focusState.isFocused) {
            // Selecting the whole text on focus lets the next keystroke or scan replace the
            // previous query.
            searchInput.value = searchInput.value.copy(selection = TextRange(0, searchInput.value.text.length))
          }
        }
        .onPreviewKeyEvent { event ->
          if (event.type == KeyEventType.KeyDown) {
            // A preview handler sees keys before the text field does, and returning true consumes
            // them, so the arrows move the row selection instead of the cursor. Only KeyDown
            // events are handled.
            when (event.key) {
              Key.DirectionDown -> {
                if (barangList.value.isNotEmpty()) {
                  // From -1, Down selects row 0. It stops at the last row, so on a 5-item page
                  // index 4 stays at 4.
                  selectedIndex.intValue = (selectedIndex.intValue + 1).coerceAtMost(barangList.value.size - 1)
                  true
                } else false
              }

              Key.DirectionUp -> {
                if (barangList.value.isNotEmpty()) {
                  // From -1 this computes -2, which is clamped to 0, so Up also starts the
                  // selection at the first row.
                  selectedIndex.intValue = (selectedIndex.intValue - 1).coerceAtLeast(0)
                  true
                } else false
              }

              // Enter has three outcomes. A valid selection opens that item. With no selection, if
              // the shown list matches the current text, row 0 is selected. Otherwise the text is
              // committed at once, skipping the debounce. In that case, the reload then selects
              // row 0, so a second Enter opens it.
              Key.Enter, Key.NumPadEnter -> {
                if (selectedIndex.intValue >= 0 && selectedIndex.intValue < barangList.value.size) {
                  onItemClick(barangList.value[selectedIndex.intValue])
                  true
                } else if (barangList.value.isNotEmpty() && searchInput.value.text == searchTerm.value) {
                  selectedIndex.intValue = 0
                  true
                } else {
                  searchTerm.value = searchInput.value.text
                  currentPage.intValue = 1
                  true
                }
              }

              // Both Escape and the platform Back key close the screen and consume the event.
              Key.Escape, Key.Back -> {
                onClose()
                true
              }

              else -> false
            }
          } else false
        },
      shape = RoundedCornerShape(CommonUiDimens.cornerSm),
      keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
      keyboardActions = KeyboardActions(
        onSearch = {
          if (searchInput.value.text != searchTerm.value) {
            // trigger search
            searchTerm.value = searchInput.value.text
            // The keyboard search action commits the text like Enter does, but it never opens an
            // item on the same press that commits.
            currentPage.intValue = 1
          } else {
            // if list not empty, move selection and optionally open detail
            if (barangList.value.isNotEmpty()) {
              // With the text already committed, the first search action selects row 0 and the
              // next one opens the selected row.
              if (selectedIndex.intValue == -1) {
                selectedIndex.intValue = 0
              } else {
                // open detail
                if (selectedIndex.intValue in barangList.value.indices) {
                  onItemClick(barangList.value[selectedIndex.intValue])
                }
              }
            }
          }
        }
      ),

      maxLines = 1,
      label = { Text("Cari Barang") },
      placeholder = { Text("Kode atau nama barang") },
      leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
      trailingIcon = {
        if (searchInput.value.text.isNotEmpty()) {
          // Clearing resets the text, the term, the page and the selection together, so the reload
          // starts right away.
          IconButton(onClick = {
            searchInput.value = TextFieldValue("")
            searchTerm.value = ""
            currentPage.intValue = 1
            selectedIndex.intValue = -1
          }) {
            Icon(Icons.Default.Close, contentDescription = "Clear")
          }
        }
      },
      colors = OutlinedTextFieldDefaults.colors(
        focusedBorderColor = MaterialTheme.colorScheme.primary,
        unfocusedBorderColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.6f),
      )
    )
    Spacer(Modifier.height(CommonUiDimens.spacingMd))

    Box {
      // `listState` lives outside this branch, so the scroll position survives while the spinner
      // replaces the list.
      if (isRefreshing.value) {
        CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
      } else {
        Column(modifier = Modifier.fillMaxSize()) {
          LazyColumn(
            modifier = Modifier.weight(1f),
            state = listState,
            contentPadding = PaddingValues(bottom = 8.dp)
          ) {
            // The `MutableState` holders are passed rather than their values, so each row reads
            // the current selection and maps itself.
            itemsIndexed(barangList.value) { index, barang ->
              CariBarangItemContent(
                index = index,
                barang = barang,
                onItemClick = onItemClick,
                selectedIndex = selectedIndex,
                showHPP = showHPP,
                stockMap = stockMap,
                currentLokasi = currentLokasi,
                hargaCustomerMap = hargaCustomerMap
              )
            }
          }
          // --- Pagination controls ---
          Row(
            Modifier
              .fillMaxWidth()
              .padding(top = CommonUiDimens.spacingXs),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
          ) {
            // Changing `currentPage` re-keys the load effect, which fetches the new page and then
            // selects its first row.
            CommonCompactOutlinedButton(
              text = "Prev",
              onClick = {
                if (currentPage.intValue > 1) currentPage.intValue = currentPage.intValue - 1
              },
              modifier = Modifier.width(100.dp),
              enabled = currentPage.intValue > 1
            )

            Text(
              "Page ${currentPage.intValue} of ${totalPages.intValue}",
              color = MaterialTheme.colorScheme.outline,
              style = MaterialTheme.typography.labelMedium
            )

            // The bound comes from the last load's `totalPages`, so Next stays disabled until a
            // load reports more than one page.
            CommonCompactOutlinedButton(
              text = "Next",
              onClick = {
                if (currentPage.intValue < totalPages.intValue) currentPage.intValue = currentPage.intValue + 1
              },
              modifier = Modifier.width(100.dp),
              enabled = currentPage.intValue < totalPages.intValue
            )
          }
        }
      }
    }
  }
}
