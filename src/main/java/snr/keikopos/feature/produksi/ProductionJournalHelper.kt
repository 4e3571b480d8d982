package snr.keikopos.feature.produksi

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.BillOfMaterialsDao
import snr.keikopos.db.dao.ConnectedAccountDao
import snr.keikopos.db.dao.JurnalDetailDao
import snr.keikopos.db.dao.JurnalHeadDao
import snr.keikopos.db.dao.ProductionMaterialUseDao
import snr.keikopos.db.dao.ProductionPlanDao
import snr.keikopos.db.dao.ProductionResultDao
import snr.keikopos.db.dao.StockDao
import snr.keikopos.db.entities.ConnectedAccountEntity
import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.db.entities.JurnalHeadEntity
import snr.keikopos.db.entities.ProductionMaterialUseEntity
import snr.keikopos.db.entities.ProductionOverheadCostEntity
import snr.keikopos.util.DateTimeUtils
import java.util.UUID

/**
 * Costing of production orders. Start books the BOM's materials for the planned quantity as material
 * use and moves their value into work in process; completion lowers the stock of every material used,
 * raises the stock of the results, sets the product's HPP per unit to
 * (materials at HPP + overhead) / qty finished and moves work in process into inventory.
 */
object ProductionJournalHelper {
    const val SUMBER = "SPK"
    const val AKUN_PERSEDIAAN = "PROD_PERSEDIAAN"
    const val AKUN_BDP = "PROD_BDP"
    const val AKUN_OVERHEAD = "PROD_OVERHEAD"
    const val AKUN_KAS = "PROD_KAS"

    private val defaultAccounts = listOf(
        ConnectedAccountEntity(AKUN_PERSEDIAAN, "1401", "Persediaan bahan dan barang jadi"),
        ConnectedAccountEntity(AKUN_BDP, "1402", "Barang dalam proses"),
        ConnectedAccountEntity(AKUN_OVERHEAD, "6105", "Biaya overhead produksi"),
        ConnectedAccountEntity(AKUN_KAS, "1101", "Pembayaran overhead")
    )

    fun seedAccounts(accountDao: ConnectedAccountDao) = defaultAccounts.forEach(accountDao::insertIfAbsent)

    private fun hpp(kode: String) = DatabaseHelper.database.barangDao().selectByKode(kode)?.hpp ?: 0.0

    /** Books what the BOM of each planned product needs as material use; returns its value at HPP. */
    fun calculateStartHpp(
        stockDao: StockDao, bomDao: BillOfMaterialsDao, productionMaterialUseDao: ProductionMaterialUseDao, planDao: ProductionPlanDao,
        savedLokasi: String, savedNoSpk: String, userId: String
    ): Double = DatabaseHelper.database.transaction {
        val tanggal = DateTimeUtils.getCurrentDateTimeString().take(10)
        var urutan = productionMaterialUseDao.selectByNoSpk(savedNoSpk).size
        var total = 0.0
        planDao.selectByNoSpk(savedNoSpk).forEach { plan ->
            bomDao.selectByProduk(plan.kodeProduk).forEach { b ->
                val qty = b.qty * plan.qtyRencana
                productionMaterialUseDao.upsert(
                    ProductionMaterialUseEntity(
                        UUID.randomUUID().toString(), savedNoSpk, b.kodeBahan, qty, b.lokasi ?: savedLokasi, b.varianId, tanggal,
                        urutan++, System.currentTimeMillis(), b.satuan
                    )
                )
                total += qty * hpp(b.kodeBahan)
            }
        }
        total
    }

    /** Moves the stock of the order's materials and results and updates the products' HPP; returns the total cost. */
    fun calculateAndUpdateHpp(
        stockDao: StockDao, bomDao: BillOfMaterialsDao, productionMaterialUseDao: ProductionMaterialUseDao, planDao: ProductionPlanDao,
        resultDao: ProductionResultDao, lokasi: String, noSpk: String, totalJadi: Double, totalGagal: Double
    ): Double = DatabaseHelper.database.run {
        transaction {
            val ts = System.currentTimeMillis()
            fun move(kode: String, varianId: String?, at: String?, qty: Double) {
                stockDao.addStok(kode, at ?: lokasi, qty, ts)
                varianId?.let { id -> barangVarianDao().selectByBarang(kode).find { it.id == id }?.let { barangVarianDao().updateStok(id, it.stok + qty, ts) } }
            }
            val materials = productionMaterialUseDao.selectByNoSpk(noSpk)
            materials.forEach { move(it.kodeBahan, it.varianId, it.lokasi, -it.qty) }
            val results = resultDao.selectByNoSpk(noSpk)
            results.forEach { move(it.kodeProduk, it.varianId, it.lokasi, it.qty) }
            val total = materials.sumOf { it.qty * hpp(it.kodeBahan) } + productionOverheadCostDao().selectByNoSpk(noSpk).sumOf { it.biaya }
            if (totalJadi > 0) results.map { it.kodeProduk }.distinct().forEach { kode ->
                barangDao().selectByKode(kode)?.let { barangDao().update(it.copy(hpp = total / totalJadi), ts) }
            }
            total
        }
    }

