/*
 * Thin suspend wrappers over the local database DAOs for master data, each moving its work onto
 * Dispatchers.IO so callers may run on the UI thread. Adds build the record here, with a fresh
 * random UUID as id and a trimmed, upper-cased code. User passwords are compared inside the
 * repository and are not handed out.
 */
package snr.keikopos.shared.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.db.entities.PerusahaanEntity
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.models.JenisModel
import snr.keikopos.models.LokasiModel
import snr.keikopos.models.SupplierModel
import java.util.UUID

class JenisRepository {
    suspend fun getJenisList(): List<JenisModel> = withContext(Dispatchers.IO) { DatabaseHelper.database.jenisDao().selectAll() }

    suspend fun addJenis(kode: String, nama: String): JenisModel = withContext(Dispatchers.IO) {
        // Trimming before upper-casing makes " abc " and "ABC" the same code; an all-blank code
        // fails the require below with an IllegalArgumentException.
        val k = kode.trim().uppercase()
        require(k.isNotEmpty()) { "Kode jenis kosong" }
        JenisModel(UUID.randomUUID().toString(), k, nama.trim()).also { DatabaseHelper.database.jenisDao().insert(it) }
    }
}

class LokasiRepository {
    suspend fun getLokasiList(): List<LokasiModel> = withContext(Dispatchers.IO) { DatabaseHelper.database.lokasiDao().selectAll() }
}

class SupplierRepository {
    suspend fun getSupplierList(): List<SupplierModel> = withContext(Dispatchers.IO) { DatabaseHelper.database.supplierDao().selectAll() }

    /** Adds a supplier (kode upper-cased, must be new) and returns it. */
    suspend fun addSupplier(kode: String, nama: String): SupplierModel = withContext(Dispatchers.IO) {
        val k = kode.trim().uppercase()
        require(k.isNotEmpty()) { "Kode supplier kosong" }
        // The fourth value is 0.0 for every new supplier, and the id is a fresh UUID, not the
        // code.
        SupplierModel(UUID.randomUUID().toString(), k, nama.trim(), 0.0).also { DatabaseHelper.database.supplierDao().insert(it) }
    }

    /**
     * Emits one snapshot of the list and completes, so a collector sees later inserts only when it
     * collects again.
     */
    fun getSupplierFlow(): Flow<List<SupplierModel>> = flow { emit(DatabaseHelper.database.supplierDao().selectAll()) }.flowOn(Dispatchers.IO)
}

class PerusahaanRepository {
    suspend fun getPerusahaan(): PerusahaanEntity? = withContext(Dispatchers.IO) { DatabaseHelper.database.perusahaanDao().select() }
}

/**
 * getAllUsers blanks the password on a data-class copy and leaves the stored row alone.
 * checkPassword reads the full row by id; an id with no row gives null, which never equals the
 * typed string, so the answer is false.
 */
class UserRepository {
    /** The active users without their passwords, so no screen state holds one; [checkPassword] checks a typed one. */
    suspend fun getAllUsers(): List<UserEntity> = withContext(Dispatchers.IO) { DatabaseHelper.database.userDao().selectAll().map { it.copy(password = "") } }

    /** True when [password] is the stored password of the active user [id]. */
    suspend fun checkPassword(id: String, password: String): Boolean =
        withContext(Dispatchers.IO) { DatabaseHelper.database.userDao().selectById(id)?.password == password }
}

class HakAksesRepository {
    suspend fun getAllHakAkses(): List<HakAksesEntity> = withContext(Dispatchers.IO) { DatabaseHelper.database.hakAksesDao().selectAll() }
}
