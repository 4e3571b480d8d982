package snr.keikopos.feature.sections

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import snr.keikopos.feature.laporan.FilterConfig

// State readers and writers for the report screen, and a helper that fills the company name,
// address and phone into a report's data.

// ════════════════════════════════════════════════════════════════
//  MAIN SECTION
// ════════════════════════════════════════════════════════════════

private fun State<Boolean>.laporanSectionIsWideA() = value
private fun State<Boolean>.laporanSectionIsWideB() = value
private fun State<Boolean>.laporanSectionIsWideC() = value

/**
 * Reading or writing this property goes straight to the state's value, so an assignment triggers
 * recomposition of whatever reads that state.
 */
private var MutableState<String>.currentSubScreen: String
    get() = value
    set(v) { value = v }

private fun State<Boolean>.laporanMenuContentIsWide() = value

private var MutableState<Boolean>.showDialog: Boolean
    get() = value
    set(v) { value = v }
private var MutableState<Boolean>.showViewer: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<String>.reportUrl: String
    get() = value
    set(v) { value = v }
private var MutableState<String>.reportHtml: String
    get() = value
    set(v) { value = v }
private var MutableState<String>.selectedReport: String
    get() = value
    set(v) { value = v }
private var MutableState<FilterConfig>.filterConfig: FilterConfig
    get() = value
    set(v) { value = v }
private var MutableState<String>.dari: String
    get() = value
    set(v) { value = v }
private var MutableState<String>.sampai: String
    get() = value
    set(v) { value = v }
private var MutableState<String>.selectedJenis: String
    get() = value
    set(v) { value = v }
private var MutableState<String>.selectedLokasi: String
    get() = value
    set(v) { value = v }
private var MutableState<String>.selectedSupplier: String
    get() = value
    set(v) { value = v }
private var MutableState<String>.selectedSupplierNama: String
    get() = value
    set(v) { value = v }
private var MutableState<String>.selectedCustomer: String
    get() = value
    set(v) { value = v }
private var MutableState<String>.selectedCustomerNama: String
    get() = value
    set(v) { value = v }
private var MutableState<String>.selectedBarang: String
    get() = value
    set(v) { value = v }
private var MutableState<String>.selectedBarangNama: String
    get() = value
    set(v) { value = v }
private var MutableState<String>.selectedSort: String
    get() = value
    set(v) { value = v }
private var MutableState<String>.selectedUserId: String
    get() = value
    set(v) { value = v }
private var MutableState<String>.selectedStatus: String
    get() = value
    set(v) { value = v }
private var MutableState<Boolean>.selectedCompareMode: Boolean
    get() = value
    set(v) { value = v }
private var MutableState<String>.selectedAkun: String
    get() = value
    set(v) { value = v }
private var MutableState<String>.selectedTipeProduksi: String
    get() = value
    set(v) { value = v }
private var MutableState<String>.selectedMutasiFilter: String
    get() = value
    set(v) { value = v }
private var MutableState<String>.selectedTipeCustomer: String
    get() = value
    set(v) { value = v }
/**
 * Like the other filter and selection properties here, this only forwards to the state's value and
 * adds no checks or defaults.
 */
private var MutableState<String>.pendingFilePath: String
    get() = value
    set(v) { value = v }

/**
 * Sets the sub-screen through the property above, so it has the same effect as assigning the
 * state's value directly.
 */
private fun MutableState<String>.onSubScreenChange(it: String) { currentSubScreen = it }
