package io.test.android.data.model

import com.squareup.moshi.Json

/**
 * Information for proxy execution
 *
 * @property port
 * @property url
 */
data class ProxyInfo(
    @field:Json(name = "port")
    var port: Int,

    @field:Json(name = "url")
    var url: String
)
