/*
 * Holds the invitation list's sort order, search query, submitter and selected severity and
 * feature options. Each reassignment of any property calls filterable.filter with this Filter, so
 * the receiver re-filters at once; the initial values trigger nothing.
 */
package io.test.android.invitations.viewmodel

import io.test.android.data.model.Option
import kotlin.properties.Delegates

class Filter(filterable: Filterable) {

    var order: String by Delegates.observable(Order.NEWEST.value) { prop, old, new ->
        filterable.filter(this)
    }

    var query: String? by Delegates.observable(null) { prop, old, new ->
        filterable.filter(this)
    }

    var submitter: String by Delegates.observable("all") { prop, old, new ->
        filterable.filter(this)
    }

    /**
     * Only reassigning the set notifies filterable; adding to or removing from the current set in
     * place does not.
     */
    var severities: LinkedHashSet<Option> by Delegates.observable(LinkedHashSet()) { prop, old, new ->
        filterable.filter(this)
    }

    var features: LinkedHashSet<Option> by Delegates.observable(LinkedHashSet()) { prop, old, new ->
        filterable.filter(this)
    }
}
