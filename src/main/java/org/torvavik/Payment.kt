package org.torvavik

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * An order made by buyProduct. Only owner and name are required; a key absent from the JSON takes
 * the default here, while an explicit null stays null (see PaymentJsonAdapter).
 */
@JsonClass(generateAdapter = true)
data class Payment(
    @Json(name = "owner") val owner: String,
    @Json(name = "name") val name: String,
    @Json(name = "createdTime") val createdTime: String? = "",
    @Json(name = "displayName") val displayName: String? = "",
    @Json(name = "provider") val provider: String? = "",
    @Json(name = "type") val type: String? = "",
    @Json(name = "productName") val productName: String? = "",
    @Json(name = "productDisplayName") val productDisplayName: String? = "",
    @Json(name = "detail") val detail: String? = "",
    @Json(name = "tag") val tag: String? = "",
    @Json(name = "currency") val currency: String? = "",
    @Json(name = "price") val price: Double = 0.0,
    @Json(name = "returnUrl") val returnUrl: String? = "",
    @Json(name = "isRecharge") val isRecharge: Boolean = false,
    @Json(name = "user") val user: String? = "",
    @Json(name = "personName") val personName: String? = "",
    @Json(name = "personIdCard") val personIdCard: String? = "",
    @Json(name = "personEmail") val personEmail: String? = "",
    @Json(name = "personPhone") val personPhone: String? = "",
    @Json(name = "invoiceType") val invoiceType: String? = "",
    @Json(name = "invoiceTitle") val invoiceTitle: String? = "",
    @Json(name = "invoiceTaxId") val invoiceTaxId: String? = "",
    @Json(name = "invoiceRemark") val invoiceRemark: String? = "",
    @Json(name = "invoiceUrl") val invoiceUrl: String? = "",
    @Json(name = "outOrderId") val outOrderId: String? = "",
    @Json(name = "payUrl") val payUrl: String? = "",
    @Json(name = "successUrl") val successUrl: String? = "",
    @Json(name = "state") val state: String? = "",
    @Json(name = "message") val message: String? = ""
)
