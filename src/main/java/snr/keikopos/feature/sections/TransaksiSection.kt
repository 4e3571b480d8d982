/*
 * A Compose screen that shows a permission-filtered grid of transaction menu cards and routes each
 * tap to a separate window, a pushed Voyager screen or an inline panel. TransaksiSection holds one
 * nullable String state naming the inline panel. Null shows the grid from TransaksiMenuGrid, and
 * any other value is matched in AnimatedContent to a panel whose onBack sets it back to null. The
 * tap handler decides by the card title and by CommonUiDimens.isWideScreen(): on wide screens it
 * sets the state, on others it pushes a full-screen binding. A title matched by no branch falls
 * through to PlaceholderTransaksiScreen.
 */
package snr.keikopos.feature.sections

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import keikopos.composeapp.generated.resources.Res
import keikopos.composeapp.generated.resources.ic_folder
import keikopos.composeapp.generated.resources.ic_hutang
import keikopos.composeapp.generated.resources.ic_money
import keikopos.composeapp.generated.resources.ic_opname
import keikopos.composeapp.generated.resources.ic_piutang
import keikopos.composeapp.generated.resources.ic_purchase
import keikopos.composeapp.generated.resources.ic_report
import keikopos.composeapp.generated.resources.ic_return_purchase
import keikopos.composeapp.generated.resources.ic_return_sales
import keikopos.composeapp.generated.resources.ic_sales
import keikopos.composeapp.generated.resources.ic_transfer
import keikopos.composeapp.generated.resources.ic_wallet
import org.jetbrains.compose.resources.painterResource
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.feature.akuntansi.jurnal.ProsesJurnalFullScreenBinding
import snr.keikopos.feature.akuntansi.jurnal.ProsesJurnalScreen
import snr.keikopos.feature.akuntansi.jurnal_umum.JurnalUmumFullScreenBinding
import snr.keikopos.feature.akuntansi.jurnal_umum.JurnalUmumScreen
import snr.keikopos.feature.produksi.ProductionLabels
import snr.keikopos.feature.produksi.SPKFullScreenBinding
import snr.keikopos.feature.produksi.SPKScreen
import snr.keikopos.feature.transaksi.biaya_operasional.BiayaOperasionalFullScreenBinding
import snr.keikopos.feature.transaksi.biaya_operasional.BiayaOperasionalScreen
import snr.keikopos.feature.transaksi.kas_keluar.KasKeluarFullScreenBinding
import snr.keikopos.feature.transaksi.kas_keluar.KasKeluarScreen
import snr.keikopos.feature.transaksi.kas_keluar.KasMasukFullScreenBinding
import snr.keikopos.feature.transaksi.kas_keluar.KasMasukScreen
import snr.keikopos.feature.transaksi.pembayaran_hutang.PembayaranHutangFullScreenBinding
import snr.keikopos.feature.transaksi.pembayaran_hutang.PembayaranHutangScreen
import snr.keikopos.feature.transaksi.pembelian.PembelianFullScreenBinding
import snr.keikopos.feature.transaksi.penerimaan_piutang.PenerimaanPiutangFullScreenBinding
import snr.keikopos.feature.transaksi.penerimaan_piutang.PenerimaanPiutangScreen
import snr.keikopos.feature.transaksi.penjualan.PenjualanFullScreenBinding
import snr.keikopos.feature.transaksi.penjualan.PenjualanWindowLauncher
import snr.keikopos.feature.transaksi.returbeli.ReturBeliFullScreenBinding
import snr.keikopos.feature.transaksi.returjual.ReturJualFullScreenBinding
import snr.keikopos.feature.transaksi.stock_opname.StockOpnameFullScreenBinding
import snr.keikopos.feature.transaksi.stock_opname.StockOpnameScreen
import snr.keikopos.feature.transaksi.transfer_stock.TransferStockFullScreenBinding
import snr.keikopos.feature.transaksi.transfer_stock.TransferStockScreen
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.theme.errorSoft
import snr.keikopos.theme.neonAqua
import snr.keikopos.theme.night700
import snr.keikopos.theme.night800
import snr.keikopos.theme.primary
import snr.keikopos.theme.successSoft
import snr.keikopos.theme.violet
import snr.keikopos.util.BackHandler

