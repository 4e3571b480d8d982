package snr.keikopos.db.dao

import snr.keikopos.db.AppDatabase
import snr.keikopos.db.entities.BillOfMaterialsEntity
import snr.keikopos.db.entities.ProductionMaterialUseEntity
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.db.entities.ProductionOverheadCostEntity
import snr.keikopos.db.entities.ProductionPlanEntity
import snr.keikopos.db.entities.ProductionResultEntity
import snr.keikopos.db.entities.RekananEntity
import java.sql.ResultSet

class RekananDao(private val db: AppDatabase) {
    private fun row(rs: ResultSet) = RekananEntity(rs.getString("id"), rs.getString("nama"), rs.getString("alamat"), rs.getString("tlp"), rs.getInt("isDeleted"))

    fun selectAll(): List<RekananEntity> = db.query("SELECT * FROM rekanan WHERE isDeleted = 0 ORDER BY nama", map = ::row)

    fun selectById(id: String): RekananEntity? = db.query("SELECT * FROM rekanan WHERE id = ?", id, map = ::row).firstOrNull()

    fun insert(r: RekananEntity, ts: Long) {
        db.update("INSERT INTO rekanan(id, nama, alamat, tlp, isDeleted, timestamp) VALUES (?, ?, ?, ?, 0, ?)", r.id, r.nama, r.alamat, r.tlp, ts)
    }
}

class BillOfMaterialsDao(private val db: AppDatabase) {
    fun selectByProduk(kodeProduk: String): List<BillOfMaterialsEntity> =
        db.query("SELECT * FROM bill_of_materials WHERE kodeProduk = ? AND isDeleted = 0 ORDER BY urutanProses, rowid", kodeProduk) {
            BillOfMaterialsEntity(
                it.getString("id"), it.getString("kodeProduk"), it.getString("kodeBahan"), it.getString("varianId"), it.getDouble("qty"),
                it.getString("satuan"), it.getString("lokasi"), it.getInt("urutanProses"), it.getInt("isDeleted"), it.getLong("timestamp")
            )
        }

    /** Number of active material lines per product kode. */
    fun countPerProduk(): Map<String, Int> =
        db.query("SELECT kodeProduk, COUNT(*) FROM bill_of_materials WHERE isDeleted = 0 GROUP BY kodeProduk") { it.getString(1) to it.getInt(2) }.toMap()

    fun upsert(e: BillOfMaterialsEntity) {
        db.update(
            "INSERT INTO bill_of_materials(id, kodeProduk, kodeBahan, varianId, qty, satuan, lokasi, urutanProses, isDeleted, timestamp) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ON CONFLICT(id) DO UPDATE SET kodeBahan = excluded.kodeBahan, varianId = excluded.varianId, " +
                "qty = excluded.qty, satuan = excluded.satuan, lokasi = excluded.lokasi, urutanProses = excluded.urutanProses, " +
                "isDeleted = excluded.isDeleted, timestamp = excluded.timestamp",
            e.id, e.kodeProduk, e.kodeBahan, e.varianId, e.qty, e.satuan, e.lokasi, e.urutanProses, e.isDeleted, e.timestamp
        )
    }
}

class ProductionOrderDao(private val db: AppDatabase) {
    private fun row(rs: ResultSet) = ProductionOrderEntity(
        rs.getString("id"), rs.getString("noSpk"), rs.getString("tanggal"), rs.getString("kodeProduk"), rs.getDouble("qtyRencana"),
        rs.getDouble("qtySelesai"), rs.getDouble("qtyGagal"), rs.getString("status"), rs.getString("tipeProduksi"), rs.getString("rekananId"),
        rs.getString("lokasi"), rs.getDouble("biayaProduksi"), rs.getDouble("totalOverhead"), rs.getString("tglKirim"), rs.getString("tglTerima"),
        rs.getString("tglMulai"), rs.getString("tglSelesai"), rs.getString("keterangan"), rs.getString("userId"), rs.getInt("isDeleted"),
        rs.getLong("timestamp")
    )

    /** Active orders, newest first. */
    fun selectAllList(): List<ProductionOrderEntity> =
        db.query("SELECT * FROM production_order WHERE isDeleted = 0 ORDER BY tanggal DESC, noSpk DESC", map = ::row)

    fun selectByNoSpk(noSpk: String): ProductionOrderEntity? =
        db.query("SELECT * FROM production_order WHERE noSpk = ?", noSpk, map = ::row).firstOrNull()

    fun upsert(e: ProductionOrderEntity) {
        db.update(
            "INSERT INTO production_order(id, noSpk, tanggal, kodeProduk, qtyRencana, qtySelesai, qtyGagal, status, tipeProduksi, rekananId, " +
                "lokasi, biayaProduksi, totalOverhead, tglKirim, tglTerima, tglMulai, tglSelesai, keterangan, userId, isDeleted, timestamp) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ON CONFLICT(id) DO UPDATE SET noSpk = excluded.noSpk, " +
                "tanggal = excluded.tanggal, kodeProduk = excluded.kodeProduk, qtyRencana = excluded.qtyRencana, qtySelesai = excluded.qtySelesai, " +
                "qtyGagal = excluded.qtyGagal, status = excluded.status, tipeProduksi = excluded.tipeProduksi, rekananId = excluded.rekananId, " +
                "lokasi = excluded.lokasi, biayaProduksi = excluded.biayaProduksi, totalOverhead = excluded.totalOverhead, tglKirim = excluded.tglKirim, " +
                "tglTerima = excluded.tglTerima, tglMulai = excluded.tglMulai, tglSelesai = excluded.tglSelesai, keterangan = excluded.keterangan, " +
                "userId = excluded.userId, isDeleted = excluded.isDeleted, timestamp = excluded.timestamp",
            e.id, e.noSpk, e.tanggal, e.kodeProduk, e.qtyRencana, e.qtySelesai, e.qtyGagal, e.status, e.tipeProduksi, e.rekananId,
            e.lokasi, e.biayaProduksi, e.totalOverhead, e.tglKirim, e.tglTerima, e.tglMulai, e.tglSelesai, e.keterangan, e.userId,
            e.isDeleted, e.timestamp
        )
    }
}

