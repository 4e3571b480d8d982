/*
 * Builds each repository once, eagerly, when the switcher itself is constructed. The properties
 * and the get functions return those same instances, so callers asking one switcher share one
 * object per repository. The local names are aliases of the plain ones, not separate repositories.
 */
package snr.keikopos.shared.repository

/**
 * Hands out the repositories. The online/server mode is not rebuilt: every repository is the local one,
 * so the program runs whole on this machine. Both access forms exist (`xRepository` and `getXRepository()`).
 */
class RepositorySwitcher {
    @get:JvmName("barangRepositoryProperty") val barangRepository = BarangRepository()
    @get:JvmName("jenisRepositoryProperty") val jenisRepository = JenisRepository()
    @get:JvmName("lokasiRepositoryProperty") val lokasiRepository = LokasiRepository()
    @get:JvmName("supplierRepositoryProperty") val supplierRepository = SupplierRepository()
    @get:JvmName("perusahaanRepositoryProperty") val perusahaanRepository = PerusahaanRepository()
    @get:JvmName("userRepositoryProperty") val userRepository = UserRepository()
    @get:JvmName("hakAksesRepositoryProperty") val hakAksesRepository = HakAksesRepository()
    @get:JvmName("customerRepositoryProperty") val customerRepository = CustomerRepository()
    @get:JvmName("coARepositoryProperty") val coARepository = CoARepository()
    @get:JvmName("jualRepositoryProperty") val jualRepository = JualRepository()
    /**
     * Holds the jualRepository instance itself, so getLocalJualRepository() and
     * getJualRepository() return one object. The two retur pairs below alias their plain fields
     * the same way.
     */
    @get:JvmName("localJualRepositoryProperty") val localJualRepository = jualRepository
    /**
     * The property is edcRepository, so its default getter, getEdcRepository, would differ in case
     * from getEDCRepository and not clash. The JvmName keeps the same Property form as the rest.
     */
    @get:JvmName("eDCRepositoryProperty") val edcRepository = EDCRepository()
    @get:JvmName("mopulPrepaidRepositoryProperty") val mopulPrepaidRepository = MopulPrepaidRepository()
    @get:JvmName("mopulPostpaidRepositoryProperty") val mopulPostpaidRepository = MopulPostpaidRepository()
    @get:JvmName("kasRepositoryProperty") val kasRepository = KasRepository()
    @get:JvmName("piutangRepositoryProperty") val piutangRepository = PiutangRepository()
    @get:JvmName("hutangRepositoryProperty") val hutangRepository = HutangRepository()
    @get:JvmName("jurnalRepositoryProperty") val jurnalRepository = JurnalRepository()
    @get:JvmName("returJualRepositoryProperty") val returJualRepository = ReturJualRepository()
    @get:JvmName("localReturJualRepositoryProperty") val localReturJualRepository = returJualRepository
    @get:JvmName("returBeliRepositoryProperty") val returBeliRepository = ReturBeliRepository()
    @get:JvmName("localReturBeliRepositoryProperty") val localReturBeliRepository = returBeliRepository
    @get:JvmName("beliRepositoryProperty") val beliRepository = BeliRepository()
    @get:JvmName("stockOpnameRepositoryProperty") val stockOpnameRepository = StockOpnameRepository()
    @get:JvmName("transferStockRepositoryProperty") val transferStockRepository = TransferStockRepository()
    @get:JvmName("billOfMaterialsRepositoryProperty") val billOfMaterialsRepository = BillOfMaterialsRepository()
    @get:JvmName("productionOrderRepositoryProperty") val productionOrderRepository = ProductionOrderRepository()
    @get:JvmName("rekananRepositoryProperty") val rekananRepository = RekananRepository()

    @get:JvmName("laporanNativeRepositoryProperty") val laporanNativeRepository = LaporanNativeRepository()
    /**
     * Each getter returns the field above, so repeated calls give the same instance and never
     * build a new one.
     */
    fun getBarangRepository(): BarangRepository = barangRepository
    fun getJenisRepository(): JenisRepository = jenisRepository
    fun getLokasiRepository(): LokasiRepository = lokasiRepository
    fun getSupplierRepository(): SupplierRepository = supplierRepository
    fun getPerusahaanRepository(): PerusahaanRepository = perusahaanRepository
    fun getUserRepository(): UserRepository = userRepository
    fun getHakAksesRepository(): HakAksesRepository = hakAksesRepository
    fun getCustomerRepository(): CustomerRepository = customerRepository
    fun getCoARepository(): CoARepository = coARepository
    fun getJualRepository(): JualRepository = jualRepository
    /**
     * Returns the alias, which is the JualRepository that getJualRepository() already returns.
     */
    fun getLocalJualRepository(): JualRepository = localJualRepository
    fun getEDCRepository(): EDCRepository = edcRepository
    fun getMopulPrepaidRepository(): MopulPrepaidRepository = mopulPrepaidRepository
    fun getMopulPostpaidRepository(): MopulPostpaidRepository = mopulPostpaidRepository
    fun getKasRepository(): KasRepository = kasRepository
    fun getPiutangRepository(): PiutangRepository = piutangRepository
    fun getHutangRepository(): HutangRepository = hutangRepository
    fun getJurnalRepository(): JurnalRepository = jurnalRepository
    fun getReturJualRepository(): ReturJualRepository = returJualRepository
    fun getLocalReturJualRepository(): ReturJualRepository = localReturJualRepository
    fun getReturBeliRepository(): ReturBeliRepository = returBeliRepository
    fun getLocalReturBeliRepository(): ReturBeliRepository = localReturBeliRepository
    fun getBeliRepository(): BeliRepository = beliRepository
    fun getStockOpnameRepository(): StockOpnameRepository = stockOpnameRepository
    fun getTransferStockRepository(): TransferStockRepository = transferStockRepository
    fun getBillOfMaterialsRepository(): BillOfMaterialsRepository = billOfMaterialsRepository
    fun getProductionOrderRepository(): ProductionOrderRepository = productionOrderRepository
    fun getRekananRepository(): RekananRepository = rekananRepository
    fun getLaporanNativeRepository(): LaporanNativeRepository = laporanNativeRepository
}
