/*
 * Tracks one file the user picked as an attachment through its upload. upload first checks the
 * file size, then calls the tester API. Its callbacks store either the new attachment id or an
 * error message, and then refreshViewModel prompts the screen to redraw. toJSONString writes the
 * current state out as hand-built JSON text.
 */
package io.test.android.model

import androidx.lifecycle.ViewModel
import com.github.kittinunf.fuel.json.FuelJson
import io.test.android.api.TesterAPI
import io.test.android.viewmodel.BugFixConfirmationViewModel
import io.test.android.viewmodel.BugReproductionFormViewModel
import java.io.File
import kotlin.math.pow
import kotlin.text.Charsets
import org.json.JSONObject

class SelectedAttachment(
    var reportAttachmentId:Int? = null,
    var uploading:Boolean = false,
    var filePath: String = "",
    var hasError: Boolean = false,
    var errorMessage: String = ""
) {
    /**
     * The limit is in whole megabytes, matched against the truncated size computed in
     * stopUploadIfFileTooBig.
     */
    private val MAXFILESIZE: Int = 25 //MB

    //upload the file at filePath
    fun upload(testerAPI: TesterAPI, viewModel: ViewModel)
    {
        uploading = true
        hasError = false

        // The size check can switch uploading back to false, and that skips the request below.
        stopUploadIfFileTooBig()

        if(uploading) {
            testerAPI.createReportAttachment(
                onSuccess = { response ->
                    reportAttachmentId = response.obj().getJSONObject("attachment").getInt("id")
                    uploading = false
                    refreshViewModel(viewModel)
                },
                onError = { error ->
                    hasError = true
                    uploading = false

                    if(error.response.statusCode == -1){
                        // A status code of -1 marks a failure with no HTTP response. It gets a
                        // fixed key rather than text from a body.
                        errorMessage = "network_issue"
                    }else {
                        val byte: ByteArray = error.response.data
                        // The error body is parsed as JSON for its "error" field. If decoding or
                        // parsing fails, the exception's localized message is used instead.
                        errorMessage = runCatching { FuelJson(String(byte, Charsets.UTF_8)).obj().getString("error") }
                            .getOrElse { error.localizedMessage }
                    }
                    refreshViewModel(viewModel)
                },
                filePath = filePath
            )
        }
    }

    /**
     * Re-posts the same attachments list, or a true flag, so that LiveData observers redraw.
     * postValue lets this run off the main thread. Any other ViewModel type is ignored.
     */
    fun refreshViewModel(viewModel: ViewModel)
    {
        if(viewModel is BugFixConfirmationViewModel) {
            val attachmentsList = viewModel.selectedAttachments.value
            viewModel.selectedAttachments.postValue(attachmentsList)
        }

        if(viewModel is BugReproductionFormViewModel){
            viewModel.refreshSelectedAttachmentList.postValue(true)
        }
    }


    fun stopUploadIfFileTooBig(){
        //check for file size reaching MAXFILESIZE
        val file = File(filePath)
        val fileSizeInBytes: Long = file.length()
        // Bytes are divided by 1,048,576 and truncated. For example, 26,214,400 bytes gives 25 and
        // is rejected, while 26,214,399 bytes gives 24 and passes. A file that does not exist has
        // length 0 and passes.
        val fileSizeInMB = (fileSizeInBytes / 1024.0.pow(2) ).toInt()
        if(fileSizeInMB >= MAXFILESIZE){
            uploading = false
            hasError = true
            errorMessage = "Attachment size too big"
        }
    }

    fun toJSONString(): String
    {
        // reportAttachmentId is left out until an upload succeeds. Both strings are escaped with
        // JSONObject.quote, but the rest of the text is assembled by hand.
        val output = if(reportAttachmentId != null)
        {
            """
                {
                    "reportAttachmentId" : ${reportAttachmentId},
                    "uploading" : ${uploading},
                    "filePath" : ${JSONObject.quote(filePath)},
                    "hasError" : ${hasError},
                    "errorMessage" : ${JSONObject.quote(errorMessage)}
                }
            """.trimIndent()
        }else{
            """
                {
                    "uploading" : ${uploading},
                    "filePath" : ${JSONObject.quote(filePath)},
                    "hasError" : ${hasError},
                    "errorMessage" : ${JSONObject.quote(errorMessage)}
                }
            """.trimIndent()
        }

        return output
    }
}
