/*
 * Parses bugs from JSON. fromJSONArray sends each array element through fromJSONObject, which
 * reads the required scalar fields, pulls single values out of nested product, author, test and
 * feature objects, copies steps into a string list and delegates attachments to
 * BugAttachment.fromJSONArray. Fields whose keys are absent keep their null defaults.
 */
package io.test.android.model

import org.json.JSONArray
import org.json.JSONObject

class BugLegacy(var id: Int? = null,
          var title: String? = null,
          var description: String? = null,
          var severity: String? = null,
          var language: String? = null,
          var location: String? = null,
          var expectedResult: String? = null,
          var actualResult: String? = null,
          var steps: List<String>? = null,
          var bugAttachments: ArrayList<BugAttachment>? = null,
          var featureTitle: String? = null,
          var authorName: String? = null,
          var testId: Int? = null,
          var productAppType: String? = null) {

    companion object {
        /**
         * Preserves array order; an empty array gives an empty list, and an exception on any
         * element aborts the whole call.
         */
        fun fromJSONArray(bugsJSONArray: JSONArray): ArrayList<BugLegacy> {
            val bugs = ArrayList<BugLegacy>()

            val length = bugsJSONArray.length()
            for (i in 0 until length) {
                val jsonObject = bugsJSONArray.getJSONObject(i)
                val bug = BugLegacy.fromJSONObject(jsonObject)
                bugs.add(bug)
            }

            return bugs
        }

        fun fromJSONObject(bug: JSONObject): BugLegacy {
            val bugEntity = BugLegacy()
            // id, title, severity, language and product.app_type are required; a missing one
            // throws JSONException.
            bugEntity.id = bug.getInt("id")
            bugEntity.title = bug.getString("title")
            bugEntity.severity = bug.getString("severity")
            bugEntity.language = bug.getString("language")
            bugEntity.productAppType = bug.getJSONObject("product").getString("app_type")
            // The optional keys below are checked only with has, so an absent key leaves its field
            // null.
            if (bug.has("author")) {
                bugEntity.authorName = bug.getJSONObject("author").getString("name")
            }
            if (bug.has("test")) {
                bugEntity.testId = bug.getJSONObject("test").getInt("id")
            }
            if (bug.has("test")) {
                // description is taken from the nested test object's title, not from a description
                // key on the bug.
                bugEntity.description = bug.getJSONObject("test").getString("title")
            }
            if (bug.has("feature")) {
                bugEntity.featureTitle = bug.getJSONObject("feature").getString("title")
            }
            if (bug.has("location")) {
                bugEntity.location = bug.getString("location")
            }
            if (bug.has("actual_result")) {
                bugEntity.actualResult = bug.getString("actual_result")
            }
            if (bug.has("expected_result")) {
                bugEntity.expectedResult = bug.getString("expected_result")
            }
            if (bug.has("steps")) {
                val bugSteps = ArrayList<String>()
                val bugStepsJSONArray = bug.getJSONArray("steps")

                val length = bugStepsJSONArray.length()
                // With zero steps the range 0..-1 is empty, so steps becomes an empty list rather
                // than null; three steps read indices 0, 1 and 2.
                for (i in 0..length - 1) {
                    bugSteps.add(bugStepsJSONArray.getString(i))
                }
                bugEntity.steps = bugSteps
            }
            if (bug.has("attachments")) {
                val jsonArray = bug.getJSONArray("attachments")
                bugEntity.bugAttachments = BugAttachment.fromJSONArray(jsonArray)
            }

            return bugEntity
        }
    }
}
