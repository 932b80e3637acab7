/*
 * String constants naming statistics events: category names, error reasons, a notification result,
 * and login, registration, welcome-page and phone-status events. Every field is a public static
 * final String set from a literal. Each is therefore a compile-time constant that the Java
 * compiler copies into any class that refers to it. Changing a value here takes effect in those
 * classes only once they are recompiled too. The class holds no methods and no instance state.
 */
package com.xiaomi.passport;

/**
 * Has only the implicit public constructor; an instance carries nothing, so members are read
 * through the class name.
 */
public class StatConstants {
    // category names
    public static final String STAT_CATEGORY_LOGIN = "login";
    /**
     * Each failure category is its base category name plus "_failure": login, email_reg and
     * phone_reg each have one, while verify_phone_failure has no plain counterpart here.
     */
    public static final String STAT_CATEGORY_LOGIN_FAILURE = "login_failure";
    public static final String STAT_CATEGORY_EMAIL_REG = "email_reg";
    public static final String STAT_CATEGORY_EMAIL_REG_FAILURE = "email_reg_failure";
    public static final String STAT_CATEGORY_PHONE_REG = "phone_reg";
    public static final String STAT_CATEGORY_PHONE_REG_FAILURE = "phone_reg_failure";
    public static final String STAT_CATEGORY_VERIFY_PHONE_FAILURE = "verify_phone_failure";
    /**
     * The value "identification" does not match the constant's name, so search by value when
     * tracing recorded events.
     */
    public static final String STAT_CATEGORY_IDENTITY = "identification";

    // errors
    public static final String ERROR_NETWORK = "network_error";
    /**
     * Error values are lower-case words joined by underscores.
     */
    public static final String ERROR_USER_NAME = "invalid_user_name";
    public static final String ERROR_PHONE_REG_TOKEN_EXPIRED = "phone_reg_token_expired";
    public static final String ERROR_SERVER = "server_error";
    /**
     * Holds the same string as LOGIN_NEED_STEP2, so as values the two cannot be told apart.
     */
    public static final String ERROR_VERIFICATION = "need_step2";
    public static final String ERROR_NEED_NOTIFICATION = "need_notification";
    public static final String ERROR_INVALID_PHONE = "invalid_phone";
    public static final String ERROR_AUTHENTICATION_FAILURE = "authentication_failure";
    public static final String ERROR_INVALID_VERIFY_CODE = "invalid_verify_code";
    public static final String ERROR_ILLEGAL_DEVICE_ID = "illegal_device_id";
    public static final String ERROR_CAPTCHA = "captcha_error";
    public static final String ERROR_PASSWORD = "password_error";
    public static final String ERROR_ACCESS_DENIED = "access_denied";
    public static final String ERROR_RESTRICTED = "restricted";
    public static final String ERROR_INVALID_PARAMETER = "invalid_parameter";
    /**
     * The only error value ending in "_exception".
     */
    public static final String ERROR_SSL_HAND_SHAKE = "ssl_hand_shake_exception";

    // notification
    public static final String NOTIFICATION_SUCCESS_IDENTITY = "do_identification_success";

    // login
    public static final String LOGIN_VISIT_CN_LOGIN_PAGE = "visit_cn_login_page";
    /**
     * Login event values begin with the action, such as visit_ or click_, followed by the page or
     * button.
     */
    public static final String LOGIN_VISIT_ONLY_PHONE_LOGIN_PAGE = "visit_only_phone_login_page";
    public static final String LOGIN_VISIT_EMAIL_LOGIN_PAGE = "visit_email_login_page";
    public static final String LOGIN_CLICK_LOGIN_BTN = "click_login_btn";
    public static final String LOGIN_CLICK_STEP2_LOGIN_BTN = "click_step2_login_btn";
    public static final String LOGIN_SUCCESS = "login_success";
    public static final String LOGIN_STEP2_SUCCESS = "login_step2_success";
    public static final String LOGIN_NEED_STEP2 = "need_step2";
    public static final String LOGIN_VISIT_LOGIN_PAGE_FROM_REG_SUCCESS = "visit_login_page_from_reg_success";

