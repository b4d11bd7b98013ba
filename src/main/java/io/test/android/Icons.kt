package io.test.android

import java.util.Locale

/**
 * Icon of a bug severity (also the payout types named like severities): the drawable name after "ic_" and the tint colour.
 */
fun getSeverityIcon(severity: String): Pair<String, String> =
    when (severity.lowercase(Locale.ROOT)) {
        "low" -> Pair("low", "#F5A623")
        "medium" -> Pair("medium", "#F58C23")
        "high" -> Pair("high", "#F56B23")
        "critical" -> Pair("critical", "#D0021B")
        "usability" -> Pair("usability", "#4A90E2")
        else -> Pair("bug", "#9B9B9B")
    }

/**
 * Icon of a bug type (its key or its name): the drawable name after "ic_" and the tint colour.
 */
fun getBugTypeIcon(bugType: String?): Pair<String, String> =
    when (bugType?.lowercase(Locale.ROOT)) {
        "functional" -> Pair("functional", "#D0021B")
        "visual" -> Pair("visual", "#9013FE")
        "content" -> Pair("content", "#417505")
        "usability" -> Pair("usability", "#4A90E2")
        "suggestion" -> Pair("suggestion", "#7ED321")
        else -> Pair("bug", "#9B9B9B")
    }
