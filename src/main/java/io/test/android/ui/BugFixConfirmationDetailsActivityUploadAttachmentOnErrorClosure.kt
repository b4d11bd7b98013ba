/*
 * Marks a selected attachment as failed when its upload errors, picks the error text the adapter
 * will show, then calls the refresh callback so the list redraws.
 */
package io.test.android.ui

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.json.FuelJson

import io.test.android.model.SelectedAttachment

import kotlin.text.Charsets

internal class BugFixConfirmationDetailsActivityUploadAttachmentOnErrorClosure(
    private val attachment: SelectedAttachment,
    private val refreshViewModel: () -> Unit
) : (FuelError) -> Unit {
    override fun invoke(error: FuelError) {
        attachment.hasError = true
        attachment.uploading = false

        // No HTTP response: treat as a network problem
        if (error.response.statusCode.equals(-1)) {
            attachment.errorMessage = "network_issue"
        } else {
            // Otherwise it reads the "error" field from the UTF-8 JSON body, and falls back to the
            // Fuel error's own message if the body is not JSON or has no such field.
            attachment.errorMessage = runCatching { FuelJson(String(error.response.data, Charsets.UTF_8)).obj().getString("error") }
                .getOrElse { error.localizedMessage }
        }

        refreshViewModel()
    }
}
