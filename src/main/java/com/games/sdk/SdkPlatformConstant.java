/*
 * Holds shared constants: request codes for Facebook, permission, payment and share flows, numeric
 * result codes, login type names with two numeric type ids, report channel ids, forum type ids,
 * and a language enum.
 */
package com.games.sdk;

public class SdkPlatformConstant {
    public static final int REQUEST_CODE_FACEBOOK_GETFRIENDS = 1100;
    public static final int REQUEST_CODE_FACEBOOK_GETINVITABLEFRIENDS = 1101;
    public static final int REQUEST_CODE_FACEBOOK_REQUEST = 1102;
    public static final int REQUEST_CODE_CHECKPERMISSIONS_REQUEST = 1103;
    public static final String GAME_INFO_KEY_AREA = "area";

    public static final int REQUEST_CODE_GOOGLEPAY = 1001;
    /**
     * The result codes do not follow order of meaning. Success is -1 and fail is 0, the same
     * values as Android's Activity.RESULT_OK and RESULT_CANCELED.
     */
    public static final int RESULT_CANCEL = 2;
    public static final int RESULT_PENDING = 3;
    public static final int RESULT_EXCEPTION = 1;
    public final static int RESULT_SUCCESS = -1;
    public final static int RESULT_FAIL = 0;
    public static final int RESULT_CANCEL_USER = 4;//用户主动取消
    public static final int RESULT_EXCEPTION_RETRYPAY_EXCEPTION = 11;
    public static final int REQUEST_CODE_SHARE_FACEBOOK = 1002;


    public final static String LOGIN_TYPE_FACEBOOK = "facebook";
    public final static String LOGIN_TYPE_GOOGLE = "google";
    public final static String LOGIN_TYPE_TWITTER = "twitter";
    public final static String LOGIN_TYPE_LINE = "line";
    public static final int TYPE_LINE = 1;
    public static final int TYPE_VK = 16;
    public final static String LOGIN_TYPE_VK = "vk";


    public final static int REPORT_TYPE_ADJUST = 1;
    public final static int REPORT_TYPE_MDATA = 2;
    public final static int REPORT_TYPE_SDK = 3;
    public final static int REPORT_TYPE_FIREBASE = 4;
    /**
     * The default has the same value, 2, as REPORT_TYPE_MDATA, so a comparison cannot tell the two
     * apart.
     */
    public final static int REPORT_TYPE_DEFAULT = 2;

    public static final int BBS_TYPE_KTPLAY = 1;
    public static final int BBS_TYPE_PLUG = 2;

    /**
     * Ordinals follow declaration order, so a constant inserted in the middle shifts every ordinal
     * after it.
     */
    public enum Language {
        DEFAULT, PT, TR, ES, PL, AR, NL, SV, DE,
        EL, EN, RU, IT, ZH, ZH_TW, FR, KO, JA,
        VI, TH;
    }
}