    // registration
    public static final String REG_VISIT_UP_REG_PAGE = "visit_upLink_reg_page";
    public static final String REG_CLICK_UP_REG_BTN = "click_upLink_reg_btn";
    public static final String REG_SUCCESS_BY_UP_PHONE = "upLink_reg_success";
    public static final String REG_NEED_CAPTCHA_BY_PHONE = "phone_reg_need_captcha";
    public static final String REG_UPLINK_ACTIVATE_SUCCESS = "upLink_activate_success";
    public static final String REG_CLICK_SEND_VERIFY_CODE_BTN = "click_send_verify_code_btn";
    public static final String REG_CLICK_CHECK_VERIFY_CODE_BTN = "click_check_verify_code_btn";
    public static final String REG_UP_VERIFY_PHONE_SUCCESS = "up_verify_phone_success";
    public static final String REG_DOWN_VERIFY_PHONE_SUCCESS = "down_verify_phone_success";
    public static final String REG_VISIT_DOWN_REG_PAGE = "visit_downLink_reg_page";
    /**
     * The value is spelled "verify" even though the constant name differs, so refer to it only by
     * this exact name.
     */
    public static final String REG_CLICK_RESEND_VREIFY_CODE_BTN = "click_resend_verify_code_btn";
    public static final String REG_VERIFY_PHONE_SUCCESS = "verify_phone_success";
    public static final String REG_SUCCESS_BY_DOWN_PHONE = "downLink_reg_success";
    public static final String REG_VISIT_EMAIL_REG_PAGE = "visit_email_reg_page";
    public static final String REG_CLICK_EMAIL_REG_BTN = "click_email_reg_btn";
    public static final String REG_EMAIL_REGISTERED = "email_registered";
    public static final String REG_NEED_CAPTCHA_BY_EMAIL = "email_reg_need_captcha";
    public static final String REG_SUCCESS_AND_ACTIVATED_BY_EMAIL = "email_reg_success_and_activated";
    public static final String REG_SUCCESS_BUT_UNACTIVATED_BY_EMAIL = "email_reg_success_but_unactivated";
    /**
     * These two values, and the recycled-page login button below, put the page name first and the
     * action after it.
     */
    public static final String REG_CLICK_REG_BTN_OF_PASSWORD_PAGE = "password_page_click_reg_btn";
    public static final String REG_CLICK_REG_BTN_OF_RECYCLED_PAGE = "recycled_page_click_reg_btn";
    public static final String REG_CLICK_LOGIN_BTN_OF_RECYCLED_PAGE = "recycled_page_click_login_btn";

    // Welcome page
    public static final String WELCOME_PAGE_CLICK_LOGIN_BTN = "welcome_page_click_login_btn";
    public static final String WELCOME_PAGE_CLICK_REG_BTN = "welcome_page_click_reg_btn";

    // phone status
    public static final String PHONE_STATUS_NOT_REGISTERED = "not_registered_phone";
    public static final String PHONE_STATUS_REG_RESTRICTED = "reg_restricted_phone";
    public static final String PHONE_STATUS_REGISTERED_NOT_RECYCLED = "registered_not_recycled_phone";
    public static final String PHONE_STATUS_REGISTERED_POSSIBLY_RECYCLED = "registered_possibly_recycled_phone";
    /**
     * Although grouped under phone status, these two values start with "login_" and pair an action
     * with the registered_not_recycled_phone status above.
     */
    public static final String LOGIN_BY_REGISTERED_NOT_RECYCLED_PHONE = "login_by_registered_not_recycled_phone";
    public static final String LOGIN_SUCCESS_BY_REGISTERED_NOT_RECYCLED_PHONE = "login_success_by_registered_not_recycled_phone";
}
