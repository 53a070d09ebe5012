package com.zalleria.alo.apps;

/**
 * Results are matched on these values, so every int code must stay unique here. All are below
 * 65536, which Android support fragments require.
 */
public final class RequestCodes {

    /**
     * Image flows use 41 to 46: camera, album and crop, then the same three for multiprofile.
     */
    public static final int ACTION_IMAGE_FROM_CAMERA = 41;
    public static final int ACTION_IMAGE_FROM_ALBUM = 42;
    public static final int ACTION_CROP_FROM_CAMERA = 43;
    public static final int ACTION_IMAGE_FOR_MULTIPROFILE_FROM_CAMERA = 44;
    public static final int ACTION_IMAGE_FOR_MULTIPROFILE_FROM_ALBUM = 45;
    public static final int ACTION_CROP_FOR_MULTIPROFILE_FROM_CAMERA = 46;

    /**
     * A new code must avoid every value already listed.
     */
    public static final int ACTION_TARGET_CHAT = 47;

    /**
     * Extras are looked up by these string values, not the constant names.
     */
    public static final String EXTRA_CHAT_RESPONSE_TYPE = "chat_response_type";

    public static final String EXTRA_RESPONSE_TYPE_CALL = "response_type_call";
    public static final String EXTRA_RESPONSE_TYPE_ANSWER = "response_type_answer";

    public static final String EXTRA_CHAT_FAIL_CALL_REASION = "chat_fail_call_reasion";
    public static final String EXTRA_CHAT_FAIL_CALL_BALANCE = "chat_fail_call_balance";

    public static final String EXTRA_CHAT_FAIL_ANSWER_REASION = "chat_fail_answer_reason";
    public static final String EXTRA_CHAT_FAIL_ANSWER_BALANCE = "chat_fail_answer_balance";


    //In-app Billing
    public static final int ACTION_BILLING = 1001;

    /**
     * Google authorization request code.
     */
    public static final int GOOGLE_AUTHORIZATION = 9001;
    /**
     * Recovering resolvable User Authorization errors.
     */
    public static final int RECOVER_USER_AUTH_ERROR = 9002;
    /**
     * To store the request code used for invoking the resolution UI when the Googple Play Services
     * connection fails with a connection result that returns true when calling
     * hasResolution().
     */
    public static final int RESOLVE_PLAY_SERVICES_ERROR = 9003;
    /**
     * To store the request code used for starting the Google Play Services error dialog
     * for a user recoverable connection error.
     */
    public static final int PLAY_SERVICES_ERROR_DIALOG = 9004;
    /**
     * To store the request code for the Google Account picker UI.
     */
    public static final int PICK_GOOGLE_ACCOUNT = 9005;
}
