/*
 * Moshi-mapped payout entry whose type, icon name and amount all default to empty strings, never
 * null.
 */
package io.test.android.data.model

import com.squareup.moshi.Json

data class TesterPayout(
    @Json(name = "type")
    var type: String = "",
    @Json(name = "icon_name")
    var icon_name: String = "",
    @Json(name = "amount")
    var amount: String = "",

    ) {

}
