/*
 * Collects the shared string keys, API names, screen and fragment ids, patterns, time spans,
 * numeric error codes and request codes that other SDK classes refer to by name. Nothing here has
 * behaviour, so the values only matter through matching. Callers compare preference entries,
 * bundle arguments and result codes against these values. Changing a value therefore breaks the
 * match with any place that still uses the old one, including preferences already saved on a
 * device.
 */
package com.valraren.gamesdk.utils

import android.os.Build

/**
 * Most members are const and are inlined into each use site at compile time. OS_VERSION and the
 * two var strings are instead real fields, set when the object is first accessed. OS_VERSION joins
 * Build's manufacturer, model and release with single spaces.
 */
object Constants {

    //API KEYS
    const val API_SPLAY_LOGIN = "api_splay_login"
    const val API_FB_LOGIN = "api_facebook_login"
    const val API_GG_LOGIN = "api_google_login"
    const val API_SPLAY_PAYMENT = "api_pay_splay"

    // ID
    const val ACCOUNT_ID = "account_id"
    const val SERVER_ID = "server_id"

    const val EMPTY_STRING = ""

    //BUNDLE
    const val TAG_DIALOG = "TAG_DIALOG"
    const val TAG_DETAIL_DIALOG = "TAG_DETAIL_DIALOG"

    //SHARED PREFS KEY
    const val SPLAY_LOGIN_METHODS = "com.valraren.gamesdk.login.methods"
    const val SPLAY_TRANSACTION_RESULT = "com.valraren.gamesdk.transaction.result"
    const val SPLAY_TRANSACTION_ERROR = "com.valraren.gamesdk.transaction.error"
    const val SPLAY_USER_NAME = "com.valraren.gamesdk.user_name"
    const val SPLAY_USER_ID = "com.valraren.gamesdk.user_id"
    const val SPLAY_USER_PHONE_CCP = "com.valraren.gamesdk.user_phone.cpp"
    const val SPLAY_USER_PW = "com.valraren.gamesdk.user_pw"
    const val SPLAY_USER_SESSION = "com.valraren.gamesdk.user"
    const val SPLAY_USER_NAME_LIST = "com.valraren.gamesdk.user_name.list"
    const val LAST_DIGITS = "com.valraren.last.digits"
    const val OTP = "com.valraren.otp"

    const val KEY_TIMER = "KEY_TIMER"

    //API PATH
    const val API_GUEST_LOGIN = "api_guest_login"
    const val API_REGISTER_ACCOUNT = "api_register_account"
    const val API_REGISTER_GUEST_LOGIN = "api_register_guest_login"
    const val API_UPLOAD_IMAGE = "api_upload_image"
    const val API_GET_CONFIG = "api_get_config"
    const val API_CHECK_DEVICE = "api_check_device"
    const val API_GET_ANNOUNCEMENT = "api_announcement"
    const val API_GET_SUPPORT_INFO = "api_support_info"
    const val API_GET_WEB_PURCHASES = "api_get_w_purchases"
    const val API_GET_BALANCE = "api_get_balance"
    const val API_GET_USER_INFO = "api_user_info"
    const val API_LOG_OUT = "api_log_out"
    const val API_GET_INVITED_FB_LIST = "api_get_invited_fb"
    const val API_LOG_IAP = "api_log_iap"
    const val API_SAVE_INVITED_LIST = "api_save_invited_list"
    const val API_SAVE_WEB_PURCHASES = "api_save_w_purchases"
    const val API_REGISTER_MOBILE = "api_register_mobile"
    const val API_RESET_PASS_MOBILE = "api_reset_pass_mobile"
    const val API_CHECK_LAST_DIGIT = "api_check_last_digit"
    const val API_CONFIRM_MOBILE = "api_confirm_mobile"
    const val API_VERIFY_OTP = "api_verify_otp"
    const val API_SUBMIT_ISSUE = "api_submit_issue"
    const val API_RESET_PASS_EMAIL = "api_reset_pass_email"
    const val API_DELETE_USER = "api_delete_user"
    const val API_DELETE_USER_BY_EMAIL = "api_delete_user_by_email"
    const val API_DELETE_USER_BY_MOBILE = "api_delete_user_by_mobile"

