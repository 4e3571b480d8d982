/*
 * Stores bills of materials, production orders and partners through their DAOs on Dispatchers.IO.
 * Each saved row is stamped with the current time in milliseconds on a data-class copy, so the
 * caller's entity keeps its old timestamp.
 */
package snr.keikopos.shared.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BillOfMaterialsEntity
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.db.entities.ProductionPlanEntity
import snr.keikopos.db.entities.RekananEntity
import java.util.UUID

class BillOfMaterialsRepository {
    private val db get() = DatabaseHelper.database

    suspend fun save(e: BillOfMaterialsEntity) = withContext(Dispatchers.IO) { db.billOfMaterialsDao().upsert(e.copy(timestamp = System.currentTimeMillis())) }

    suspend fun getByProduk(kodeProduk: String): List<BillOfMaterialsEntity> = withContext(Dispatchers.IO) { db.billOfMaterialsDao().selectByProduk(kodeProduk) }

    suspend fun getCountPerProduk(): Map<String, Int> = withContext(Dispatchers.IO) { db.billOfMaterialsDao().countPerProduk() }
}

class ProductionOrderRepository {
    private val db get() = DatabaseHelper.database

    suspend fun save(e: ProductionOrderEntity) = withContext(Dispatchers.IO) { db.productionOrderDao().upsert(e.copy(timestamp = System.currentTimeMillis())) }

    suspend fun getAll(): List<ProductionOrderEntity> = withContext(Dispatchers.IO) { db.productionOrderDao().selectAllList() }

    /** Stores a new order with its product as the one plan line. */
    suspend fun create(e: ProductionOrderEntity) = withContext(Dispatchers.IO) {
        // The order and its plan line are written inside one db.transaction call, order first. The
        // line links back through noSpk, takes a fresh UUID, and uses the order's product and
        // planned quantity.
        db.transaction {
            db.productionOrderDao().upsert(e.copy(timestamp = System.currentTimeMillis()))
            db.productionPlanDao().insert(ProductionPlanEntity(UUID.randomUUID().toString(), e.noSpk, e.kodeProduk, null, e.qtyRencana))
        }
    }
}

class RekananRepository {
    private val db get() = DatabaseHelper.database

    suspend fun getAll(): List<RekananEntity> = withContext(Dispatchers.IO) { db.rekananDao().selectAll() }

    suspend fun add(nama: String): RekananEntity = withContext(Dispatchers.IO) {
        // A blank name is refused. The stored name is trimmed, and the insert gets its timestamp
        // as a separate argument.
        require(nama.isNotBlank()) { "Nama rekanan wajib diisi" }
        RekananEntity(UUID.randomUUID().toString(), nama.trim()).also { db.rekananDao().insert(it, System.currentTimeMillis()) }
    }
}
