package snr.keikopos.feature

/** Where a section sends the shell: back to Beranda, or to the dashboard. */
enum class NavigationItem { HOME, Dashboard }
