package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.focus.FocusRequester
import cafe.adriel.voyager.navigator.Navigator
import snr.keikopos.feature.transaksi.kas_keluar.KasKeluarFullScreenBinding
import snr.keikopos.feature.transaksi.kas_keluar.KasMasukFullScreenBinding

// Top app bar row content for the sales screen, which picks landscape or portrait action panels by screen width.
@Composable
private fun penjualanTopAppBarActions(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    showPpobPanel: Boolean,
    isWideScreenDelegate: State<Boolean>,
    showPpobSheetDelegate: MutableState<Boolean>,
    discAkhirFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester,
    noHpFocusRequester: FocusRequester,
    navigator: Navigator?,
) {
    Row {
        // Reading the delegate here makes the row recompose when the width class changes.
        val isWideScreen by isWideScreenDelegate
        // Only the wide layout receives the focus requesters for final discount, cash and phone
        // number.
        if (isWideScreen) {
            PenjualanLandscapeActions(
                state = state,
                viewModel = viewModel,
                discAkhirFocusRequester = discAkhirFocusRequester,
                cashFocusRequester = cashFocusRequester,
                noHpFocusRequester = noHpFocusRequester,
                onKasKeluarClick = {
                    if (state.cartItems.isNotEmpty()) {
                        // With items in the cart, the screen is not left directly; the view model
                        // gets the "kas_keluar" key and decides what happens next.
                        viewModel.requestKasNavigation("kas_keluar")
                    } else {
                        // An empty cart has nothing to lose, so the cash-out screen is pushed at
                        // once. With a null navigator the click does nothing.
                        navigator?.push(KasKeluarFullScreenBinding())
                    }
                },
                onKasMasukClick = {
                    if (state.cartItems.isNotEmpty()) {
                        viewModel.requestKasNavigation("kas_masuk")
                    } else {
                        navigator?.push(KasMasukFullScreenBinding())
                    }
                },
            )
        } else {
            // Only the narrow layout carries the PPOB sheet, pending list and history toggle. The
            // cash in/out rule matches the wide layout.
            PenjualanPortraitActions(
                showPpobPanel = showPpobPanel,
                onShowPpobSheet = { showPpobSheetDelegate.value = true },
                onOpenPendingList = { viewModel.openPendingList() },
                onToggleHistory = { viewModel.toggleHistory() },
                showHistory = state.showHistory,
                onKasKeluarClick = {
                    if (state.cartItems.isNotEmpty()) {
                        viewModel.requestKasNavigation("kas_keluar")
                    } else {
                        navigator?.push(KasKeluarFullScreenBinding())
                    }
                },
                onKasMasukClick = {
                    if (state.cartItems.isNotEmpty()) {
                        viewModel.requestKasNavigation("kas_masuk")
                    } else {
                        navigator?.push(KasMasukFullScreenBinding())
                    }
                },
            )
        }
    }
}
