/*
 * Turns server JSON for bug attachments into BugAttachment objects: fromJSONArray walks an array
 * and hands each element to fromJSONObject, which reads the scalar fields and a fixed set of
 * thumbnail URLs.
 */
package io.test.android.model

import org.json.JSONArray
import org.json.JSONObject

class BugAttachment(var id: Int? = null,
                    var contentType: String? = null,
                    var fileType: String? = null,
                    var url: String? = null,
                    var thumbnails: Map<String, String>? = null) {

    companion object {

        /**
         * Keeps the array order and returns a new list; an empty array gives an empty list, and a
         * JSONException from any element stops the whole parse rather than skipping that element.
         */
        fun fromJSONArray(bugAttachmentsJSONArray: JSONArray): ArrayList<BugAttachment> {
            val bugAttachments = ArrayList<BugAttachment>()

            val length = bugAttachmentsJSONArray.length()
            for (i in 0 until length) {
                val jsonObject = bugAttachmentsJSONArray.getJSONObject(i)
                val bugAttachment = BugAttachment.fromJSONObject(jsonObject)
                bugAttachments.add(bugAttachment)
            }

            return bugAttachments
        }

        /**
         * Every key read here is required, since the get methods throw JSONException when one is
         * missing.
         */
        fun fromJSONObject(bugAttachment: JSONObject): BugAttachment {
            val bugAttachmentEntity = BugAttachment()
            bugAttachmentEntity.id = bugAttachment.getInt("id")
            bugAttachmentEntity.url = bugAttachment.getString("url")
            val thumbnailURLs = bugAttachment.getJSONObject("thumbnail_urls")
            // Only these five size keys are copied, and each is required: if thumbnail_urls lacks
            // one, getString throws and no attachment is returned.
            bugAttachmentEntity.thumbnails = mapOf(
                    Pair("50x50", thumbnailURLs.getString("50x50")),
                    Pair("150x150", thumbnailURLs.getString("150x150")),
                    Pair("200x200", thumbnailURLs.getString("200x200")),
                    Pair("x250", thumbnailURLs.getString("x250")),
                    Pair("50x36", thumbnailURLs.getString("50x36")))
            bugAttachmentEntity.fileType = bugAttachment.getString("file_type")
            bugAttachmentEntity.contentType = bugAttachment.getString("content_type")

            return bugAttachmentEntity
        }
    }
}
