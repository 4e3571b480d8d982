package snr.keikopos.data

import snr.keikopos.db.AppDatabase
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.db.entities.PerusahaanEntity
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.services.SubscriptionStandIn
import java.io.File
import java.util.Properties

/**
 * The running session: the user (nothing logs a user in, so it is the seeded administrator), that
 * user's access rights, the company, and the settings. Settings live in one properties file next to
 * the database, read at start and written by [save].
 */
class SessionManager(private val settingsFile: File = DatabaseHelper.settingsFile) {
    private val props = Properties()

    @get:JvmName("currentUserValue")
    val currentUser: UserEntity?
    @get:JvmName("currentHakAksesValue")
    val currentHakAkses: HakAksesEntity?
    @get:JvmName("currentPerusahaanValue")
    val currentPerusahaan: PerusahaanEntity?

    init {
        if (settingsFile.isFile) settingsFile.inputStream().use { props.load(it) }
        val db = DatabaseHelper.database
        currentUser = db.userDao().selectByUserId(AppDatabase.ADMIN_USER)
        currentHakAkses = currentUser?.level?.let { db.hakAksesDao().selectByLevel(it) }
        currentPerusahaan = db.perusahaanDao().select()
    }

    private val dir: File get() = settingsFile.absoluteFile.parentFile

    private fun str(key: String, default: String) = props.getProperty(key) ?: default
    private fun bool(key: String, default: Boolean) = props.getProperty(key)?.toBoolean() ?: default
    private fun put(key: String, value: Any) { props.setProperty(key, value.toString()) }

    fun getCurrentUser(): UserEntity? = currentUser
    fun getCurrentHakAkses(): HakAksesEntity? = currentHakAkses
    fun getCurrentPerusahaan(): PerusahaanEntity? = currentPerusahaan

    @get:JvmName("userIdValue")
    val userId: String? get() = currentUser?.userId
    fun getUserId(): String? = userId

    @get:JvmName("lokasiValue")
    val lokasi: String get() = getLokasi()
    fun getLokasi(): String = str(KEY_LOKASI, "TK")
    fun setLokasi(value: String) = put(KEY_LOKASI, value)

    /** Store id, sent as the UID to the report server. */
    val id: String? get() = getStoreId()
    fun getStoreId(): String = str(KEY_STORE_ID, "1")
    fun setStoreId(value: String) = put(KEY_STORE_ID, value)

    fun getAutoQty(): Boolean = bool(KEY_AUTO_QTY, true)
    fun setAutoQty(value: Boolean) = put(KEY_AUTO_QTY, value)
    fun getAutoDisc(): Boolean = bool(KEY_AUTO_DISC, false)
    fun setAutoDisc(value: Boolean) = put(KEY_AUTO_DISC, value)
    fun getManualPrice(): Boolean = bool(KEY_MANUAL_PRICE, false)
    fun setManualPrice(value: Boolean) = put(KEY_MANUAL_PRICE, value)
    fun isCustomerInfoExpanded(): Boolean = bool(KEY_CUSTOMER_INFO, true)
    fun setCustomerInfoExpanded(value: Boolean) = put(KEY_CUSTOMER_INFO, value)
    fun isPpobExpanded(): Boolean = bool(KEY_PPOB_EXPANDED, false)
    fun setPpobExpanded(value: Boolean) = put(KEY_PPOB_EXPANDED, value)

    /** PPOB is on only while this key is set. */
    fun getIakApiKey(): String? = props.getProperty(KEY_IAK)?.takeIf { it.isNotBlank() }
    fun setIakApiKey(value: String) = put(KEY_IAK, value.trim())

    /** Report/sync server. */
    fun getBaseUrl(): String = str(KEY_BASE_URL, "http://127.0.0.1:8787/")
    fun setBaseUrl(value: String) = put(KEY_BASE_URL, value.trim())
    /** PPOB provider. */
    fun getPpobBaseUrl(): String = str(KEY_PPOB_URL, "http://127.0.0.1:8788/")
    fun setPpobBaseUrl(value: String) = put(KEY_PPOB_URL, value.trim())

    /** Where receipts are written (a device path or a file). */
    fun getReceiptPrinterPort(): String = str(KEY_RECEIPT_PORT, File(dir, "receipt-printer.txt").path)
    fun setReceiptPrinterPort(value: String) = put(KEY_RECEIPT_PORT, value.trim())
    /** Where labels are written (a device path or a file). */
    fun getLabelPrinterPort(): String = str(KEY_LABEL_PORT, File(dir, "label-printer.txt").path)
    fun setLabelPrinterPort(value: String) = put(KEY_LABEL_PORT, value.trim())

    /** Writes every setting to the settings file. */
    fun save() {
        dir.mkdirs()
        settingsFile.outputStream().use { props.store(it, "settings") }
    }

    /** True while the count of active items is below the plan's item limit. */
    fun canAddBarang(): Boolean =
        DatabaseHelper.database.barangDao().countActive() < SubscriptionStandIn.currentPlan().itemLimit

    companion object {
        private const val KEY_LOKASI = "lokasi"
        private const val KEY_STORE_ID = "storeId"
        private const val KEY_AUTO_QTY = "autoQty"
        private const val KEY_AUTO_DISC = "autoDisc"
        private const val KEY_MANUAL_PRICE = "manualPrice"
        private const val KEY_CUSTOMER_INFO = "customerInfoExpanded"
        private const val KEY_PPOB_EXPANDED = "ppobExpanded"
        private const val KEY_IAK = "iakApiKey"
        private const val KEY_BASE_URL = "baseUrl"
        private const val KEY_PPOB_URL = "ppobBaseUrl"
        private const val KEY_RECEIPT_PORT = "receiptPrinterPort"
        private const val KEY_LABEL_PORT = "labelPrinterPort"

        @Volatile
        private var instance: SessionManager? = null

        fun getInstance(): SessionManager =
            instance ?: synchronized(this) { instance ?: SessionManager().also { instance = it } }
    }
}
