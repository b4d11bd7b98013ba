/*
 * Receives a Filter whenever one of its properties is reassigned.
 */
package io.test.android.invitations.viewmodel

interface Filterable {
    fun filter(filter: Filter)
}
