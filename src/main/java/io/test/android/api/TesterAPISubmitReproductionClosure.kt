package io.test.android.api

import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.failure
import com.github.kittinunf.result.success
import org.jetbrains.anko.AnkoAsyncContext

internal class TesterAPISubmitReproductionClosure(
    private val bugId: Int,
    private val bodyJson: String,
    private val onSuccess: (Any?) -> Unit,
    private val onError: (Any?) -> Unit
) : (AnkoAsyncContext<TesterAPI>) -> Unit {
    override fun invoke(context: AnkoAsyncContext<TesterAPI>) {
        val (_, _, result) = "/bugs/$bugId/reproduce"
            .httpPost()
            .jsonBody(bodyJson)
            .also { println(it) }
            .responseJson()

        result.success(onSuccess)
        result.failure(onError)
    }
}
