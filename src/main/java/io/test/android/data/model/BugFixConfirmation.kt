/*
 * Bug fix confirmation decoded by Moshi, linking the bug to confirm, the customer test environment
 * and any running execution.
 */
package io.test.android.data.model

import com.squareup.moshi.Json
import io.test.android.model.CustomerTestEnvironment

class BugFixConfirmation(
    @field:Json(name = "id") var id: Int? = null,
    @field:Json(name = "type") var type: String = "",
    @field:Json(name = "status") var status: String = "",
    @field:Json(name = "additional_requirement") var additionalRequirement: String? = null,
    @field:Json(name = "customer_test_environment") var customerTestEnvironment: CustomerTestEnvironment? = null,
    @field:Json(name = "bug") var bug: Bug? = null,
    @field:Json(name = "running_bug_fix_confirmation_execution") var runningExecution: BugFixConfirmationExecution? = null
)
