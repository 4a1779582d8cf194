/*
 * Holds the analytics event names as compile-time string constants, grouped by the screen that
 * raises them: the floating button, dialogs marked pop_1 to pop_7, the user center, third-party
 * payment choice, payment and SDK startup. The object has no state or methods. Because each is a
 * const val, its value is copied into calling code at compile time, so a changed value only
 * reaches callers once they are recompiled. The values follow no single case rule, and some are
 * spelled differently from their constant names, so each string must be kept exactly as written.
 */
package com.welviza.gamekit.tracking

/**
 * Event names
 */
object GAEventName {
    /**
     * All Fab ev
     * */
    const val FAB_CLICK = "FAB_click"
    /**
     * FAB values keep the upper-case prefix and a lower-case suffix, for example FAB_USER_CENTER
     * maps to "FAB_user_center".
     */
    const val FAB_SHOW = "FAB_show"
    const val FAB_HIDE = "FAB_hide"
    const val FAB_MOVE = "FAB_move"
    const val FAB_FORUM = "FAB_forum"
    const val FAB_SHARE = "FAB_share"
    const val FAB_CUSTOMER = "FAB_customer"
    const val FAB_USER_CENTER = "FAB_user_center"

    /*
    * All Dialog ev
    * */
    const val DIALOG_PERMISSION_TIPS = "Dialog_permission_tips"
    /**
     * Button events of the permission tips dialog add the button to the parent value, and the
     * camel case of toAuthorize is part of the string.
     */
    const val DIALOG_PERMISSION_TIPS_INFORMED = "Dialog_permission_tips_informed"
    const val DIALOG_PERMISSION_TIPS_TOAUTHORIZE = "Dialog_permission_tips_toAuthorize"

    const val DIALOG_GET_PERMISSIONS = "Dialog_get_permissions"

    /**
     * The agreement dialog comes first, then its disagree and agree buttons, each built as the
     * parent value plus "_" plus the button.
     */
    const val DIALOG_CONFIRM_AGREEMENT = "Dialog_confirm_agreement"
    const val DIALOG_CONFIRM_AGREEMENT_DISAGREE = "Dialog_confirm_agreement_disagree"
    const val DIALOG_CONFIRM_AGREEMENT_AGREE = "Dialog_confirm_agreement_agree"

    /**
     * These values share the prefix Dialog_confirm_disagree, and the parent
     * DIALOG_CONFIRM_DISAGREE is declared after its two sub-events.
     */
    const val DIALOG_CONFIRM_DISAGREE_AGREE = "Dialog_confirm_disagree_agree"
    const val DIALOG_CONFIRM_DISAGREE_EXIT_GAME = "Dialog_confirm_disagree_exit_game"
    const val DIALOG_CONFIRM_DISAGREE = "Dialog_confirm_disagree"

    const val DIALOG_EXIT_GAME = "Dialog_exit_game"

    // pop_1
    const val DIALOG_QUICK_PLAY = "Dialog_quick_play"
    // Twitter  GC  VK  FB  Apple  Google  Line  email  mobile
    const val DIALOG_QUICK_PLAY_ICON_TWITTER = "Dialog_quick_play_icon_twitter"
    /**
     * There is one icon constant per provider in the list above, and FB is spelled out as facebook
     * in the value.
     */
    const val DIALOG_QUICK_PLAY_ICON_VK = "Dialog_quick_play_icon_vk"
    const val DIALOG_QUICK_PLAY_ICON_MOBILE = "Dialog_quick_play_icon_mobile"
    const val DIALOG_QUICK_PLAY_ICON_LINE = "Dialog_quick_play_icon_line"
    const val DIALOG_QUICK_PLAY_ICON_GOOGLE = "Dialog_quick_play_icon_google"
    const val DIALOG_QUICK_PLAY_ICON_APPLE = "Dialog_quick_play_icon_apple"
    const val DIALOG_QUICK_PLAY_ICON_FACEBOOK = "Dialog_quick_play_icon_facebook"
    const val DIALOG_QUICK_PLAY_ICON_GC = "Dialog_quick_play_icon_gc"
    const val DIALOG_QUICK_PLAY_ICON_EMAIL = "Dialog_quick_play_icon_email"

