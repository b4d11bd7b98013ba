/*
 * Maps each sort order to the string stored in Filter.order.
 */
package io.test.android.invitations.viewmodel

enum class Order(val value: String) {
    NEWEST("asc"),
    OLDEST("desc")
}