    //API MSG DATA
    const val ROLE_ID = "role_id"
    const val MOBILE = "mobile"
    const val ERROR = "error"
    const val SUCCESS = "success"
    const val LOCAL = "local"
    const val ROLE_NAME = "role_name"
    /**
     * These three are camelCase while their neighbours are snake_case. Any JSON or map lookup with
     * them is case-sensitive, so "rankgroup" would not match.
     */
    const val RANK_GROUP = "rankGroup"
    const val RANK_POWER = "rankPower"
    const val RANK_LEVEL = "rankLevel"
    const val ID = "id"
    const val ORDER_ID = "order_id"
    const val TIME_DATE = "time_date"
    const val PRODUCT_ID = "product_id"

    const val WEBVIEW_LINK = "WEBVIEW_LINK"

    //RESULT STATE
    const val CONNECTION_ERROR = "connection_error"
    const val JSON_EXCEPTION = "json_exception"

    //Regex
    const val REGEX_PW =
        "^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d\\|!#\$%&/()=?@{}.;,\'<>_~`+-:\"*\\[\\]^\\\\]{6,32}$"

    /**
     * Anchored at both ends and limited to ASCII letters and digits, 4 to 30 characters. For
     * example "ab_cd" fails on the underscore and "abc" fails because it is shorter than 4.
     */
    const val REGEX_USERNAME = "^[A-Za-z0-9]{4,30}$"

    //VALUE DEFAULT
    const val DEFAULT_VALUE: Long = 0L

    /**
     * Declared var rather than const, so any code can reassign these at runtime and later readers
     * see the new string. For the same reason they cannot be used where a compile-time constant is
     * required, such as an annotation argument.
     */
    var SPLAY_PROFILE_UPDATE = "com.valraren.gamesdk.create.fast_login"
    var SPLAY_VIEW_GUEST_LOGIN_PROFILE = "com.valraren.gamesdk.view.fast.login.profile"

    //Dialog page
    const val DIALOG_GUEST_ACC = "guest_account_dialog"
    const val DIALOG_GUEST_ACC_PAYMENT = "guest_account_payment_dialog"
    const val DIALOG_UDPATE_ACC = "update_account_dialog"
    const val DIALOG_LOCKED_ACC = "locked_account_dialog"

    //Url
    const val MESSAGER_URL = "messagerUrl"
    const val FANPAGE_URL = "fanpageUrl"
    const val GROUP_URL = "groupUrl"
    const val WEBSITE_URL = "websiteUrl"
    const val TOS = "tos"
    const val PRIVACY = "privacy"
    const val SDK_REVIEW_URL = "sdkReviewUrl"
    const val HAS_RANKING = "hasRanking"

    //Screen
    const val SCREEN_SUPPORT_DIALOG = "support_dialog"
    const val SCREEN_IAP = "iap"
    const val SCREEN_LOGIN = "login"
    const val SCREEN_ACCOUNT_REGISTER = "account_register"
    const val SCREEN_FORGOT_PASSWORD = "forgot_password"
    const val SCREEN_GUEST_LOGIN_REGISTER = "guest_login_register"
    const val SCREEN_FORGOT_PASSWORD1 = "forgot_password_1"
    const val SCREEN_FORGOT_PASSWORD2 = "forgot_password_2"
    const val SCREEN_FORGOT_PASSWORD3 = "forgot_password_3"
    const val SCREEN_MOBILE_REGISTER = "mobile_register"
    const val SCREEN_CONFIRM_MOBILE = "confirm_mobile"
    const val SCREEN_GUEST_LOGIN_INFO = "guest_account_info"
    const val SCREEN_DUPLICATE_USERNAME = "duplicate_username"
    const val SCREEN_MISSING_INFO = "missing_info_account"
    const val SCREEN_REGISTER_SUCCESS = "register_success"


    //Fragment Data
    const val FRAGMENT_NAME = "fragment_name"
    const val FRAGMENT_PAYMENT = "frag_payment"
    const val FRAGMENT_GUEST_REGISTER = "frag_guest_register"
    const val FRAGMENT_DELETE_USER_INFO = "frag_delete_user_info"
    const val FRAGMENT_DELETE_USER_INPUT_PASSWORD = "frag_delete_user_input_password"