@Composable
fun TransaksiSection(sessionManager: SessionManager) {
    // Null means the menu grid is shown; any other value is the title of the inline panel to show.
    // Because it is held by remember rather than rememberSaveable, it resets to null whenever this
    // composable leaves composition.
    var currentSubScreen by remember { mutableStateOf<String?>(null) }

    // Intercepts back only while a panel is open, and returns to the grid by clearing the state;
    // on the grid itself the back press is left to outer handlers.
    BackHandler(enabled = currentSubScreen != null) {
        currentSubScreen = null
    }

    // Gives the production menu title, and that title is also a routing key below.
    // TransaksiMenuGrid computes the same value from the same tipeUsaha, so the title a card sends
    // matches the branch that handles it.
    val labels = ProductionLabels.get(sessionManager.currentPerusahaan?.tipeUsaha)
    // currentOrThrow throws if this composable is placed where no Voyager Navigator is provided.
    val navigator = LocalNavigator.currentOrThrow

    // Animates between the grid and the panels, keyed on currentSubScreen, so each change of the
    // state string triggers one transition.
    AnimatedContent(
        targetState = currentSubScreen,
        label = "TransaksiNav",
        transitionSpec = {
            if (targetState != null) {
                // Opening a panel: the new content slides in from one full height below while the
                // old content slides out upward, each combined with a fade.
                slideInVertically { it } + fadeIn() togetherWith slideOutVertically { -it } + fadeOut()
            } else {
                // Returning to the grid reverses the motion: the grid enters from above and the
                // panel leaves downward.
                slideInVertically { -it } + fadeIn() togetherWith slideOutVertically { it } + fadeOut()
            }
        }
    ) { screen ->
        when (screen) {
            // Width is read inside the click lambda, so the inline-or-push choice reflects the
            // window size at tap time, not at composition time.
            null -> TransaksiMenuGrid(
                sessionManager = sessionManager,
                onNavigate = { label ->
                    val isWide = CommonUiDimens.isWideScreen()
                    when (label) {
                        "Penjualan" -> {
                            // Penjualan: jendela terpisah bila didukung, selain itu full-screen
                            if (PenjualanWindowLauncher.isSupported())
                                // Penjualan never sets the inline state; it opens its own window
                                // where the launcher reports support, and otherwise pushes a
                                // full-screen screen.
                                PenjualanWindowLauncher.openWindow()
                            else
                                navigator.push(PenjualanFullScreenBinding())
                        }
                        "Pembelian"    -> navigator.push(PembelianFullScreenBinding())
                        "Retur Jual"   -> navigator.push(ReturJualFullScreenBinding())
                        "Retur Beli"   -> navigator.push(ReturBeliFullScreenBinding())
                        "By Operasional" -> {
                            // Layar lebar → panel inline; selain itu → full-screen
                            if (isWide) currentSubScreen = "By Operasional"
                            else navigator.push(BiayaOperasionalFullScreenBinding())
                        }
                        "Kas Keluar" -> {
                            // Each string assigned here must equal a case string in the outer when
                            // exactly. A mismatch is not caught by the compiler and would send the
                            // user to the placeholder instead of the panel.
                            if (isWide) currentSubScreen = "Kas Keluar"
                            else navigator.push(snr.keikopos.feature.transaksi.kas_keluar.KasKeluarFullScreenBinding())
                        }
                        "Kas Masuk" -> {
                            if (isWide) currentSubScreen = "Kas Masuk"
                            else navigator.push(snr.keikopos.feature.transaksi.kas_keluar.KasMasukFullScreenBinding())
                        }
                        "Piutang" -> {
                            if (isWide) currentSubScreen = "Piutang"
                            else navigator.push(snr.keikopos.feature.transaksi.penerimaan_piutang.PenerimaanPiutangFullScreenBinding())
                        }
                        "Hutang" -> {
                            if (isWide) currentSubScreen = "Hutang"
                            else navigator.push(snr.keikopos.feature.transaksi.pembayaran_hutang.PembayaranHutangFullScreenBinding())
                        }
                        "Transfer" -> {
                            if (isWide) currentSubScreen = "Transfer"
                            else navigator.push(snr.keikopos.feature.transaksi.transfer_stock.TransferStockFullScreenBinding())
                        }
                        "Stock Opname" -> {
                            if (isWide) currentSubScreen = "Stock Opname"
                            else navigator.push(snr.keikopos.feature.transaksi.stock_opname.StockOpnameFullScreenBinding())
                        }
                        "Jurnal Umum" -> {
                            if (isWide) currentSubScreen = "Jurnal Umum"
                            else navigator.push(snr.keikopos.feature.akuntansi.jurnal_umum.JurnalUmumFullScreenBinding())
                        }
                        "Proses Jurnal" -> {
                            if (isWide) currentSubScreen = "Proses Jurnal"
                            else navigator.push(snr.keikopos.feature.akuntansi.jurnal.ProsesJurnalFullScreenBinding())
                        }
                        // A non-constant when branch is compared by equality in order, so it is
                        // checked only after all the literal titles above. If menuProduksi ever
                        // equals one of them, the earlier branch wins.
                        labels.menuProduksi -> {
                            if (isWide) currentSubScreen = labels.menuProduksi
                            else navigator.push(snr.keikopos.feature.produksi.SPKFullScreenBinding())
                        }
                        else -> currentSubScreen = label
                    }
                }
            )
            "By Operasional" -> {
                // Panel inline — dipakai pada layar lebar
                Box(Modifier.fillMaxSize()) {
                    // Box with fillMaxSize gives the panel the whole content area; its onBack does
                    // the same as the system back handler and returns to the grid.
                    BiayaOperasionalScreen(onBack = { currentSubScreen = null })
                }
            }
            "Kas Keluar" -> {
                Box(Modifier.fillMaxSize()) {
                    KasKeluarScreen(onBack = { currentSubScreen = null })
                }
            }
            "Kas Masuk" -> {
                Box(Modifier.fillMaxSize()) {
                    KasMasukScreen(onBack = { currentSubScreen = null })
                }
            }
            "Piutang" -> {
                Box(Modifier.fillMaxSize()) {
                    PenerimaanPiutangScreen(onBack = { currentSubScreen = null })
                }
            }
            "Hutang" -> {
                Box(Modifier.fillMaxSize()) {
                    PembayaranHutangScreen(onBack = { currentSubScreen = null })
                }
            }
            "Transfer" -> {
                Box(Modifier.fillMaxSize()) {
                    TransferStockScreen(onBack = { currentSubScreen = null })
                }
            }
            "Stock Opname" -> {
                Box(Modifier.fillMaxSize()) {
                    StockOpnameScreen(onBack = { currentSubScreen = null })
                }
            }
            "Jurnal Umum" -> {
                Box(Modifier.fillMaxSize()) {
                    JurnalUmumScreen(onBack = { currentSubScreen = null })
                }
            }
            "Proses Jurnal" -> {
                Box(Modifier.fillMaxSize()) {
                    ProsesJurnalScreen(onBack = { currentSubScreen = null })
                }
            }
            // Matched against the label computed on this composition, so the stored string opens
            // SPKScreen only while it equals the current menuProduksi value.
            labels.menuProduksi -> {
                // Panel inline — dipakai pada layar lebar
                Box(Modifier.fillMaxSize()) {
                    SPKScreen(onBack = { currentSubScreen = null })
                }
            }
            else -> {
                Box(Modifier.fillMaxSize()) {
                    // Reached for any stored title without its own branch; the raw string becomes
                    // the placeholder heading.
                    PlaceholderTransaksiScreen(title = screen, onBack = { currentSubScreen = null })
                }
            }
        }
    }
}

