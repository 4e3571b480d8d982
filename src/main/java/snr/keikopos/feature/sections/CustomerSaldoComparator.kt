package snr.keikopos.feature.sections

import snr.keikopos.models.CustomerModel

/**
 * Orders customers by saldo, lowest first.
 */
val customerSaldoComparator = compareBy<CustomerModel> { it.saldo }
