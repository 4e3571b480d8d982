/*
 * Loads every product view row plus all non-deleted stock and customer-price rows, then publishes
 * filtered, paged results into Compose state holders owned by the caller. Stock and prices are
 * grouped by product code into maps, while products are deduplicated by code, filtered by search
 * term and optional product type, and sliced into a 1-based page after clamping the current page.
 * The refreshing flag stays raised for the whole run.
 */
package snr.keikopos.feature.shared

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.StockEntity
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.BarangRepository
import snr.keikopos.shared.repository.StockPerLokasi

suspend fun loadPagedData(
    barangRepo: BarangRepository,
    tipeProdukFilter: List<String>?,
    isRefreshing: MutableState<Boolean>,
    currentPage: MutableIntState,
    pageSize: Int,
    searchTerm: MutableState<String>,
    barangList: MutableState<List<v_BarangModel>>,
    stockMap: MutableState<Map<String, List<StockPerLokasi>>>,
    hargaCustomerMap: MutableState<Map<String, List<Pair<String, Double>>>>,
    totalCount: MutableIntState,
    totalPages: MutableIntState,
    selectedIndex: MutableIntState
) {
    isRefreshing.value = true
    try {
        // Always load all barang
        val allV = barangRepo.getVBarangList()

        // Load all stock data
        val db = DatabaseHelper.database
        // A failing stock query yields an empty list, so the stock map becomes empty instead of
        // aborting the load; rows with a null kode collect under the empty-string key.
        val stockList = try { db.stockDao().selectAllStock() } catch (e: Exception) { emptyList<StockEntity>() }.filter { it.isDeleted == 0 }
        stockMap.value = stockList.groupBy { it.kode ?: "" }.mapValues { (_, stocks) ->
            stocks.map { StockPerLokasi(it.lokasi ?: "", it.stok) }
        }

        val hargaMap = try {
            val allPrices = db.barangHargaCustomerDao().selectAll()
            allPrices.filter { it.isDeleted == 0 }.groupBy { it.kodeBarang }.mapValues { (_, prices) ->
                prices.map { it.customerTypeId to it.harga }
            }
        } catch (e: Exception) { emptyMap<String, List<Pair<String, Double>>>() }
        hargaCustomerMap.value = hargaMap
        
        // Group by kode to remove duplicate products
        val groupedByKode = allV.groupBy { it.kode }
        // The first row for each code is kept, and groupBy keeps encounter order, so page order
        // follows the repository list.
        val barangGrouped = groupedByKode.map { (_, barangList) ->
            barangList.first()
        }

        // Filter - client side
        val term = searchTerm.value
        // Matches kode or nama case-insensitively against the trimmed term; a blank term keeps
        // every product.
        var filtered = if (term.isBlank()) {
            barangGrouped
        } else {
            barangGrouped.filter {
                it.kode.contains(term.trim(), ignoreCase = true) ||
                (it.nama ?: "").contains(term.trim(), ignoreCase = true)
            }
        }
        
        // Filter by TipeProduk
        if (tipeProdukFilter != null) {
            // A null filter skips type filtering, while an empty list removes every product.
            filtered = filtered.filter { it.tipeProduk in tipeProdukFilter }
        }
        
        val total = filtered.size
        totalCount.intValue = total
        // Ceiling division: 41 items with pageSize 20 gives (40 / 20) + 1 = 3 pages, and zero
        // items still report one page.
        totalPages.intValue = if (total == 0) 1 else ((total - 1) / pageSize + 1)

        if (currentPage.intValue > totalPages.intValue) {
            currentPage.intValue = totalPages.intValue
        }

        // The offset is taken after the page clamp, so a page past the end shows the last page.
        // Pages are 1-based; page 1 gives offset 0, page 3 with size 20 gives offset 40.
        val offset = (currentPage.intValue - 1) * pageSize
        // With no matches the offset 0 equals the size, so the page is empty.
        val data = if (offset >= filtered.size) emptyList() else filtered.drop(offset).take(pageSize)
        barangList.value = data

        // The first row is preselected only while a search term is set and the page has rows; -1
        // means no selection.
        selectedIndex.intValue = if (searchTerm.value.length > 0 && barangList.value.isNotEmpty()) {
            0
        } else {
            -1
        }
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being logged as a load error.
        throw e
    } catch (e: Exception) {
        // Any state assigned before the failure keeps its new value; the rest keeps its previous
        // one.
        println("Error loading barang: " + e.message)
    } finally {
        // Runs on success, error and cancellation alike.
        isRefreshing.value = false
    }
}
