/*
 * Completes a production order inside one database transaction, so either every step below is kept
 * or none is. It works out the total HPP from the order's location and SPK number and updates it
 * through ProductionJournalHelper. It then seeds the connected accounts and writes the overhead
 * journal and the completion journal. The HPP returned by the first step feeds the completion
 * journal, so these steps must run in this order. Any failure is printed and thrown again to the
 * caller.
 */
package snr.keikopos.feature.produksi

import kotlin.time.Clock
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.ProductionOrderEntity

internal suspend fun completeProductionHpp(savedItem: ProductionOrderEntity?, sessionManager: SessionManager, totalJadi: Double, totalGagal: Double) {
    try {
        val db = DatabaseHelper.database
        // One transaction: a failing step takes back the stock, HPP and journals written before it.
        db.transaction {
            // When savedItem is null, the location comes from the session instead.
            val lokasi = savedItem?.lokasi ?: sessionManager.getLokasi()
            val noSpk = savedItem?.noSpk ?: ""

            // The finished and failed quantities are passed through unchanged, and the returned
            // total is the amount the completion journal later posts.
            val totalHpp = ProductionJournalHelper.calculateAndUpdateHpp(
                stockDao = db.stockDao(),
                bomDao = db.billOfMaterialsDao(),
                productionMaterialUseDao = db.productionMaterialUseDao(),
                planDao = db.productionPlanDao(),
                resultDao = db.productionResultDao(),
                lokasi = lokasi,
                noSpk = noSpk,
                totalJadi = totalJadi,
                totalGagal = totalGagal
            )

        
            // Seeding runs before both journal calls, because they resolve their accounts through
            // the same connected account DAO.
            ProductionJournalHelper.seedAccounts(db.connectedAccountDao())

            // Overhead can only be entered while the order is in progress, so it is journaled here.
            ProductionJournalHelper.createOverheadJournal(
                jurnalHeadDao = db.jurnalHeadDao(),
                jurnalDetailDao = db.jurnalDetailDao(),
                accountDao = db.connectedAccountDao(),
                savedNoSpk = noSpk,
                waktu = Clock.System.now().toEpochMilliseconds(),
                ovhItems = db.productionOverheadCostDao().selectByNoSpk(noSpk),
                userId = sessionManager.getUserId() ?: ""
            )

            // This timestamp is read separately from the overhead journal's, so the two journals
            // can differ by a few milliseconds; a session without a user id is recorded as an
            // empty user.
            ProductionJournalHelper.createCompleteJournal(
                jurnalHeadDao = db.jurnalHeadDao(),
                jurnalDetailDao = db.jurnalDetailDao(),
                accountDao = db.connectedAccountDao(),
                savedNoSpk = noSpk,
                waktu = Clock.System.now().toEpochMilliseconds(),
                totalHpp = totalHpp,
                totalJadi = totalJadi,
                totalGagal = totalGagal,
                userId = sessionManager.getUserId() ?: ""
            )
        }
    } catch (e: Exception) {
        // The failure is printed and passed on to the caller, which shows it.
        println("[SPK] Complete error: ${e.message}")
        throw e
    }
}
