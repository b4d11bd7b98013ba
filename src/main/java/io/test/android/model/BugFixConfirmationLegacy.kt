/*
 * Parses bug fix confirmations from JSON. fromJSONArray maps each array element through
 * fromJSONObject, which reads id, type and status as required values and fills the optional nested
 * parts by delegating to the CustomerTestEnvironment, BugLegacy and
 * BugFixConfirmationExecutionLegacy parsers. An exception from any nested parser propagates up, so
 * one bad element fails the whole list.
 */
package io.test.android.model

import org.json.JSONArray
import org.json.JSONObject

class BugFixConfirmationLegacy(var id: Int? = null,
                         var type: String = "",
                         var status: String = "",
                         var additionalRequirement: String? = null,
                         var customerTestEnvironment: CustomerTestEnvironment? = null,
                         var bug: BugLegacy? = null,
                         var runningExecution: BugFixConfirmationExecutionLegacy? = null) {

    companion object {

        /**
         * Elements are parsed in order into a new list; an empty array yields an empty list.
         */
        fun fromJSONArray(bugFixConfirmationsJSONArray: JSONArray): ArrayList<BugFixConfirmationLegacy> {
            val bugFixConfirmations = ArrayList<BugFixConfirmationLegacy>()

            val length = bugFixConfirmationsJSONArray.length()
            for (i in 0 until length) {
                val jsonObject = bugFixConfirmationsJSONArray.getJSONObject(i)
                val bugFixConfirmation = BugFixConfirmationLegacy.fromJSONObject(jsonObject)
                bugFixConfirmations.add(bugFixConfirmation)
            }

            return bugFixConfirmations
        }

        fun fromJSONObject(bugFixConfirmation: JSONObject): BugFixConfirmationLegacy {
            val bugFixConfirmationEntity = BugFixConfirmationLegacy()
            // These three keys must be present, or getInt and getString throw JSONException.
            bugFixConfirmationEntity.id = bugFixConfirmation.getInt("id")
            bugFixConfirmationEntity.type = bugFixConfirmation.getString("type")
            bugFixConfirmationEntity.status = bugFixConfirmation.getString("status")

            // Each optional block below needs the key to exist and not be JSON null; in either of
            // those cases the field keeps its null default instead of throwing.
            if (bugFixConfirmation.has("additional_requirement") && !bugFixConfirmation.isNull("additional_requirement")) {
                bugFixConfirmationEntity.additionalRequirement =
                        bugFixConfirmation.optString("additional_requirement")
            }

            if (bugFixConfirmation.has("customer_test_environment") && !bugFixConfirmation.isNull("customer_test_environment")) {
                val customerTestEnvironment =
                        bugFixConfirmation.getJSONObject("customer_test_environment")
                bugFixConfirmationEntity.customerTestEnvironment =
                        CustomerTestEnvironment.fromJSONObject(customerTestEnvironment)
            }

            if (bugFixConfirmation.has("bug") && !bugFixConfirmation.isNull("bug")) {
                val bug = bugFixConfirmation.getJSONObject("bug")
                bugFixConfirmationEntity.bug = BugLegacy.fromJSONObject(bug)
            }

            // The nested parser sets expireAt from the clock at the moment it runs, so the
            // deadline is counted from when this confirmation was read.
            if (bugFixConfirmation.has("running_bug_fix_confirmation_execution") && !bugFixConfirmation.isNull("running_bug_fix_confirmation_execution")) {
                val runningExecution = bugFixConfirmation.getJSONObject("running_bug_fix_confirmation_execution")
                bugFixConfirmationEntity.runningExecution = BugFixConfirmationExecutionLegacy.fromJSONObject(runningExecution)
            }

            return bugFixConfirmationEntity
        }
    }
}