    //In Game button
    const val FRAGMENT_SHOW_INGAME_BUTTON = "frag_show_ingame_button"
    const val FRAGMENT_SHOW_IMAGE_LOGIN = "frag_show_image_login"
    const val FRAGMENT_SHOW_IMAGE_CALL = "frag_show_image_call"
    const val TYPE = "type"
    /**
     * These type values use hyphens, as in "button-in-game" and "trigger-banner", not underscores.
     * Comparisons must use the exact spelling.
     */
    const val TYPE_BUTTON_IN_GAME = "button-in-game"
    const val TYPE_POPUP = "popup"
    const val TYPE_POPUP_WHEN_CALL = "trigger-banner"
    const val TYPE_HTTP = "http"
    const val WEB_LINK = "link"
    const val OPEN_TYPE_BROWSER = "browser"
    const val OPEN_TYPE_WEBVIEW = "web-view"

    //LOGIN TYPE
    const val GUEST_ACCOUNT = "guest_account"
    const val SPLAY_ACCOUNT = "splay_account"
    const val FACEBOOK_ACCOUNT = "facebook"
    const val GOOGLE_ACCOUNT = "google"
    const val SPLAY_MOBILE = "splay_mobile"


    //Footer
    const val SUPPORT_FOOTER = "support_footer"

    //INFO
    val OS_VERSION =
        Build.MANUFACTURER + " " + Build.MODEL + " " + android.os.Build.VERSION.RELEASE

    /**
     * 60 * 60 = 3600, an hour counted in seconds. ONE_DAY multiplies it by 24 to get 86400.
     */
    const val ONE_HOUR:Int = 60 * 60
    const val ONE_DAY:Int = 24 * ONE_HOUR

    //KEY SHARE PREFS
    const val KEY_TIME = "_time"
    /**
     * These values start with an underscore, so appending one to a base key gives a compound key.
     * For example "42" + KEY_EMAIL becomes "42_email".
     */
    const val KEY_EMAIL = "_email"
    const val KEY_PHONE = "_phone"
    /**
     * A bare underscore used as a separator: "a" + KEY_ + "b" gives "a_b".
     */
    const val KEY_ = "_"
    const val KEY_RETENTION = "KEY_RETENTION"

    //Retention event
    const val CHECK_USER_RETENTION = "check_user_retention"
    const val RETENTION_DAY = "retention_day"
    const val QUERY_IAP = "query_iap"
    const val CONSUME_IAP = "consume_iap"

    //Error Suggestion names splay
    const val ERROR_SUGGESTION_EMPTY = "suggestion_names_empty"
    /**
     * Error codes are negative Ints matched by value. A result code is recognised only if it
     * equals one of these exactly.
     */
    const val ERROR_CODE_LIMITED_SERVICE = -102
    const val ERROR_CODE_DUPLICATED_ACCOUNT = -30
    const val ERROR_CODE_EMAIL_NOT_ACTIVE = -48
    const val ERROR_CODE_ACCOUNT_NOT_ACTIVE = -49
    const val ERROR_CODE_WRONG_PASSWORD = -53

    //main
    const val COUNT_TINTUC = "count_tintuc"
    const val COUNT_SUKIEN = "count_sukien"
    const val CLICK_FLOAT_BUTTON = "float_button"

    //error
    const val ERROR_STRING = "com.splay.gamesdk.error"


    const val VTC_SUGGEST_CANCEL = "vtc_suggest_cancel"
    const val VTC_COMPLETE_SUGGEST_NAME = "vtc_complete_suggest_name"
    const val VTC_USER_RETENTION = "vtc_user_retention"
    const val CALL_BACK = "call_back"

    const val ERROR_CODE_MOBILE_NOT_ACTIVE = -701
    const val ERROR_CODE_MOBILE_EXISTED = -700

    const val VTC_COMPLETE_DELETE_ACCOUNT = "vtc_complete_delete_account"

    /**
     * Holds the same value as ERROR_CODE_EMAIL_NOT_ACTIVE, -48, so a code of -48 matches both
     * names. In a when with both as branches, only the first listed branch runs.
     */
    const val ERROR_CODE_LOCKED_ACCOUNT = -48

    const val VTC_USER_RETENTION_R1 = "vtc_user_retention_r1"
    const val VTC_USER_RETENTION_R3 = "vtc_user_retention_r3"
    const val VTC_USER_RETENTION_R7 = "vtc_user_retention_r7"
    const val VTC_USER_RETENTION_R30 = "vtc_user_retention_r30"

    const val ERROR_CODE_PRE_RELEASE = -303
    const val ERROR_CODE_SESSION_EXPIRED = -2

    /**
     * The two request codes differ, so a result callback can tell an IAP request from a login
     * request.
     */
    const val RC_REQUEST_IAP = 10001
    const val RC_REQUEST_LOGIN = 10024
}