    /**
     * The confirm button of the quick play dialog is declared apart from the icon set.
     */
    const val DIALOG_QUICK_PLAY_CONFIRM = "Dialog_quick_play_confirm"
    // pop_2
    const val DIALOG_LOGIN_BY_MOBILE_PWD = "Dialog_login_by_mobile_pwd"
    const val DIALOG_LOGIN_BY_EMAIL = "Dialog_login_by_email"
    const val DIALOG_NEW_ACCOUNT = "Dialog_new_account"
    const val DIALOG_LOGIN_BY_MOBILE_PWD_CONFIRM = "Dialog_login_by_mobile_pwd_confirm"
    /**
     * The value writes "switchtocode" as one word, although the constant name splits it with
     * underscores.
     */
    const val DIALOG_LOGIN_BY_MOBILE_PWD_SWITCHTOCODE = "Dialog_login_by_mobile_pwd_switchtocode"
    /**
     * The capital G in "Go_to_register" is part of the value, unlike the lower-case suffixes of
     * the other buttons.
     */
    const val DIALOG_LOGIN_BY_EMAIL_GO_TO_REGISTER = "Dialog_login_by_email_Go_to_register"
    const val DIALOG_LOGIN_BY_EMAIL_FORGET_PASSWORD = "Dialog_login_by_email_forget_password"
    const val DIALOG_LOGIN_BY_EMAIL_CONFIRM = "Dialog_login_by_email_confirm"
    const val DIALOG_REG_BY_EMAIL = "Dialog_reg_by_email"
    const val DIALOG_REG_BY_EMAIL_CONFIRM = "Dialog_reg_by_email_confirm"

    const val DIALOG_RECOMMEND_TO_LINK = "Dialog_recommend_to_link"
    /**
     * PlayNow and LinkNow keep their camel case inside the value.
     */
    const val DIALOG_RECOMMEND_TO_LINK_PLAYNOW = "Dialog_recommend_to_link_PlayNow"
    const val DIALOG_RECOMMEND_TO_LINK_LINKNOW = "Dialog_recommend_to_link_LinkNow"

    const val DIALOG_NEW_ACCOUNT_NEXT = "Dialog_new_account_next"
    const val DIALOG_SET_PWD = "Dialog_set_pwd"
    const val DIALOG_SET_PWD_CONFIRM = "Dialog_set_pwd_confirm"
    const val DIALOG_NEW_ACCOUNT_CHOOSE_METHOD = "Dialog_new_account_choose_method"

    /**
     * Verification code login has separate constants for the dialog, for requesting the code and
     * for confirming.
     */
    const val DIALOG_LOGIN_BY_VERIFICATION_CODE = "Dialog_login_by_verification_code"
    const val DIALOG_GET_VERIFICATION_CODE = "Dialog_get_verification_code"
    const val DIALOG_LOGIN_BY_VERIFICATION_CODE_CONFIRM = "Dialog_login_by_verification_code_confirm"
    const val DIALOG_SWITCH_AREA_CODE = "Dialog_switch_area_code"

    // pop_3
    const val DIALOG_DEREGISTER = "Dialog_deregister"
    const val DIALOG_DEREGISTER_CANCEL = "Dialog_deregister_cancel"
    const val DIALOG_DEREGISTER_FAILED = "Dialog_deregister_failed"

    // pop_4
    const val DIALOG_ANTIADDICTION_EXIT_GAME = "Dialog_antiaddiction_exit_game"
    /**
     * The value ends in "Verify" with a capital V, unlike the lower-case words before it.
     */
    const val DIALOG_REAL_NAME_VERIFY = "Dialog_real_name_Verify"

    // pop_5
    const val DIALOG_LINK = "Dialog_link"
    const val DIALOG_LINK_CHOOSE_METHOD = "Dialog_link_choose_method"
    const val DIALOG_LINK_MOBILE = "Dialog_link_mobile"
    /**
     * The value uses "getcode" as one word, so this constant and its email twin do not mirror
     * their names exactly.
     */
    const val DIALOG_LINK_MOBILE_GET_CODE = "Dialog_link_mobile_getcode"
    const val DIALOG_LINK_EMAIL = "Dialog_link_email"
    const val DIALOG_LINK_EMAIL_GET_CODE = "Dialog_link_email_getcode"
    /**
     * LinkNow keeps its camel case in both link values.
     */
    const val DIALOG_LINK_EMAIL_LINK_NOW = "Dialog_link_email_LinkNow"
    const val DIALOG_LINK_MOBILE_LINK_NOW = "Dialog_link_mobile_LinkNow"
    const val DIALOG_LINK_MOBILE_SWITCH_AREA_CODE = "Dialog_link_mobile_switch_area_code"


    // pop_6 分享弹窗
    const val SHARE_POP_UP = "share_pop_up_window_show"
    /**
     * Share values, like SHARE_POP_UP above, carry no Dialog_ prefix and no shared group prefix.
     */
    const val SHARE_BUTTON = "share_button"
    const val SHARE_SUCCEED = "share_succeed"