    /** Work in process debited, inventory credited with the booked materials (plus the order's own cost). */
    fun createStartJournal(
        jurnalHeadDao: JurnalHeadDao, jurnalDetailDao: JurnalDetailDao, accountDao: ConnectedAccountDao,
        savedNoSpk: String, waktu: Long, totalBiaya: Double, userId: String
    ) = post(
        jurnalHeadDao, jurnalDetailDao, savedNoSpk, "MULAI", waktu, "Mulai produksi $savedNoSpk", userId,
        listOf(akun(accountDao, AKUN_BDP) to totalBiaya, akun(accountDao, AKUN_PERSEDIAAN) to -totalBiaya)
    )

    /** Overhead debited, each cost's paying account (cash when none) credited. */
    fun createOverheadJournal(
        jurnalHeadDao: JurnalHeadDao, jurnalDetailDao: JurnalDetailDao, accountDao: ConnectedAccountDao,
        savedNoSpk: String, waktu: Long, ovhItems: List<ProductionOverheadCostEntity>, userId: String
    ) = post(
        jurnalHeadDao, jurnalDetailDao, savedNoSpk, "OVH", waktu, "Overhead produksi $savedNoSpk", userId,
        listOf(akun(accountDao, AKUN_OVERHEAD) to ovhItems.sumOf { it.biaya }) +
            ovhItems.groupBy { it.kodeAkunBayar?.takeIf(String::isNotBlank) ?: akun(accountDao, AKUN_KAS) }.map { (k, v) -> k to -v.sumOf { it.biaya } }
    )

    /**
     * Inventory debited with [totalHpp]; credited: what the order holds in work in process and in
     * overhead, and inventory for the rest (materials added after the start).
     */
    fun createCompleteJournal(
        jurnalHeadDao: JurnalHeadDao, jurnalDetailDao: JurnalDetailDao, accountDao: ConnectedAccountDao,
        savedNoSpk: String, waktu: Long, totalHpp: Double, totalJadi: Double, totalGagal: Double, userId: String
    ) {
        val persediaan = akun(accountDao, AKUN_PERSEDIAAN)
        val bdp = akun(accountDao, AKUN_BDP).let { it to -jurnalDetailDao.saldoByRef(SUMBER, savedNoSpk, it) }
        val overhead = akun(accountDao, AKUN_OVERHEAD).let { it to -jurnalDetailDao.saldoByRef(SUMBER, savedNoSpk, it) }
        post(
            jurnalHeadDao, jurnalDetailDao, savedNoSpk, "SELESAI", waktu,
            "Produksi $savedNoSpk selesai: jadi ${formatQty(totalJadi)}, gagal ${formatQty(totalGagal)}", userId,
            listOf(persediaan to totalHpp, bdp, overhead, persediaan to -(totalHpp + bdp.second + overhead.second))
        )
    }

    private fun formatQty(q: Double) = snr.keikopos.global.formatThousandSeparator(q)

    private fun akun(accountDao: ConnectedAccountDao, kode: String) =
        accountDao.getKodeAkun(kode) ?: defaultAccounts.first { it.kode == kode }.kodeAkun

    /** Writes one journal; a positive amount is a debit, a negative one a credit, zero lines are left out. */
    private fun post(
        headDao: JurnalHeadDao, detailDao: JurnalDetailDao, noSpk: String, jenis: String, waktu: Long, keterangan: String, userId: String,
        lines: List<Pair<String, Double>>
    ) {
        val rows = lines.filter { Math.abs(it.second) > 0.005 }
        if (rows.isEmpty()) return
        val noJurnal = "$SUMBER-$noSpk-$jenis-$waktu"
        DatabaseHelper.database.transaction {
            headDao.insert(JurnalHeadEntity(noJurnal, DateTimeUtils.getCurrentDateTimeString(), keterangan, SUMBER, noSpk, userId, 0, waktu))
            rows.forEach { (kode, v) ->
                detailDao.insert(JurnalDetailEntity(UUID.randomUUID().toString(), noJurnal, kode, maxOf(v, 0.0), maxOf(-v, 0.0), keterangan))
            }
        }
    }
}
