package snr.keikopos.feature.produksi

import snr.keikopos.db.DatabaseHelper

// Soft delete: the row is kept and only flagged as deleted
internal suspend fun deleteMaterialUse(mId: String) {
    // A missing id is ignored, so deleting twice or deleting an unknown row does nothing.
    DatabaseHelper.database.productionMaterialUseDao().selectById(mId)?.let {
        DatabaseHelper.database.productionMaterialUseDao().upsert(it.copy(isDeleted = 1))
    }
}
