/*
 * Customer test environment record that Moshi fills with access details, connection flags and
 * optional proxy settings.
 */
package io.test.android.data.model

import com.squareup.moshi.Json

/**
 * proxy, vpn and allowOrders have no defaults, so creating this class in code needs all three,
 * while every other property can be left out.
 */
data class CustomerTestEnvironment(
        @field:Json(name = "id") var id: Int? = null,
        @field:Json(name = "title") var title: String = "",
        @field:Json(name = "url") var url: String = "",
        @field:Json(name = "username") var username: String = "",
        @field:Json(name = "password") var password: String = "",
        @field:Json(name = "instructions") var instructions: String = "",
        @field:Json(name = "access") var access: String = "",

        @field:Json(name = "proxy") var proxy: Boolean,
        @field:Json(name = "vpn") var vpn: Boolean,
        @field:Json(name = "allow_orders") var allowOrders: Boolean,

        @field:Json(name = "proxy_info") var proxyInfo: ProxyInfo? = null
)
