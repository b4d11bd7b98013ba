/*
 * Builds a customer test environment from a JSON object. Every field is set by reading the object
 * key by key in fromJSONObject, and username, password and access are read through
 * Util.getStringOrNull.
 */
package io.test.android.model

import io.test.android.util.Util
import org.json.JSONObject

class CustomerTestEnvironment(
    var id: Int? = null,
    var title: String = "",
    var url: String = "",
    var username: String? = null,
    var password: String? = null,
    var access: String? = null,
    var proxy: Boolean? = null,
    var allowOrders: Boolean? = null
)
{
    companion object {
        /**
         * "id", "title", "url", "proxy" and "allow_orders" are read with throwing getters, so a
         * missing key aborts parsing with JSONException. getBoolean also throws when the value is
         * neither a boolean nor the text "true" or "false".
         */
        fun fromJSONObject(customerTestEnvironment: JSONObject): CustomerTestEnvironment {
            val customerTestEnvironmentEntity = CustomerTestEnvironment()
            customerTestEnvironmentEntity.id = customerTestEnvironment.getInt("id")
            customerTestEnvironmentEntity.title = customerTestEnvironment.getString("title")
            customerTestEnvironmentEntity.url = customerTestEnvironment.getString("url")
            customerTestEnvironmentEntity.username = Util.getStringOrNull(customerTestEnvironment, "username")
            customerTestEnvironmentEntity.password = Util.getStringOrNull(customerTestEnvironment, "password")
            customerTestEnvironmentEntity.access = Util.getStringOrNull(customerTestEnvironment, "access")
            customerTestEnvironmentEntity.proxy = customerTestEnvironment.getBoolean("proxy")
            customerTestEnvironmentEntity.allowOrders = customerTestEnvironment.getBoolean("allow_orders")

            return customerTestEnvironmentEntity
        }
    }
}
