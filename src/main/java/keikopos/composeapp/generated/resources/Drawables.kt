/*
 * Gives the program typed handles to its PNG icons for Compose Multiplatform's resource loader.
 * Each icon is an extension property on the empty Res.drawable object. That property lazily builds
 * a DrawableResource through one private helper, which turns the icon's name into a resource id
 * and a file path under a fixed composeResources folder.
 */
@file:OptIn(InternalResourceApi::class)

package keikopos.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

// Hand-written accessors in the shape the resources plugin generates. Each icon is a small PNG
// under src/main/resources/composeResources/keikopos.composeapp.generated.resources/drawable.
object Res {
    /**
     * Has no members. It exists only as the receiver for the icon extension properties below, so
     * call sites read Res.drawable.ic_product.
     */
    object drawable
}

/**
 * Builds the id by prefixing "drawable:" to the name and lists a single ResourceItem with no
 * qualifiers, so the same file serves every locale, theme and density. For the name ic_money, the
 * path ends in drawable/ic_money.png.
 */
private fun drawable(name: String): DrawableResource = DrawableResource(
    "drawable:$name",
    setOf(ResourceItem(emptySet(), "composeResources/keikopos.composeapp.generated.resources/drawable/$name.png", -1, -1))
)

/**
 * Each handle is built on first read and then reused. The string must match the PNG file name
 * without its extension, because nothing here checks that the file exists.
 */
val Res.drawable.ic_byop: DrawableResource by lazy { drawable("ic_byop") }
val Res.drawable.ic_credit_card: DrawableResource by lazy { drawable("ic_credit_card") }
val Res.drawable.ic_customer: DrawableResource by lazy { drawable("ic_customer") }
val Res.drawable.ic_dashboard: DrawableResource by lazy { drawable("ic_dashboard") }
val Res.drawable.ic_done: DrawableResource by lazy { drawable("ic_done") }
val Res.drawable.ic_exclamation: DrawableResource by lazy { drawable("ic_exclamation") }
val Res.drawable.ic_favorite: DrawableResource by lazy { drawable("ic_favorite") }
val Res.drawable.ic_folder: DrawableResource by lazy { drawable("ic_folder") }
val Res.drawable.ic_group: DrawableResource by lazy { drawable("ic_group") }
val Res.drawable.ic_history: DrawableResource by lazy { drawable("ic_history") }
val Res.drawable.ic_hutang: DrawableResource by lazy { drawable("ic_hutang") }
val Res.drawable.ic_list: DrawableResource by lazy { drawable("ic_list") }
val Res.drawable.ic_money: DrawableResource by lazy { drawable("ic_money") }
val Res.drawable.ic_opname: DrawableResource by lazy { drawable("ic_opname") }
val Res.drawable.ic_piutang: DrawableResource by lazy { drawable("ic_piutang") }
val Res.drawable.ic_product: DrawableResource by lazy { drawable("ic_product") }
val Res.drawable.ic_purchase: DrawableResource by lazy { drawable("ic_purchase") }
val Res.drawable.ic_report: DrawableResource by lazy { drawable("ic_report") }
val Res.drawable.ic_return: DrawableResource by lazy { drawable("ic_return") }
val Res.drawable.ic_return_: DrawableResource by lazy { drawable("ic_return_") }
val Res.drawable.ic_return_purchase: DrawableResource by lazy { drawable("ic_return_purchase") }
val Res.drawable.ic_return_sales: DrawableResource by lazy { drawable("ic_return_sales") }
val Res.drawable.ic_sales: DrawableResource by lazy { drawable("ic_sales") }
val Res.drawable.ic_stok: DrawableResource by lazy { drawable("ic_stok") }
val Res.drawable.ic_supplier: DrawableResource by lazy { drawable("ic_supplier") }
val Res.drawable.ic_tools: DrawableResource by lazy { drawable("ic_tools") }
val Res.drawable.ic_transfer: DrawableResource by lazy { drawable("ic_transfer") }
val Res.drawable.ic_user: DrawableResource by lazy { drawable("ic_user") }
val Res.drawable.ic_wallet: DrawableResource by lazy { drawable("ic_wallet") }
