/*
 * Orders customers by their nama value, using that field's natural ordering.
 */
package snr.keikopos.feature.sections

import snr.keikopos.models.CustomerModel

val customerNameComparator = compareBy<CustomerModel> { it.nama }
