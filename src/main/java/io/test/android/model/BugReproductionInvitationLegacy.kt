/*
 * Turns server JSON into bug reproduction invitations and filters out those about to expire.
 * fromJSONArray calls fromJSONObject for each element, and that method parses the nested "bug"
 * object through BugLegacy.fromJSONObject. It reads the required fields strictly and passes the
 * optional timestamps through getStringOrNull. withoutExpired then works on the resulting list,
 * using the expireAt values this parsing fills.
 */
package io.test.android.model

import io.test.android.util.DateTimeHelper
import org.json.JSONArray
import org.json.JSONObject

class BugReproductionInvitationLegacy(
        var id:Int? = null,
        var bugId:Int? = null,
        var status:String = "",
        var acceptedAt:String? = null,
        var declinedAt:String? = null,
        var resetAt:String? = null,
        var expireAt:String? = null,
        var bug:BugLegacy? = null
)
{
    companion object {
        fun fromJSONObject(bugReproductionInvitation: JSONObject): BugReproductionInvitationLegacy {
            // The nested bug is parsed first, so a missing or malformed "bug" object throws before
            // any field is read.
            val bugJSONObject = bugReproductionInvitation.getJSONObject("bug")
            val bug = BugLegacy.fromJSONObject(bugJSONObject)

            val invitationEntity = BugReproductionInvitationLegacy()
            // getInt and getString throw JSONException when a key is absent, so "id", "bug_id" and
            // "status" are mandatory.
            invitationEntity.id = bugReproductionInvitation.getInt("id")
            invitationEntity.bugId = bugReproductionInvitation.getInt("bug_id")
            invitationEntity.status = bugReproductionInvitation.getString("status")
            invitationEntity.acceptedAt = getStringOrNull(bugReproductionInvitation, "accepted_at")
            invitationEntity.declinedAt = getStringOrNull(bugReproductionInvitation, "declined_at")
            invitationEntity.resetAt = getStringOrNull(bugReproductionInvitation, "reset_at")
            invitationEntity.expireAt = getStringOrNull(bugReproductionInvitation, "expire_at")
            invitationEntity.bug = bug
            return invitationEntity
        }
        /**
         * org.json's getString turns a JSON null into the text "null", which is mapped back to a
         * Kotlin null here. A missing key still throws.
         */
        private fun getStringOrNull(bugReproductionInvitation: JSONObject, key: String): String? {
            val value = bugReproductionInvitation.getString(key)
            return if(value == "null"){
                null
            }else {
                value
            }
        }

        /**
         * Elements are parsed in array order, and one bad element aborts the whole call. An empty
         * array gives an empty list.
         */
        fun fromJSONArray(invitationsJSONArray: JSONArray): ArrayList<BugReproductionInvitationLegacy> {
            val invitations: ArrayList<BugReproductionInvitationLegacy> = ArrayList()
            for (i in 0 until invitationsJSONArray.length()) {
                val bugReproductionInvitation = invitationsJSONArray.getJSONObject(i)
                val invitation = fromJSONObject(bugReproductionInvitation)
                invitations.add(invitation)
            }
            return invitations
        }

        /**
         * Keeps an invitation only if it has no expiry or more than 2000 ms remain. For example,
         * 1500 ms left drops it, while 2001 ms keeps it. The result is a new list and the input is
         * left as it was.
         */
        fun withoutExpired(invitations: ArrayList<BugReproductionInvitationLegacy>): ArrayList<BugReproductionInvitationLegacy> {
            var invitationsWithoutExpired = invitations.filter{
                it.expireAt == null || DateTimeHelper.timeLeftMillis(it.expireAt!!) > 2000
            }
            return ArrayList(invitationsWithoutExpired)
        }
    }
}
