/*
 * Sends a POST with no body to start an execution for one bug fix confirmation, then passes the
 * parsed JSON response or the Fuel error to the caller's callbacks.
 */
package io.test.android.api

import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.json.FuelJson
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.failure
import com.github.kittinunf.result.success
import org.jetbrains.anko.AnkoAsyncContext

internal class TesterAPIStartBugFixConfirmationExecutionClosure(
    private val bugFixConfirmationId: Int,
    private val onSuccess: (FuelJson) -> Unit,
    private val onError: (FuelError) -> Unit
) : (AnkoAsyncContext<TesterAPI>) -> Unit {
    /**
     * Runs as the block of an Anko async call; responseJson() without a handler blocks the current
     * thread until the response or error arrives.
     */
    override fun invoke(context: AnkoAsyncContext<TesterAPI>) {
        val (_, _, result) = "/bug_fix_confirmations/$bugFixConfirmationId/bug_fix_confirmation_executions".httpPost()
            .also { println("${it.method} ${it.url}") }
            .responseJson()

        // Only one callback runs, because Fuel's Result is either a success holding the parsed
        // JSON or a failure holding the error.
        result.success(onSuccess)
        result.failure(onError)
    }
}
