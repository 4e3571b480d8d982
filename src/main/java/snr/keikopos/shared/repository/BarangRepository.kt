/*
 * Serves items to the UI: item views with their customer-type prices and per-location stock,
 * search with paging, and saving an item with its customer-type prices and opening stock. Every
 * call runs on Dispatchers.IO; withHargaCustomer attaches customer-type prices to each item view
 * it is applied to. saveBarang groups its writes in one transaction, while paging issues one extra
 * query per item.
 */
package snr.keikopos.shared.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangHargaCustomerEntity
import snr.keikopos.db.entities.CustomerTypeEntity
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.v_BarangModel
import java.util.UUID

data class StockPerLokasi(val lokasi: String, val stok: Double)

/**
 * totalCount counts matches across all pages; totalPages is at least 1.
 */
data class BarangPage(val items: List<v_BarangModel>, val totalCount: Int, val totalPages: Int)

class BarangRepository {
    private val db get() = DatabaseHelper.database

    suspend fun getVBarangList(): List<v_BarangModel> = withContext(Dispatchers.IO) { db.barangDao().selectVBarangList() }

    suspend fun getVBarangByKode(kode: String): v_BarangModel? = withContext(Dispatchers.IO) { db.barangDao().selectVBarangByKode(kode)?.withHargaCustomer() }

    /** The item with its prices per customer type (by type nama), which the sale prices a customer's line by. */
    private fun v_BarangModel.withHargaCustomer() = copy(hargaCustomer = db.barangHargaCustomerDao().selectNamedByBarang(kode))

    /** The item with its stock at [lokasi] only. */
    suspend fun getVBarangByKodeAndLokasi(kode: String, lokasi: String): v_BarangModel? =
        withContext(Dispatchers.IO) { db.barangDao().selectVBarangByKodeAndLokasi(kode, lokasi)?.withHargaCustomer() }

    suspend fun getBarangByKode(kode: String): BarangModel? = withContext(Dispatchers.IO) {
        db.barangDao().selectByKode(kode)?.let { it.copy(multiPrices = db.barangMultiPriceDao().selectByBarang(kode)) }
    }

    suspend fun getMultiPriceByBarang(kode: String): List<BarangMultiPriceModel> =
        withContext(Dispatchers.IO) { db.barangMultiPriceDao().selectByBarang(kode) }

    suspend fun getMultiPriceByBarcode(barcode: String): List<BarangMultiPriceModel> =
        withContext(Dispatchers.IO) { db.barangMultiPriceDao().selectByBarcode(barcode) }

    suspend fun saveMultiPrice(model: BarangMultiPriceModel) = withContext(Dispatchers.IO) {
        // A blank id means a new row and gets a random UUID; a set id lets upsert replace that
        // row.
        db.barangMultiPriceDao().upsert(if (model.id.isBlank()) model.copy(id = UUID.randomUUID().toString()) else model)
    }

    suspend fun deleteMultiPrice(id: String) = withContext(Dispatchers.IO) { db.barangMultiPriceDao().delete(id) }

    /**
     * Inserts (or with [isEdit] updates) the item, stores [additionalPrices] (keyed by customer type nama; unknown
     * names are skipped) and, for a new item, books [stokAwal] at [lokasi].
     */
    suspend fun saveBarang(
        barang: BarangModel,
        additionalPrices: Map<String, Double>,
        stokAwal: Double,
        lokasi: String,
        isEdit: Boolean
    ) = withContext(Dispatchers.IO) {
        // Read once so every DAO call in the transaction uses the same database instance.
        val d = db
        val kode = barang.kode.trim()
        require(kode.isNotEmpty()) { "Kode barang kosong" }
        val item = barang.copy(kode = kode)
        val ts = System.currentTimeMillis()
        d.transaction {
            val dao = d.barangDao()
            if (isEdit) {
                // update returns the rows changed; 0 means no item had this kode, and check throws
                // from inside the transaction.
                check(dao.update(item, ts) > 0) { "Barang $kode tidak ditemukan" }
            } else {
                check(dao.selectByKode(kode) == null) { "Kode $kode sudah dipakai" }
                dao.insert(item.copy(id = item.id.ifBlank { UUID.randomUUID().toString() }), ts)
                // Opening stock is booked only for a new item with stokAwal above 0; on edit
                // stokAwal and lokasi are ignored.
                if (stokAwal > 0.0) d.stockDao().addStok(kode, lokasi, stokAwal, ts)
            }
            // Keys match type nama exactly, case-sensitively; if two types share a nama the later
            // wins. Unknown names are skipped, and types absent from the map keep their stored
            // price.
            val types = d.customerTypeDao().selectAll().associateBy { it.nama }
            additionalPrices.forEach { (nama, harga) ->
                types[nama]?.let { d.barangHargaCustomerDao().upsert(BarangHargaCustomerEntity(kode, it.id, harga, 0), ts) }
            }
        }
    }

    /** Soft delete: the item disappears from every list. */
    suspend fun deleteBarang(id: String) = withContext(Dispatchers.IO) { db.barangDao().softDelete(id, System.currentTimeMillis()) }

    /** One page (1-based) of active items matching [search] on kode or nama, with their customer prices. */
    suspend fun getBarangPagedWithHarga(page: Int, pageSize: Int, search: String, tipeProdukFilter: List<String>?): BarangPage =
        withContext(Dispatchers.IO) {
            val d = db
            val total = d.barangDao().countVBarang(search, tipeProdukFilter)
            // Ceiling division: 45 matches at pageSize 20 give 44 / 20 + 1 = 3 pages; 0 matches
            // still give 1, keeping the clamp range valid.
            val pages = if (total == 0) 1 else (total - 1) / pageSize + 1
            // Out-of-range pages are clamped: page 0 reads page 1, page 7 of 3 reads page 3 at
            // offset (3 - 1) * 20 = 40.
            val offset = (page.coerceIn(1, pages) - 1) * pageSize
            val items = d.barangDao().selectVBarangPage(search, tipeProdukFilter, pageSize, offset).map { it.withHargaCustomer() }
            BarangPage(items, total, pages)
        }

    suspend fun getStockMapForVisibleItems(items: List<v_BarangModel>): Map<String, List<StockPerLokasi>> =
        withContext(Dispatchers.IO) {
            // A kode repeated in items is looked up once; stock without lokasi is listed under an
            // empty string.
            items.map { it.kode }.distinct().associateWith { kode ->
                db.stockDao().selectByKode(kode).map { StockPerLokasi(it.lokasi ?: "", it.stok) }
            }
        }

    /** Extra prices of an item keyed by customer type nama. */
    suspend fun getAdditionalPrices(kode: String): Map<String, Double> =
        withContext(Dispatchers.IO) { db.barangHargaCustomerDao().selectNamedByBarang(kode).toMap() }

    suspend fun getCustomerTypes(): List<CustomerTypeEntity> = withContext(Dispatchers.IO) { db.customerTypeDao().selectAll() }
}
