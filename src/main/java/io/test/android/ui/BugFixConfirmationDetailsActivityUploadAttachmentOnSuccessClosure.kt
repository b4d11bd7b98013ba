/*
 * Completes a successful attachment upload by storing the id from the response's attachment
 * object, clearing the uploading flag and calling the refresh callback.
 */
package io.test.android.ui

import com.github.kittinunf.fuel.json.FuelJson

import io.test.android.model.SelectedAttachment

internal class BugFixConfirmationDetailsActivityUploadAttachmentOnSuccessClosure(
    private val attachment: SelectedAttachment,
    private val refreshViewModel: () -> Unit
) : (FuelJson) -> Unit {
    override fun invoke(response: FuelJson) {
        val attachmentResponse = response.obj().getJSONObject("attachment")
        // A non-null id is what the adapter checks to show the delete button.
        attachment.reportAttachmentId = attachmentResponse.getInt("id")
        attachment.uploading = false
        refreshViewModel()
    }
}
