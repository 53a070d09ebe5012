/*
 * Holds every key string under which settings are stored in Prefs. The string values, not the
 * constant names, are what is saved on the device.
 */
package com.zalleria.alo.util;

public abstract class PrefsKeys {

    /**
     * Old and current login credential keys; PrefsImpl moves a value from the first to the second
     * and then clears the source file.
     */
    public final static String PREFS_DEPRECATED_LOGIN_CREDENTIAL = "logincredential";
    public final static String PREFS_LOGIN_CREDENTIAL = "app_login_credential";
    /**
     * The push token and whether it was sent to the server; the token also has an older key two
     * lines below.
     */
    public final static String PREFS_PUSH_TOKEN = "app_push_token";
    public final static String PREFS_SENT_TOKEN_TO_SERVER = "app_sent_to_token_server";
    public final static String PREFS_DEPRECATED_PUSH_TOKEN = "gcmtoken";
    /**
     * Server addresses for the REST and WebSocket connections.
     */
    public final static String PREFS_REST_SERVER_URL = "app_rest_url";
    public final static String PREFS_WEBSOCKET_SERVER_URL = "app_websocket_url";
    /**
     * Option flags; the stored string can differ from the constant name, as with the screenshot
     * option, which is saved as options_screens_allow.
     */
    public final static String PREFS_OPTIONS_SOUND = "options_sound";
    public final static String PREFS_OPTIONS_VIBRATION = "options_vibration";
    public final static String PREFS_OPTIONS_ALARM = "options_alarm";
    public final static String PREFS_OPTIONS_NOTIFICATION = "options_notification";
    public final static String PREFS_OPTIONS_SCREENSHOT_ALLOW = "options_screens_allow";
    /**
     * PrefsImpl's no-argument onSharedPreferenceChanged reports a change of this key to its
     * listeners.
     */
    public final static String PREFS_STAR_COIN = "star_coin";
    /**
     * Timestamps for profile, large profile, friend list and history updates.
     */
    public final static String PREFS_TIMSTAPMP_PROFILE_UPDATED = "timestamp_profile_updated";
    public final static String PREFS_TIMSTAPMP_PROFILE_BIG_UPDATED = "timestamp_profile_big_updated";
    public final static String PREFS_TIMSTAPMP_FRIEND_LIST = "timestamp_friend_list";
    public final static String PREFS_TIMSTAPMP_HISTORY_LIST = "timestamp_history_list";

    public static final String PREFS_MULTI_PROFILE_CURRENT_SLOT = "multi_profile_current_slot";

    /**
     * Matching filters, saved under keys that start with matching_ rather than active_params.
     */
    public final static String PREFS_ACTIVE_PARAMS_GENDER = "matching_gender";
    public final static String PREFS_ACTIVE_PARAMS_LANGUAGE = "matching_language";
    public final static String PREFS_ACTIVE_PARAMS_REGION = "matching_region";
    public final static String PREFS_ACTIVE_PARAMS_INTEREST = "matching_interest";
    public final static String PREFS_ACTIVE_PARAMS_AGE = "matching_age";

    // user info parameter
    public final static String PREFS_USER_INFO_ID = "user_info_id";
    /**
     * Renaming any of these strings leaves values saved under the old name unread; email
     * verification, for example, is stored as user_info_verified.
     */
    public final static String PREFS_USER_INFO_ID_TYPE = "user_info_id_type";
    public final static String PREFS_USER_INFO_NAME = "user_info_name";
    public final static String PREFS_USER_INFO_EMAIL = "user_info_email";
    public final static String PREFS_USER_INFO_EMAIL_VERIFIED = "user_info_verified";
    public final static String PREFS_USER_INFO_UID = "user_info_uid";
    public final static String PREFS_USER_INFO_GENDER = "user_info_gender";
    public final static String PREFS_USER_INFO_AGE_MIN = "user_info_age_min";
    public final static String PREFS_USER_INFO_COUNTRY_NAME = "user_info_country_name";
    public final static String PREFS_USER_INFO_COUNTRY_CODE = "user_info_country_code";
    public final static String PREFS_USER_INFO_LOCALE = "user_info_locale";
    public final static String PREFS_USER_INFO_TIMEZONE = "user_info_timezone";
    public final static String PREFS_USER_INFO_CITY_NAME = "user_info_city_name";
    public final static String PREFS_USER_INFO_NAME_FIRST = "user_info_name_first";
    public final static String PREFS_USER_INFO_NAME_LAST = "user_info_name_last";
    public final static String PREFS_USER_INFO_NAME_DISPLAY = "user_info_name_display";
    public final static String PREFS_USER_INFO_BIRTH_YEAR = "user_info_birth_year";
    public final static String PREFS_USER_INFO_BIRTH_MONTH = "user_info_birth_month";
    public final static String PREFS_USER_INFO_BIRTH_DAY = "user_info_birth_day";
    public final static String PREFS_USER_INFO_ALLOW_SCREENSHOT = "user_info_allow_screenshot";
    public final static String PREFS_USER_INFO_URL_CALL_NUMBER = "user_info_url_call_number";
    public final static String PREFS_USER_INFO_WHATSUP = "user_info_whatsup";
    public final static String PREFS_USER_INFO_LIKE = "user_info_like";
    public final static String PREFS_USER_INFO_DISLIKE = "user_info_dislike";

    public final static String PREFS_SI_ACCESS_TOKEN = "si_token";

    /**
     * Local paths of the original and thumbnail profile photos, plus the enrolled flag, which is
     * saved as profile_photo_enrolled.
     */
    public final static String PREFS_PROFILE_PHOTO_ORIGIN_IMAGE_PATH = "profile_photo_origin_image_path";
    public final static String PREFS_PROFILE_PHOTO_THUMB_IMAGE_PATH = "profile_photo_thumb_image_path";
    public final static String PREFS_PROFILE_ENROLLED = "profile_photo_enrolled";

    public final static String PREFS_URL_LASTEST_CODE = "url_latest_code";

    /**
     * Pen settings for alpha, hue and size.
     */
    public final static String PREFS_PEN_ALPHA = "pen_alpha";
    public final static String PREFS_PEN_HUE = "pen_hue";
    public final static String PREFS_PEN_SIZE = "pen_size";

    /**
     * Camera choice flag; the auto slide option below is stored under the bare key auto_slide.
     */
    public final static String PREFS_OPTIONS_USE_FRONT_FACING_CAMERA = "options_use_front_facing_camera";

    public final static String PREFS_OPTIONS_AUTO_SLIDE = "auto_slide";
}
