/*
 * Gathers the app's shared string constants: analytics event names and their parameter keys,
 * intent extra keys, Pusher channel and event names, and web links.
 */
package io.test.android.data

object Constants {
    /**
     * Uppercase, unlike the lowercase snake_case names of the other events.
     */
    const val EVENT_ERROR = "ERROR"

    const val EVENT_BUG_ACCESSED = "bug_accessed"
    const val EVENT_BUG_LIST_ACCESSED = "bug_list_accessed"
    const val EVENT_LOGIN_PERFORMED = "tester_login_performed"
    /**
     * Uses a hyphen where the other event names use underscores.
     */
    const val EVENT_QR_CODE = "qr-code"
    const val EVENT_REFERRAL_LINK_SHARED = "tester_referral_link_shared"
    const val EVENT_REFERRAL_PAGE_ACCESSED = "tester_referral_page_accessed"
    const val EVENT_RETURN_TO_ACTIVE_TEST_SESSION = "returned_to_active_test_session"
    const val EVENT_SIGN_UP_FORM_ACCESSED = "signup_form_accessed"
    const val EVENT_SIGN_UP_FORM_SUBMITTED = "signup_form_submitted"
    const val EVENT_TEST_CYCLE_LIST_ACCESSED = "test_cycle_list_accessed"
    const val EVENT_TEST_SESSION_EXTENDED = "test_session_extended"
    const val EVENT_TEST_SESSION_STARTED = "test_session_started"
    const val EVENT_TEST_SESSION_STOPPED = "test_session_stopped"
    const val EVENT_EXPAND_FEATURE = "expand_feature"
    const val EVENT_REPRODUCTIONS_LIST_ACCESSED = "bug_reproductions_list_accessed"
    const val EVENT_REPRODUCTIONS_BUG_ACCESSED = "bug_reproductions_bug_accessed"
    const val EVENT_REPRODUCTIONS_BUG_SUBMITTED = "bug_reproduction_submitted"
    const val EVENT_CONFIRMATIONS_LIST_ACCESSED = "bug_fix_confirmations_list_accessed"
    const val EVENT_CONFIRMATIONS_BUG_ACCESSED = "bug_fix_confirmations_bug_accessed"
    const val EVENT_CONFIRMATIONS_BUG_SUBMITTED = "bug_fix_confirmations_submitted"

    /**
     * Parameter keys attached to analytics events; EVENT_PARAM_BUG_ID and EVENT_PARAM_TEST_ID hold
     * the same strings as EXTRA_BUG_ID and EXTRA_TEST_ID but are separate constants.
     */
    const val EVENT_PARAM_BUG_ID = "bug_id"
    const val EVENT_PARAM_TEST_ID = "test_id"
    const val EVENT_PARAM_FEATURE_ID = "feature_id"
    const val EVENT_PARAM_TESTER_ID = "tester_id"
    const val EVENT_PARAM_TEST_SESSION_ID = "test_session_id"

    /**
     * Keys for values passed between screens as extras.
     */
    const val EXTRA_BUG_ID = "bug_id"
    const val EXTRA_TEST_ID = "test_id"
    const val EXTRA_INVITATION_ID = "invitation_id"

    /**
     * Ends with an underscore, so a full channel name is formed by appending to it, and the
     * presence- start follows Pusher's naming for presence channels.
     */
    const val PUSHER_CHANNEL_PREFIX = "presence-test_cycle_"
    const val PUSHER_EVENT_NEW_MESSAGE = "message"

    /**
     * Neither URL ends with a slash.
     */
    const val TEST_IO_WEB_URL = "https://app.vendor.example"
    const val TERMS_WEB_URL = "https://vendor.example/policies"
}
