/*
 * Tests the data layer against a new database file in a temporary folder for each test. It covers
 * saving, editing, searching and deleting items through BarangRepository, and the variant DAO
 * refusing to delete a variant that has stock. It also checks permission lookups of HakAkses, the
 * item limit of the current plan, and SessionManager settings kept in a properties file.
 */
package snr.keikopos.data

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import snr.keikopos.db.ALL_PERMISSION_KEYS
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.models.BarangModel
import snr.keikopos.services.SubscriptionStandIn
import snr.keikopos.shared.repository.BarangRepository
import snr.keikopos.shared.repository.StockPerLokasi

class DataLayerTest {
    @get:Rule val tmp = TemporaryFolder()
    private val repo = BarangRepository()

    /**
     * Each test opens its own file, so rows from one test never reach another.
     */
    @Before fun openTempDb() { DatabaseHelper.open(tmp.newFile("t.db")) }

    /**
     * Only kode, nama and tipeProduk change between tests; the other fields are fixed.
     */
    private fun item(kode: String, nama: String, tipe: String? = null) =
        BarangModel("", kode, nama, "MN", "PCS", 1000.0, 1500.0, 0.0, null, 1, 1, 1, tipeProduk = tipe)

    private fun save(b: BarangModel, prices: Map<String, Double> = emptyMap(), stok: Double = 0.0, edit: Boolean = false) =
        runBlocking { repo.saveBarang(b, prices, stok, "TK", edit) }

    @Test fun barangSaveUpdateDeleteRoundTrip() = runBlocking {
        DatabaseHelper.database.update("INSERT INTO customer_type(id, nama, isDefault) VALUES ('G', 'Grosir', 0)")
        save(item("MN0001", "Kopi"), mapOf("Grosir" to 1300.0, "Tidak Ada" to 1.0), stok = 5.0)
        val saved = repo.getVBarangByKode("MN0001")!!
        assertEquals("Kopi", saved.nama)
        assertEquals(5.0, saved.stok, 0.0)
        assertEquals(mapOf("Grosir" to 1300.0), repo.getAdditionalPrices("MN0001"))
        // The stock map is keyed by kode, with one StockPerLokasi for TK holding the 5 from the
        // first save.
        assertEquals(mapOf("MN0001" to listOf(StockPerLokasi("TK", 5.0))), repo.getStockMapForVisibleItems(listOf(saved)))

        // Edit: new name and price; stok awal is only booked for a new item.
        save(saved.let { BarangModel(it.id, it.kode, "Kopi Susu", it.jenis, it.satuan) }, mapOf("Grosir" to 1250.0), stok = 3.0, edit = true)
        val edited = repo.getVBarangByKode("MN0001")!!
        assertEquals("Kopi Susu", edited.nama)
        // Stock is still 5 even though this edit passed stok = 3.
        assertEquals(5.0, edited.stok, 0.0)
        assertEquals(mapOf("Grosir" to 1250.0), repo.getAdditionalPrices("MN0001"))
        // The edit updated the existing row instead of adding a second one.
        assertEquals(1, repo.getVBarangList().size)
        // Saving a new item whose kode already exists fails.
        assertTrue(runCatching { save(item("MN0001", "Dobel")) }.isFailure)

        repo.deleteBarang(edited.id)
        assertNull(repo.getVBarangByKode("MN0001"))
        assertTrue(repo.getVBarangList().isEmpty())
    }

    @Test fun pagedSearchWithTipeFilter() = runBlocking {
        (1..25).forEach { save(item("A%03d".format(it), "Apel $it")) }
        save(item("B001", "Jeruk", tipe = "BARANG_JADI"))
        val p2 = repo.getBarangPagedWithHarga(page = 2, pageSize = 10, search = "apel", tipeProdukFilter = null)
        assertEquals(25, p2.totalCount)
        // 25 matches at 10 per page need 3 pages.
        assertEquals(3, p2.totalPages)
        // Page 2 skips the first 10 rows and holds A011 to A020, in kode order.
        assertEquals((11..20).map { "A%03d".format(it) }, p2.items.map { it.kode })
        // The search ignores case, and the last page holds the remaining 5 items.
        assertEquals(5, repo.getBarangPagedWithHarga(3, 10, "APEL", null).items.size)
        // "%" matches no item, so the search treats it as a literal character, not a wildcard.
        assertEquals(0, repo.getBarangPagedWithHarga(1, 10, "%", null).totalCount)
        // With the tipe filter, only the BARANG_JADI item B001 is returned.
        val jadi = repo.getBarangPagedWithHarga(1, 10, "", listOf("BARANG_JADI"))
        assertEquals(listOf("B001"), jadi.items.map { it.kode })
    }

    @Test fun variantWithStockIsNotDeleted() {
        val dao = DatabaseHelper.database.barangVarianDao()
        dao.upsert(BarangVarianEntity("V1", "MN0001", "Warna", "Merah", null, null, "899", 2000.0, 2.0))
        // While the variant has stock, delete reports deleted = false and the row stays.
        val refused = dao.delete("V1", 1L)
        assertFalse(refused.deleted)
        assertEquals(listOf("V1"), dao.selectByBarang("MN0001").map { it.id })
        // Once its stock is set to 0, the same delete succeeds.
        dao.updateStok("V1", 0.0, 2L)
        assertTrue(dao.delete("V1", 3L).deleted)
        assertTrue(dao.selectByBarang("MN0001").isEmpty())
    }

    @Test fun permissionsOfSeededAdminAndLimitedLevel() {
        // A session on a new properties file has a current level that holds every key in
        // ALL_PERMISSION_KEYS.
        val admin = SessionManager(tmp.newFile("s.properties")).currentHakAkses!!
        // The member hasPermission and the top-level hasPermission must both agree for each key.
        ALL_PERMISSION_KEYS.forEach { assertTrue(it, admin.hasPermission(it) && hasPermission(admin, it)) }
        // A level granted only "Penjualan" must be refused "Editing".
        val kasir = HakAksesEntity("KASIR", setOf("Penjualan"))
        assertTrue(kasir.hasPermission("Penjualan") && hasPermission(kasir, "Penjualan"))
        assertFalse(kasir.hasPermission("Editing") || hasPermission(kasir, "Editing"))
    }

    @Test fun freePlanLimitStopsNewItems() {
        val session = SessionManager(tmp.newFile("s.properties"))
        val limit = SubscriptionStandIn.currentPlan().itemLimit
        (1 until limit).forEach { save(item("K%04d".format(it), "Item $it")) }
        assertTrue(session.canAddBarang())
        // The limit-th item reaches the plan's limit, so canAddBarang turns false.
        save(item("K%04d".format(limit), "Last"))
        assertFalse(session.canAddBarang())
    }

    @Test fun settingSurvivesNewSession() {
        val file = tmp.root.resolve("keikopos.properties")
        // Only save() writes the file; the new instance below must read every value back from it.
        SessionManager(file).apply { setAutoDisc(true); setLokasi("GD"); setIakApiKey("k1"); save() }
        val again = SessionManager(file)
        assertTrue(again.getAutoDisc())
        assertEquals("GD", again.lokasi)
        assertEquals("k1", again.getIakApiKey())
    }
}
