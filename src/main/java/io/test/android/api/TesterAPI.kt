/*
 * Wraps calls to a tester service's HTTP API through the Fuel client. Constructing the class sets
 * the shared FuelManager base path and, when a stored API token exists, default headers; every
 * relative path used by the methods resolves against them. Most methods schedule work with
 * doAsync, log the method and URL, block for a JSON response and pass it to onSuccess or onError,
 * which therefore run on the background thread. Some methods assemble JSON bodies by string
 * templating first, and three hand the request to separate closure objects instead. Because this
 * configuration is global, a TesterAPI must be constructed before its requests are relied on.
 */
package io.test.android.api

import android.content.Context

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPut
import com.github.kittinunf.fuel.json.FuelJson
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.failure
import com.github.kittinunf.result.success

import io.test.android.UserPreferences
import io.test.android.model.SelectedDevice

import java.io.File

import org.jetbrains.anko.doAsync
import org.json.JSONObject

class TesterAPI(context: Context) {
    /**
     * A null invitationId returns at once without a request, so neither onSuccess nor onError is
     * ever called.
     */
    fun acceptReproduction(onSuccess: (json: FuelJson) -> Unit, onError: (error: FuelError) -> Unit, invitationId: Int?) {
        if (invitationId == null) return

        doAsync {
            val request = "/bug_reproduction_invitations/$invitationId/accept".httpPut()
            println("${request.method} ${request.url}")

            // responseJson blocks this background thread until the response or failure arrives;
            // the destructured triple keeps only the Result.
            val (_, _, result) = request.responseJson()

            // Only one of the success and failure blocks runs, since a Result holds either a value
            // or an error.
            result.success { json: FuelJson ->
                onSuccess(json)
            }

            result.failure { error: FuelError ->
                onError(error)
            }
        }
    }

    fun createReportAttachment(onSuccess: (json: FuelJson) -> Unit, onError: (error: FuelError) -> Unit, filePath: String) {
        doAsync {
            // Posts the file at filePath as a multipart form part named file to the attachments
            // path, relative to the base path.
            var request = Fuel.upload("/attachments").add { FileDataPart(File(filePath), "file") }
            println("${request.method} ${request.url}")

            val (_, _, result) = request.responseJson()

            result.success { json: FuelJson ->
                onSuccess(json)
            }

            result.failure { error: FuelError ->
                onError(error)
            }
        }
    }

    fun submitReproduction(onSuccess: (json: FuelJson) -> Unit, onError: (error: FuelError) -> Unit, bugId: Int, canReproduce: Boolean, selectedDeviceConfiguration: HashMap<String, Int>, attachments: ArrayList<Int>) {
        // A browser_id key nests that id in a one-element browsers array, otherwise only the
        // configuration id is sent; for example {device_configuration_id=3, browser_id=7} yields
        // {"id" : 3, "browsers" : [ { "id" : 7 } ]}, and a missing key interpolates as null.
        var deviceConfigurationJson = ""
        if (selectedDeviceConfiguration.containsKey("browser_id")) {
            deviceConfigurationJson = """
                {
                    "id" : ${selectedDeviceConfiguration["device_configuration_id"]},
                    "browsers" : [
                        { "id" : ${selectedDeviceConfiguration["browser_id"]} }
                    ]
                }
            """.trimIndent()
        } else {
            deviceConfigurationJson = """
                {
                    "id" : ${selectedDeviceConfiguration["device_configuration_id"]}
                }
            """.trimIndent()
        }
        // Attachment ids [4, 9] become [{ "id": 4 },{ "id": 9 }]; an empty list gives [].
        var attachmentsJson = "[" + attachments.map {
            """
                        { "id": $it }
                    """.trimIndent()
        }.joinToString(",") + "]"
        // canReproduce interpolates as the bare word true or false, so it is sent as a JSON
        // boolean.
        var bodyJson = """
            {   "reproduction" :
                {
                    "positive" : ${canReproduce},
                    "device_configuration" : ${deviceConfigurationJson},
                    "attachments" : ${attachmentsJson}
                }
            }
        """.trimIndent()

        // The body string is passed to the closure unparsed, unlike
        // completeBugFixConfirmationExecution, which parses its body before scheduling.
        doAsync(task = TesterAPISubmitReproductionClosure(bugId, bodyJson, onSuccess, onError))
    }

    /**
     * GETs the same invitation path that acceptReproduction PUTs to, without the accept suffix.
     */
    fun bug(onSuccess: (json: FuelJson) -> Unit, onError: (error: FuelError) -> Unit, invitationId: Int) {
        doAsync {
            val request = "/bug_reproduction_invitations/$invitationId".httpGet()
            println("${request.method} ${request.url}")

            val (_, _, result) = request.responseJson()

            result.success { json: FuelJson ->
                onSuccess(json)
            }

            result.failure { error: FuelError ->
                onError(error)
            }
        }
    }