class ProductionPlanDao(private val db: AppDatabase) {
    fun selectByNoSpk(noSpk: String): List<ProductionPlanEntity> =
        db.query("SELECT * FROM production_plan WHERE noSpk = ? AND isDeleted = 0 ORDER BY rowid", noSpk) {
            ProductionPlanEntity(it.getString("id"), it.getString("noSpk"), it.getString("kodeProduk"), it.getString("varianId"), it.getDouble("qtyRencana"))
        }

    fun insert(p: ProductionPlanEntity) {
        db.update(
            "INSERT INTO production_plan(id, noSpk, kodeProduk, varianId, qtyRencana, isDeleted) VALUES (?, ?, ?, ?, ?, ?)",
            p.id, p.noSpk, p.kodeProduk, p.varianId, p.qtyRencana, p.isDeleted
        )
    }
}

class ProductionMaterialUseDao(private val db: AppDatabase) {
    private fun row(rs: ResultSet) = ProductionMaterialUseEntity(
        rs.getString("id"), rs.getString("noSpk"), rs.getString("kodeBahan"), rs.getDouble("qty"), rs.getString("lokasi"),
        rs.getString("varianId"), rs.getString("tanggal"), rs.getInt("urutan"), rs.getLong("timestamp"), rs.getString("satuan"),
        rs.getInt("isDeleted")
    )

    fun selectById(id: String): ProductionMaterialUseEntity? =
        db.query("SELECT * FROM production_material_use WHERE id = ?", id, map = ::row).firstOrNull()

    /** Active rows of the order in their sequence. */
    fun selectByNoSpk(noSpk: String): List<ProductionMaterialUseEntity> =
        db.query("SELECT * FROM production_material_use WHERE noSpk = ? AND isDeleted = 0 ORDER BY urutan, rowid", noSpk, map = ::row)

    /** Inserts or updates the row; a row without satuan takes the satuan of its bahan. */
    fun upsert(e: ProductionMaterialUseEntity) {
        db.update(
            "INSERT INTO production_material_use(id, noSpk, kodeBahan, varianId, qty, satuan, lokasi, tanggal, urutan, isDeleted, timestamp) " +
                "VALUES (?, ?, ?, ?, ?, COALESCE(?, (SELECT satuan FROM barang WHERE kode = ? AND isDeleted = 0)), ?, ?, ?, ?, ?) " +
                "ON CONFLICT(id) DO UPDATE SET kodeBahan = excluded.kodeBahan, varianId = excluded.varianId, qty = excluded.qty, " +
                "satuan = excluded.satuan, lokasi = excluded.lokasi, tanggal = excluded.tanggal, urutan = excluded.urutan, " +
                "isDeleted = excluded.isDeleted, timestamp = excluded.timestamp",
            e.id, e.noSpk, e.kodeBahan, e.varianId, e.qty, e.satuan, e.kodeBahan, e.lokasi, e.tanggal, e.urutan, e.isDeleted, e.timestamp
        )
    }
}

class ProductionOverheadCostDao(private val db: AppDatabase) {
    fun selectByNoSpk(noSpk: String): List<ProductionOverheadCostEntity> =
        db.query("SELECT * FROM production_overhead_cost WHERE noSpk = ? AND isDeleted = 0 ORDER BY createdAt, rowid", noSpk) {
            ProductionOverheadCostEntity(
                it.getString("id"), it.getString("noSpk"), it.getString("nama"), it.getDouble("biaya"), it.getString("kodeAkunBayar"),
                it.getLong("createdAt"), it.getInt("isDeleted"), it.getInt("isSynced")
            )
        }

    fun deleteByNoSpk(noSpk: String) {
        db.update("DELETE FROM production_overhead_cost WHERE noSpk = ?", noSpk)
    }

    fun upsert(e: ProductionOverheadCostEntity) {
        db.update(
            "INSERT OR REPLACE INTO production_overhead_cost(id, noSpk, nama, biaya, kodeAkunBayar, createdAt, isDeleted, isSynced) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
            e.id, e.noSpk, e.nama, e.biaya, e.kodeAkunBayar, e.createdAt, e.isDeleted, e.isSynced
        )
    }
}

class ProductionResultDao(private val db: AppDatabase) {
    fun selectByNoSpk(noSpk: String): List<ProductionResultEntity> =
        db.query("SELECT * FROM production_result WHERE noSpk = ? ORDER BY createdAt, rowid", noSpk) {
            ProductionResultEntity(
                it.getString("id"), it.getString("noSpk"), it.getString("kodeProduk"), it.getDouble("qty"), it.getDouble("qtyGagal"),
                it.getString("lokasi"), it.getString("tanggalInput"), it.getString("inputBy"), it.getString("varianId"), it.getLong("createdAt")
            )
        }

    fun upsert(e: ProductionResultEntity) {
        db.update(
            "INSERT OR REPLACE INTO production_result(id, noSpk, kodeProduk, varianId, qty, qtyGagal, lokasi, tanggalInput, inputBy, createdAt) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            e.id, e.noSpk, e.kodeProduk, e.varianId, e.qty, e.qtyGagal, e.lokasi, e.tanggalInput, e.inputBy, e.createdAt
        )
    }
}
