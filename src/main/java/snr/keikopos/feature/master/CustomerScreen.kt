/*
 * Lists customers from the repository, filtered by a search text and sorted by name or kode, and
 * opens a dialog to add or edit one. Tambah or a tapped row puts a CustomerModel into editing. An
 * empty id marks the customer as new, which decides between addCustomer and updateCustomer and
 * whether kode can be edited. The dialog can also create a customer type and select it at once. A
 * successful save increments reload, which refetches both customers and types; validation failures
 * come back from the repositories as exceptions and are shown in red inside the dialog.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.db.entities.CustomerTypeEntity
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.models.CustomerModel

/** Customer master: search, add and edit customers (by name, or by kode). */
@Composable
fun CustomerScreen(onBack: () -> Unit, isSelectMode: Boolean = false) {
    val repo = LocalRepositorySwitcher.current.customerRepository
    val barangRepo = LocalRepositorySwitcher.current.barangRepository
    val scope = rememberCoroutineScope()
    // A counter used only as an effect key; incrementing it refetches the data.
    var reload by remember { mutableIntStateOf(0) }
    var list by remember { mutableStateOf(emptyList<CustomerModel>()) }
    var search by remember { mutableStateOf("") }
    var byKode by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<CustomerModel?>(null) }
    // Shared by the type save and the customer save; every way of closing the dialog sets it back
    // to null.
    var error by remember { mutableStateOf<String?>(null) }
    var types by remember { mutableStateOf(emptyList<CustomerTypeEntity>()) }
    // Customers come from the customer repository but types from the barang repository; both
    // reload together.
    LaunchedEffect(reload) { list = repo.getCustomerList(); types = barangRepo.getCustomerTypes() }
    Column(Modifier.fillMaxSize()) {
        CommonTopAppBar("Customer", "${list.size} customer", onBack)
        Row(Modifier.padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CommonCompactOutlinedInput(value = search, onValueChange = { search = it }, label = "Cari", modifier = Modifier.weight(1f))
            TextButton(onClick = { byKode = !byKode }) { Text(if (byKode) "Urut: Kode" else "Urut: Nama") }
            // Opens the dialog on a blank CustomerModel; the dialog treats a customer with an
            // empty id as new.
            Button(onClick = { editing = CustomerModel() }) { Text("Tambah") }
        }
        LazyColumn(Modifier.fillMaxSize()) {
            // The filter and sort run over the full list on every recomposition. A blank search
            // shows everyone; otherwise a customer stays when its nama or kode contains the text,
            // ignoring case, so "bud" matches "Budi".
            items(list.filter { search.isBlank() || it.nama.contains(search, true) || it.kode.contains(search, true) }
                .sortedWith(if (byKode) compareBy { it.kode } else compareBy { it.nama })) { c ->
                Column(Modifier.fillMaxWidth().clickable { editing = c }.padding(8.dp)) {
                    Text("${c.kode} - ${c.nama}", fontWeight = FontWeight.SemiBold)
                    // A missing type, address or phone is skipped, and the rest are joined by two
                    // spaces.
                    Text(listOfNotNull(c.customerTypeNama, c.alamat, c.tlp).joinToString("  "), color = Color.Gray)
                }
                HorizontalDivider()
            }
        }
    }
    // The dialog shows while editing is non-null. Each field state is keyed on c, so opening a
    // different customer seeds the fields from that customer instead of keeping earlier input.
    editing?.let { c ->
        var kode by remember(c) { mutableStateOf(c.kode) }
        var nama by remember(c) { mutableStateOf(c.nama) }
        var alamat by remember(c) { mutableStateOf(c.alamat ?: "") }
        var tlp by remember(c) { mutableStateOf(c.tlp ?: "") }
        // If the customer has no type, the first type with isDefault == 1 is preselected; if there
        // is none, tipe stays null and the button shows "-".
        var tipe by remember(c) { mutableStateOf(c.customerTypeId ?: types.firstOrNull { it.isDefault == 1 }?.id) }
        var tipeOpen by remember(c) { mutableStateOf(false) }
        var newTipe by remember(c) { mutableStateOf<String?>(null) }
        AlertDialog(
            onDismissRequest = { editing = null; error = null },
            title = { Text(if (c.id.isEmpty()) "Customer Baru" else "Ubah Customer") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Kode is fixed once a customer has an id.
                    CommonCompactOutlinedInput(value = kode, onValueChange = { kode = it }, label = "Kode", readOnly = c.id.isNotEmpty())
                    CommonCompactOutlinedInput(value = nama, onValueChange = { nama = it }, label = "Nama")
                    CommonCompactOutlinedInput(value = alamat, onValueChange = { alamat = it }, label = "Alamat")
                    CommonCompactOutlinedInput(value = tlp, onValueChange = { tlp = it }, label = "Telepon")
                    // The type prices the customer's sales (the item's "Harga Lainnya"); "+" adds a type.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.weight(1f)) {
                            OutlinedButton(onClick = { tipeOpen = true }, Modifier.fillMaxWidth()) { Text("Tipe: ${types.firstOrNull { it.id == tipe }?.nama ?: "-"}") }
                            DropdownMenu(tipeOpen, { tipeOpen = false }) {
                                types.forEach { t -> DropdownMenuItem(text = { Text(t.nama) }, onClick = { tipe = t.id; tipeOpen = false }) }
                            }
                        }
                        // An empty string, not null, shows the new-type row; null hides it again.
                        IconButton(onClick = { newTipe = "" }) { Icon(Icons.Default.Add, "Tambah Tipe") }
                    }
                    newTipe?.let { n ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CommonCompactOutlinedInput(value = n, onValueChange = { newTipe = it }, label = "Nama Tipe Baru", modifier = Modifier.weight(1f))
                            TextButton(onClick = {
                                scope.launch {
                                    // Only IllegalArgumentException and IllegalStateException
                                    // become the red message; any other exception leaves the
                                    // coroutine.
                                    try {
                                        // The new type comes back with its id, so after the type
                                        // list is refetched it can be selected directly; the row
                                        // then closes and any old error clears.
                                        val t = repo.addCustomerType(n)
                                        types = barangRepo.getCustomerTypes(); tipe = t.id; newTipe = null; error = null
                                    } catch (e: IllegalArgumentException) { error = e.message } catch (e: IllegalStateException) { error = e.message }
                                }
                            }) { Text("Simpan Tipe") }
                        }
                    }
                    error?.let { Text(it, color = Color.Red) }
                }
            },
            confirmButton = {
                Button(onClick = {
                    scope.launch {
                        try {
                            // copy keeps the id and every field not edited here; a blank address
                            // or phone is stored as an empty string, not null.
                            val m = c.copy(kode = kode, nama = nama, alamat = alamat, tlp = tlp, customerTypeId = tipe)
                            if (c.id.isEmpty()) repo.addCustomer(m) else repo.updateCustomer(m)
                            // Closing the dialog and incrementing reload happen only after the
                            // repository call returns without throwing, so a failed save keeps the
                            // dialog open with its message.
                            editing = null; error = null; reload++
                        } catch (e: IllegalArgumentException) { error = e.message } catch (e: IllegalStateException) { error = e.message }
                    }
                }) { Text("Simpan") }
            },
            dismissButton = { TextButton(onClick = { editing = null; error = null }) { Text("Batal") } }
        )
    }
}
