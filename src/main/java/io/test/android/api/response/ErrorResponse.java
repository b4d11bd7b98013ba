package io.test.android.api.response;

/**
 * Error body of the tester API: {"error": "..."}. Written in Java with a public field because the ViewModels parse it
 * with a plain Moshi (no Kotlin adapter factory).
 */
public class ErrorResponse {
    /**
     * Null when the body has no "error" key.
     */
    public String error;
}
