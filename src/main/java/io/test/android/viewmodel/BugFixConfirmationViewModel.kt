/*
 * Holds the state of a bug-fix confirmation form and decides whether it can be submitted. A status
 * button id sets statusEvent and whether a comment is required. setRequiredFieldsPresence then
 * combines the status, device, attachments and, when required, the comment into
 * requiredFieldsPresent, so it has to be called again after any of those change.
 */
package io.test.android.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import io.test.android.R
import io.test.android.model.BugFixConfirmationLegacy
import io.test.android.model.SelectedAttachment
import io.test.android.model.SelectedDevice

class BugFixConfirmationViewModel : ViewModel() {
    val bugFixConfirmation = MutableLiveData<BugFixConfirmationLegacy>()
    var comment : String? = null
    var statusEvent : String? = null
    val checkedId = MutableLiveData<Int>()
    var commentRequired = MutableLiveData(false)
    val selectedAttachments = MutableLiveData(ArrayList<SelectedAttachment>())
    val selectedDevice = MutableLiveData<SelectedDevice>()

    val requiredFieldsPresent = MutableLiveData(false)

    fun setRequiredFieldsPresence() {
        // all() is true on an empty list, so the isNotEmpty check below is what rejects a form
        // with no attachments.
        val allUploaded = selectedAttachments.value!!.all { it.reportAttachmentId != null }

        requiredFieldsPresent.value =
            !this.statusEvent.isNullOrBlank() &&
            selectedDevice.value != null &&
            (selectedAttachments.value!!.isNotEmpty() && allUploaded)

        if (commentRequired.value!!) {
            requiredFieldsPresent.value = requiredFieldsPresent.value!! && !this.comment.isNullOrBlank()
        }
    }

    fun stopUploadingAttachments() {
         selectedAttachments.value?.forEach { it.uploading = false }
    }

    /**
     * Any id other than these three buttons leaves statusEvent and commentRequired as they were.
     */
    fun setStatusEventAndCommentRequired(buttonId: Int) {
        when(buttonId) {
            R.id.fixed_button -> {
                statusEvent = "pass"
                commentRequired.value = false
            }
            R.id.no_proceed_button -> {
                statusEvent = "block"
                commentRequired.value = true
            }
            R.id.not_fixed_button -> {
                statusEvent = "fail"
                commentRequired.value = true
            }
        }
    }

    /**
     * statusEvent and commentRequired are not reset, so the chosen status button survives a
     * cancel.
     */
    fun resetAfterCancel() {
        comment = null
        selectedAttachments.value = ArrayList()
        selectedDevice.value = null
    }
}
