/*
 * Has no @Json annotations, so Moshi matches each snake_case property name to its JSON key
 * directly.
 */
package io.test.android.api.response

class ReferralsResponse(
    var invitation_link: String?,
    var testers_signed_up: Long?,
    var testers_met_condition: Long?,
    var money_earned: Long?,
    var bonus: Long?
)
