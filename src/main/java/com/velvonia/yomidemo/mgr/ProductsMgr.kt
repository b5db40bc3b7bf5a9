/*
 * Keeps a product list sorted by price, starting from a built-in offline catalogue and replacing
 * it with a list fetched on the I/O executor when a token is given. Purchases also run on that
 * executor. Both `sync` and `buy` post their result to the main handler, except without a token,
 * where the callback runs at once on the caller's thread. The companion helpers format products
 * for display and build the offline entries.
 */
package com.velvonia.yomidemo.mgr

import android.os.Handler
import java.util.concurrent.ExecutorService
import org.torvavik.Payment
import org.torvavik.ProductInfo

class ProductsMgr(
    private val ioExecutor: ExecutorService,
    private val mainHandler: Handler
) {
    data class SyncResult(
        var sdkSuccess: Boolean = false,
        var error: Exception? = null,
        var message: String = ""
    )

    data class BuyResult(
        var sdkSuccess: Boolean = false,
        var payment: Payment? = null,
        var error: Exception? = null,
        var message: String = ""
    )

    /**
     * Written from the executor thread and read from any thread through `getProducts`, so it is
     * volatile; the list is only ever swapped whole, never mutated.
     */
    @Volatile
    private var products: List<ProductInfo> = emptyList()

    init {
        products = sortByUsdPrice(offlineProducts())
    }

    fun sync(token: String?, callback: (SyncResult) -> Unit) {
        // A null or empty token makes no network call and leaves the current list unchanged;
        // `sdkSuccess` stays false.
        if (token.isNullOrEmpty()) {
            callback(SyncResult(message = "Offline product list"))
            return
        }
        ioExecutor.execute {
            val result = SyncResult()
            try {
                val sdkProducts = NetReqMgr.getProductList(token, 1, 50)
                // A null or empty fetched list keeps the previous products, yet the sync is still
                // reported as successful.
                if (!sdkProducts.isNullOrEmpty()) {
                    products = sortByUsdPrice(sdkProducts)
                }
                result.sdkSuccess = true
                result.message = "SDK product list synced"
            } catch (e: Exception) {
                result.error = e
                result.message = "SDK product list failed, showing offline data: ${e.message}"
            }
            // Posted on both the success and the failure path, so the callback always runs on the
            // main handler's thread.
            mainHandler.post { callback(result) }
        }
    }

    fun buy(token: String?, product: ProductInfo, callback: (BuyResult) -> Unit) {
        if (token.isNullOrEmpty()) {
            callback(BuyResult(message = "No SDK token, offline recharge applied"))
            return
        }
        ioExecutor.execute {
            val result = BuyResult()
            try {
                result.payment = NetReqMgr.buyProduct(token, product.name, "", displayName(product))
                // `sdkSuccess` is true only when a payment object came back; a null payment
                // without an exception is reported as a failure.
                result.sdkSuccess = result.payment != null
                result.message = if (result.sdkSuccess) {
                    // Prefers the pay URL, then the payment's own message, then the fixed text;
                    // blank values are skipped and the result is trimmed.
                    firstNonEmpty(result.payment?.payUrl, result.payment?.message, "SDK order created")
                } else {
                    "SDK order failed: empty payment"
                }
            } catch (e: Exception) {
                result.error = e
                result.message = "SDK order failed, offline recharge applied"
            }
            mainHandler.post { callback(result) }
        }
    }

    fun getProducts(): List<ProductInfo> = products

    // Non-finite or negative prices sort last.
    private fun sortByUsdPrice(source: List<ProductInfo>): List<ProductInfo> {
        // `sortedBy` is stable. For example, prices 4.99, -1.0, NaN and 0.99 sort as 0.99, 4.99,
        // -1.0, NaN, with the last two kept in input order.
        return source.sortedBy { product ->
            val price = product.price
            when {
                price.isFinite() && price >= 0.0 -> price
                else -> Double.MAX_VALUE
            }
        }
    }

    private fun offlineProducts(): List<ProductInfo> {
        return listOf(
            product("diamond-100", "Starter Diamonds", 0.99, 100),
            product("diamond-500", "Partner Pack", 4.99, 500),
            product("diamond-1200", "Showcase Bundle", 9.99, 1200)
        )
    }

    companion object {
        fun displayName(product: ProductInfo): String {
            return firstNonEmpty(product.displayName, product.name, "Recharge")
        }

        fun rechargeAmount(product: ProductInfo): Int {
            // A negative quantity yields 0.
            return product.quantity.coerceAtLeast(0)
        }

        fun priceLabel(product: ProductInfo): String {
            // With a blank currency and a price of 4.99 this gives "USD 4.99"; the price uses
            // Double's default text, so 5.0 prints as "5.0".
            return "${firstNonEmpty(product.currency, "USD")} ${product.price}"
        }

        private fun product(
            id: String,
            displayName: String,
            price: Double,
            quantity: Int
        ): ProductInfo {
            // Positional constructor call: only id, displayName, price and quantity vary, and
            // displayName is passed in two positions.
            return ProductInfo(
                AppConfig.currentTorvavikOrg,
                id,
                "",
                displayName,
                "",
                "",
                displayName,
                "Recharge",
                "USD",
                price,
                quantity,
                0,
                true,
                "",
                "Published"
            )
        }

        private fun firstNonEmpty(vararg values: String?): String {
            // Returns the first non-blank value, trimmed, or an empty string when all are null or
            // blank.
            return values.firstOrNull { !it.isNullOrBlank() }?.trim().orEmpty()
        }
    }
}
