/*
 * Reads the chart of accounts and reads and writes customers and customer types, running every
 * database call on Dispatchers.IO. Reads are cold flows emitting one snapshot per collection, or
 * suspend lists. Writes trim input, reject duplicates by first reading the existing rows, then
 * insert.
 */
package snr.keikopos.shared.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.db.entities.AkunGroupEntity
import snr.keikopos.db.entities.AkunHeaderEntity
import snr.keikopos.db.entities.CustomerTypeEntity
import snr.keikopos.models.CustomerModel
import java.util.UUID

/** Chart of accounts. Both access forms exist: `allX` and `getAllX()`; each collection reads the database afresh. */
class CoARepository {
    private val db get() = DatabaseHelper.database

    /**
     * The JVM name keeps this getter from clashing with getAllGroups() below. Each access builds a
     * new flow that queries once per collection and completes; later changes are not pushed.
     */
    @get:JvmName("allGroupsProperty") val allGroups: Flow<List<AkunGroupEntity>> get() = flow { emit(db.akunDao().selectGroups()) }.flowOn(Dispatchers.IO)
    @get:JvmName("allHeadersProperty") val allHeaders: Flow<List<AkunHeaderEntity>> get() = flow { emit(db.akunDao().selectHeaders()) }.flowOn(Dispatchers.IO)
    /**
     * Soft-deleted accounts are dropped in memory after loading the full list.
     */
    @get:JvmName("allAkunProperty") val allAkun: Flow<List<AkunEntity>> get() = flow { emit(db.akunDao().selectAllList().filter { it.isDeleted == 0 }) }.flowOn(Dispatchers.IO)

    fun getAllGroups(): Flow<List<AkunGroupEntity>> = allGroups
    fun getAllHeaders(): Flow<List<AkunHeaderEntity>> = allHeaders
    fun getAllAkun(): Flow<List<AkunEntity>> = allAkun
}

class CustomerRepository {
    private val db get() = DatabaseHelper.database

    fun getCustomerFlow(): Flow<List<CustomerModel>> = flow { emit(db.customerDao().selectAll()) }.flowOn(Dispatchers.IO)

    suspend fun getCustomerList(): List<CustomerModel> = withContext(Dispatchers.IO) { db.customerDao().selectAll() }

    /** Adds a customer; the kode must be new. Returns it as stored. */
    suspend fun addCustomer(c: CustomerModel): CustomerModel = withContext(Dispatchers.IO) {
        // Kode is trimmed and uppercased before the checks and the insert, so " ab1 " is compared
        // and stored as "AB1".
        val kode = c.kode.trim().uppercase()
        require(kode.isNotEmpty() && c.nama.isNotBlank()) { "Kode dan nama customer wajib diisi" }
        // The duplicate check reads every customer and throws IllegalStateException; the blank
        // checks above throw IllegalArgumentException.
        check(db.customerDao().selectAll().none { it.kode == kode }) { "Kode $kode sudah dipakai" }
        // A given id is kept, a blank one gets a random UUID; the returned copy is the one
        // inserted.
        c.copy(id = c.id.ifBlank { UUID.randomUUID().toString() }, kode = kode, nama = c.nama.trim())
            .also { db.customerDao().insert(it, System.currentTimeMillis()) }
    }

    /** Adds a customer type; the nama must be new. Returns it as stored. */
    suspend fun addCustomerType(nama: String): CustomerTypeEntity = withContext(Dispatchers.IO) {
        require(nama.isNotBlank()) { "Nama tipe wajib diisi" }
        // Names compare case-insensitively after trimming, so " retail " is refused when "Retail"
        // exists.
        check(db.customerTypeDao().selectAll().none { it.nama.equals(nama.trim(), true) }) { "Tipe ${nama.trim()} sudah ada" }
        CustomerTypeEntity(UUID.randomUUID().toString(), nama.trim(), 0).also { db.customerTypeDao().insert(it) }
    }

    /** Changes a customer's nama, alamat, tlp and type (the kode stays). */
    suspend fun updateCustomer(c: CustomerModel) = withContext(Dispatchers.IO) {
        require(c.nama.isNotBlank()) { "Nama customer wajib diisi" }
        // Only nama is checked and trimmed; the rest of the model goes to update as given.
        db.customerDao().update(c.copy(nama = c.nama.trim()), System.currentTimeMillis())
    }
}