    // pop_7
    const val DIALOG_SWITCH_ACCOUNT_OPEN = "Dialog_switch_account_open"     // 切换账号面板展开
    const val DIALOG_SWITCH_ACCOUNT_CLOSE = "Dialog_switch_account_close"     // 切换账号面板收起
    const val DIALOG_SWITCH_ACCOUNT_DROP_DOWN_OTHER_ACCOUNT = "Dialog_switch_account_drop_down_other_account"     // 切换账号面板点击最新一次登录后选择其他账号
    const val DIALOG_SWITCH_ACCOUNT_OTHER_ACCOUNT = "Dialog_switch_account_other_account"     // 切换账号面板点击其他账号
    const val DIALOG_SWITCH_ACCOUNT_LOGIN_BUTTON = "Dialog_switch_account_login_button"     // 切换账号面板点击登录账号按钮

    //用户中心选项点击
    const val USER_CENTER_HOME_OPEN = "user_center_home_open"     // 用户中心首页展开
    /**
     * Each home-page value is user_center_home_ plus the option clicked.
     */
    const val USER_CENTER_HOME_ACCOUNT_INFO = "user_center_home_account_info"     // 用户中心首页点击账户信息
    const val USER_CENTER_HOME_CHANGE_PASSWORD = "user_center_home_change_password"     // 用户中心首页点击修改密码
    const val USER_CENTER_HOME_CONNECT = "user_center_home_connect"     // 用户中心首页点击账号绑定
    const val USER_CENTER_HOME_CHARGE_HISTORY = "user_center_home_charge_history"     // 用户中心首页点击充值记录
    const val USER_CENTER_HOME_SERVER = "user_center_home_server"     // 用户中心首页点击客服
    const val USER_CENTER_HOME_FORUM = "user_center_home_forum"     // 用户中心首页点击论坛
    const val USER_CENTER_HOME_SWITCH_ACCOUNT = "user_center_home_switch_account"     // 用户中心首页点击切换账号
    const val USER_CENTER_HOME_DEREGISTER = "user_center_home_deregister"     // 用户中心首页点击注销账号


    //用户中心账号信息展开
    const val USER_CENTER_ACCOUNT_INFO_OPEN = "user_center_accountinfo_open"

    //用户中心账号修改密码
    const val USER_CENTER_CHANGE_PWD_OPEN = "user_center_change_pwd_open"     // 修改密码展开
    /**
     * The open, button and success stages of a password change are kept as three separate values.
     */
    const val USER_CENTER_CHANGE_PWD_ACTION_BUTTON = "user_center_change_pwd_action_button"     // 修改密码点击确认
    const val USER_CENTER_CHANGE_PWD_SUCCEED = "user_center_change_pwd_succeed"     // 修改密码修改成功

    //用户中心账号绑定
    const val USER_CENTER_CONNECT_OPEN = "user_center_connect_open"     // 账号绑定展开
    /**
     * The value ends in "action", while the constant name does not say that a button was pressed.
     */
    const val USER_CENTER_CONNECT_ACTION = "user_center_connect_action"     // 账号绑定点击绑定按钮

    //用户中心充值记录
    const val USER_CENTER_CHARGE_RECORDS_OPEN = "user_center_charge_records_open"

    //用户中心客服
    const val USER_CENTER_SUPPORT_OPEN = "user_center_support_open"

    //用户中心论坛
    const val USER_CENTER_FORUM_OPEN = "user_center_forum_open"

    // Google Third Party Pay
    const val DIALOG_GOOGLE_THIRDPARTYPAY_POLICY = "Dialog_google_thirdpartypay_policy"
    /**
     * The choice values add _game or _google to the choose value.
     */
    const val DIALOG_GOOGLE_THIRDPARTYPAY_CHOOSE = "Dialog_google_thirdpartypay_choose"
    const val DIALOG_GOOGLE_THIRDPARTYPAY_CHOOSE_GAME = "Dialog_google_thirdpartypay_choose_game"
    const val DIALOG_GOOGLE_THIRDPARTYPAY_CHOOSE_GOOGLE = "Dialog_google_thirdpartypay_choose_google"

    // order
    const val PAY_ORDER = "pay_order"

    // SDK init done
    const val SDK_INIT_DONE = "sdk_init_done"

    /**
     * The payment channel, finish and registration challenge values are all lower case, like
     * PAY_ORDER and SDK_INIT_DONE above.
     */
    const val PAY_CHOOSE_CHANNEL = "pay_choose_channel"
    const val PAY_CHOOSE_CHANNEL_CLICK = "pay_choose_channel_click"
    const val PAY_FINISH = "pay_finish"
    const val SHOW_REG_CHALLENGE = "show_reg_challenge"
    const val REG_CHALLENGE_SUCCESS = "reg_challenge_success"
}