    fun bugReproductionRequirements(bugId: Int, onSuccess: (json: FuelJson) -> Unit, onError: (error: FuelError) -> Unit) {
        doAsync {
            val request = "/bugs/$bugId/reproduce".httpGet()
            println("${request.method} ${request.url}")

            val (_, _, result) = request.responseJson()

            result.success { json: FuelJson ->
                onSuccess(json)
            }

            result.failure { error: FuelError ->
                onError(error)
            }
        }
    }

    /**
     * Only schedules the closure; this method itself builds and logs no request.
     */
    fun submitDeviceRegistrationToken(deviceRegistrationToken: String, onSuccess: (json: FuelJson) -> Unit, onError: (error: FuelError) -> Unit) {
        doAsync(task = TesterAPISubmitDeviceRegistrationTokenClosure(deviceRegistrationToken, onSuccess, onError))
    }

    fun bugFixConfirmation(onSuccess: (json: FuelJson) -> Unit, onError: (error: FuelError) -> Unit, bugFixConfirmationId: Int) {
        doAsync {
            val request = "/bug_fix_confirmations/$bugFixConfirmationId".httpGet()
            println("${request.method} ${request.url}")

            val (_, _, result) = request.responseJson()

            result.success { json: FuelJson ->
                onSuccess(json)
            }

            result.failure { error: FuelError ->
                onError(error)
            }
        }
    }

    fun startBugFixConfirmationExecution(onSuccess: (json: FuelJson) -> Unit, onError: (error: FuelError) -> Unit, bugFixConfirmationId: Int) {
        doAsync(task = TesterAPIStartBugFixConfirmationExecutionClosure(bugFixConfirmationId, onSuccess, onError))
    }

    fun cancelBugFixConfirmationExecution(onSuccess: (json: FuelJson) -> Unit, onError: (error: FuelError) -> Unit, bugFixConfirmationExecutionId: Int) {
        doAsync {
            // A PUT with no body; the execution id alone selects what is cancelled.
            val request = "/bug_fix_confirmation_executions/${bugFixConfirmationExecutionId}/cancel".httpPut()
            println("${request.method} ${request.url}")

            val (_, _, result) = request.responseJson()

            result.success { json: FuelJson ->
                onSuccess(json)
            }

            result.failure { error: FuelError ->
                onError(error)
            }
        }
    }

    fun completeBugFixConfirmationExecution(onSuccess: (json: FuelJson) -> Unit, onError: (error: FuelError) -> Unit, bugFixConfirmationExecutionId: Int, statusEvent: String, comment: String?, selectedDevice: SelectedDevice, attachments: ArrayList<Int>) {
        var attachmentsJson = "[" + attachments.map {
            """
                        { "id": $it }
                    """.trimIndent()
        }.joinToString(",") + "]"

        // JSONObject.quote escapes the text and wraps it in quotes; the trailing comma lets the
        // device_configuration key follow, and a null or empty comment omits the key entirely.
        val commentJson = if (comment != null && comment.count() > 0) {
            "\"comment\" : " + JSONObject.quote(comment) + ","
        } else {
            ""
        }

        var bodyJson = """
            {   "execution" : {
                    "status_event" : "${statusEvent}",
                    ${commentJson}
                    "device_configuration" : ${selectedDevice.toJson()},
                    "attachments" : ${attachmentsJson}
                }
            }
        """.trimIndent()

        // Parsing here means a malformed body throws on the caller's thread before any request is
        // scheduled, instead of reaching onError.
        val bodyJsonObject = JSONObject(bodyJson)

        doAsync {
            // jsonBody sets the body text and marks the request as application/json.
            val request = "/bug_fix_confirmation_executions/${bugFixConfirmationExecutionId}/submit"
                    .httpPut()
                    .jsonBody(bodyJsonObject.toString())
            println("${request.method} ${request.url}")

            val (_, _, result) = request.responseJson()

            result.success { json: FuelJson ->
                onSuccess(json)
            }

            result.failure { error: FuelError ->
                onError(error)
            }
        }
    }

    init {
        val preferences = UserPreferences(context)

        val token = preferences.getApiToken()
        // The base path is reset on every construction, even when no token is stored.
        FuelManager.instance.basePath = Server.url(BASE_URL)
        // With no token the shared base headers are left as they were, so requests carry whatever
        // an earlier instance set, or none.
        if (token != null) {
            FuelManager.instance.baseHeaders = mapOf(
                    "Authorization" to "token ${token}",
                    "X-PLATFORM" to "android",
                    "X-APP-VERSION" to "4.5.4")
        }
    }

    companion object {
        const val BASE_URL = "https://api.tester-service.example/tester/v1/"
    }
}
