/*
 * Starts a production order inside one database transaction. It takes the material cost from
 * calculateStartHpp for the saved location and SPK number and adds the order's own biayaProduksi.
 * It then seeds the connected accounts and posts the start journal for that sum. An overhead
 * journal is posted only when overhead cost rows exist for the SPK. Any failure is printed and
 * thrown again to the caller.
 */
package snr.keikopos.feature.produksi

import kotlin.time.Clock
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.ProductionOrderEntity

internal suspend fun processProductionStart(savedLokasi: String, savedNoSpk: String, sessionManager: SessionManager, saved: ProductionOrderEntity) {
    try {
        val db = DatabaseHelper.database
        // One transaction: a failing step takes back the material use and journals written before it.
        db.transaction {
            val userId = sessionManager.getUserId() ?: ""
            val totalBiaya = ProductionJournalHelper.calculateStartHpp(
                stockDao = db.stockDao(),
                bomDao = db.billOfMaterialsDao(),
                productionMaterialUseDao = db.productionMaterialUseDao(),
                planDao = db.productionPlanDao(),
                savedLokasi = savedLokasi,
                savedNoSpk = savedNoSpk,
                userId = userId
            )

            // For example, a material cost of 150000 plus a biayaProduksi of 25000 gives a start
            // journal of 175000.
            val totalBiayaWithOverhead = totalBiaya + saved.biayaProduksi

        
            // Seeding must come before createStartJournal, which looks up its accounts through the
            // same DAO.
            ProductionJournalHelper.seedAccounts(db.connectedAccountDao())

            ProductionJournalHelper.createStartJournal(
                jurnalHeadDao = db.jurnalHeadDao(),
                jurnalDetailDao = db.jurnalDetailDao(),
                accountDao = db.connectedAccountDao(),
                savedNoSpk = savedNoSpk,
                waktu = Clock.System.now().toEpochMilliseconds(),
                totalBiaya = totalBiayaWithOverhead,
                userId = sessionManager.getUserId() ?: ""
            )

            val ovhItems = db.productionOverheadCostDao().selectByNoSpk(savedNoSpk)
            // This return leaves only the transaction block, so the start journal already written
            // is still committed; unlike completeProductionHpp, this path skips the overhead call
            // when there are no rows.
            if (ovhItems.isEmpty()) return@transaction
        
            ProductionJournalHelper.createOverheadJournal(
                jurnalHeadDao = db.jurnalHeadDao(),
                jurnalDetailDao = db.jurnalDetailDao(),
                accountDao = db.connectedAccountDao(),
                savedNoSpk = savedNoSpk,
                waktu = Clock.System.now().toEpochMilliseconds(),
                ovhItems = ovhItems,
                userId = sessionManager.getUserId() ?: ""
            )
        }
    } catch (e: Exception) {
        // The failure is printed and passed on to the caller, which shows it.
        println("[SPK] Mulai error: ${e.message}")
        throw e
    }
}