/**
 * Builds the card list, keeps only cards the current access rights allow, and lays them out in an
 * adaptive grid; each tap passes the card title to onNavigate.
 */
@Composable
private fun TransaksiMenuGrid(sessionManager: SessionManager, onNavigate: (String) -> Unit) {
    // May be null. Every hasPermission expression below then yields false, so every card is
    // filtered out and the grid renders empty.
    val hak = sessionManager.currentHakAkses
    val labels = ProductionLabels.get(sessionManager.currentPerusahaan?.tipeUsaha)
    // Rebuilt only when hak changes. A change in labels alone does not refresh the production
    // card's title or subtitle until hak changes.
    val menuItems = remember(hak) {
        // Permission keys do not always match the titles: Transfer checks "Penggunaan", Stock
        // Opname checks "Penyesuaian" and the production card checks "SPK". The titles here are
        // the routing keys used by onNavigate, so renaming one needs the matching branch renamed
        // too.
        listOf(
            TransaksiMenuItem("Penjualan", "Transaksi penjualan barang ke pelanggan.", Res.drawable.ic_sales, listOf("POS", "Kasir"), primary, hak?.hasPermission("Penjualan") ?: false),
            TransaksiMenuItem("Pembelian", "Penerimaan barang dari supplier.", Res.drawable.ic_purchase, listOf("PO", "Stok"), successSoft, hak?.hasPermission("Pembelian") ?: false),
            TransaksiMenuItem("Retur Jual", "Pengembalian barang dari customer.", Res.drawable.ic_return_sales, listOf("RJL"), errorSoft, hak?.hasPermission("ReturJual") ?: false),
            TransaksiMenuItem("Retur Beli", "Pengembalian barang ke supplier.", Res.drawable.ic_return_purchase, listOf("RBL"), night700, hak?.hasPermission("ReturBeli") ?: false),
            TransaksiMenuItem("Piutang", "Monitoring tagihan piutang customer.", Res.drawable.ic_piutang, listOf("A/R"), successSoft, hak?.hasPermission("Piutang") ?: false),
            TransaksiMenuItem("Hutang", "Kelola kewajiban hutang ke supplier.", Res.drawable.ic_hutang, listOf("A/P"), primary, hak?.hasPermission("Hutang") ?: false),
            TransaksiMenuItem("Transfer", "Mutasi stok antar gudang/cabang.", Res.drawable.ic_transfer, listOf("WHS"), night800, hak?.hasPermission("Penggunaan") ?: false),
            TransaksiMenuItem("Stock Opname", "Penyesuaian stok fisik vs sistem.", Res.drawable.ic_opname, listOf("Adj"), neonAqua, hak?.hasPermission("Penyesuaian") ?: false),
            TransaksiMenuItem("By Operasional", "Catat pengeluaran rutin operasional.", Res.drawable.ic_money, listOf("Ops"), neonAqua, hak?.hasPermission("ByOperasional") ?: false),
            TransaksiMenuItem("Kas Keluar", "Pencatatan pengeluaran kas.", Res.drawable.ic_wallet, listOf("KK"), errorSoft, hak?.hasPermission("KasKeluar") ?: false),
            TransaksiMenuItem("Kas Masuk", "Pencatatan penerimaan kas.", Res.drawable.ic_wallet, listOf("KM"), successSoft, hak?.hasPermission("KasMasuk") ?: false),
            TransaksiMenuItem("Jurnal Umum", "Pencatatan jurnal manual (double-entry).", Res.drawable.ic_report, listOf("Acc", "Jurnal"), neonAqua, hak?.hasPermission("JurnalUmum") ?: false),
            TransaksiMenuItem("Proses Jurnal", "Jalankan auto-jurnal batch processing.", Res.drawable.ic_report, listOf("Acc", "Auto"), violet, hak?.hasPermission("ProsesJurnal") ?: false),
            TransaksiMenuItem(labels.menuProduksi, labels.subtitle, Res.drawable.ic_folder, listOf("Prod"), night800, hak?.hasPermission("SPK") ?: false)
        ).filter { it.hasAccess }
    }
    // Adaptive columns fit as many cells as the minimum width allows. Ignoring spacing, a
    // 600dp-wide area gets 3 columns at 160dp but only 2 at 240dp.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(if (CommonUiDimens.isWideScreen()) 240.dp else 160.dp),
        contentPadding = PaddingValues(vertical = CommonUiDimens.spacingXXs),
        verticalArrangement   = Arrangement.spacedBy(CommonUiDimens.spacingMd),
        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)
    ) {
        // A card is clickable anywhere on its surface because clickable is applied to the
        // fillMaxSize modifier of the whole card.
        items(menuItems) { item ->
            CommonSurfaceCard(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable { onNavigate(item.title) }
            ) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The icon tile uses the item's accent colour at 30% alpha as a rounded
                        // background. This is the only place the accent colour appears.
                        Box(
                            modifier = Modifier
                                .size(40.dp)
                                .background(item.accentColor.copy(0.3f), RoundedCornerShape(CommonUiDimens.spacingSm)),
                            contentAlignment = Alignment.Center
                        ) {
                            // The tint replaces the icon's own colours with onSurface, so every
                            // icon looks the same colour and the items differ only by tile
                            // background.
                            Image(
                                painter            = painterResource(item.iconRes),
                                contentDescription = item.title,
                                modifier           = Modifier.size(24.dp),
                                colorFilter        = ColorFilter.tint(MaterialTheme.colorScheme.onSurface)
                            )
                        }
                        // The weighted spacer takes the leftover row width, pushing the arrow to
                        // the far end of the card.
                        Spacer(Modifier.weight(1f))
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(CommonUiDimens.spacingMd), MaterialTheme.colorScheme.onSurface.copy(0.6f))
                    }
                    Spacer(Modifier.height(CommonUiDimens.spacingSm))
                    // The title is limited to one line so card heights stay close within a grid
                    // row.
                    Text(item.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface, maxLines = 1)
                    Spacer(Modifier.height(CommonUiDimens.spacingXXs))
                    // The subtitle gets one more line on wide screens, where the larger minimum
                    // column width also gives more room.
                    Text(item.subtitle, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = if (CommonUiDimens.isWideScreen()) 3 else 2)
                    Spacer(Modifier.height(CommonUiDimens.spacingMd))
                    Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXXs)) {
                        // Each badge becomes a small rounded chip with a 10% onSurface background.
                        // Chips sit in a single Row in list order.
                        item.badges.forEach { badge ->
                            Box(modifier = Modifier.background(MaterialTheme.colorScheme.onSurface.copy(0.10f), RoundedCornerShape(6.dp)).padding(horizontal = CommonUiDimens.spacingSm, vertical = CommonUiDimens.spacingXXs)) {
                                Text(badge, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun PlaceholderTransaksiScreen(title: String, onBack: () -> Unit) {
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
            Text(title, style = MaterialTheme.typography.titleLarge)
        }
        Spacer(Modifier.height(CommonUiDimens.spacingSm))
        CommonSurfaceCard(modifier = Modifier.fillMaxWidth()) {
            // The notice embeds the title directly, so the text shown is the raw routing string.
            Text("Fitur $title sedang dalam proses implementasi.", style = MaterialTheme.typography.bodyMedium)
        }
    }
}
