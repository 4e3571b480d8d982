package snr.keikopos.feature.laporan.penjualan

/** Detail level of the "Sales Sumaries" reports. */
enum class SalesSummaryLevel { SUMMARY, BKP_NON_BKP, NO_DETAIL, WITH_DETAIL, MORE_DETAIL }

/** Grouping of the grouped sales reports. */
enum class SalesGroupBy { CARA_BAYAR, BARANG, CUSTOMER, TIPE_CUSTOMER, SALES_STOCK, SALES_USERS, TOP_SALES }
