/*
 * Holds the result codes this ad module reports and turns codes into Chinese messages for display
 * or logging. The load and show lookups cover codes 0 to 3, while the module's own outcomes use
 * 20000 to 20006, so the two ranges never overlap. Each lookup returns an empty string for any
 * code it does not list.
 */
package com.games.ad;

public class SdkAdUtils {

    /**
     * These local codes also serve as activity result codes in SdkRewardedActivity, so they stay
     * clear of RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    static final int ERROR_NO_UNIT_ID = 20000;
    static final int ERROR_LOAD_FAIL = 20001;
    static final int ERROR_AD_CLOSE = 20002;
    static final int ERROR_AD_SHOW_FAIL = 20003;
    static final int ERROR_AD_NOT_READY = 20004;
    static final int ERROR_AD_CANCEL = 20005;
    static final int ERROR_AD_GET_DEVICE_ID = 20006;

    /**
     * 广告加载错误信息
     */
    static String getLoadErrorMessage(int errorCode) {
        // For example, 2 gives the network-failure text, while 4 or any negative value falls
        // through to the empty default.
        switch (errorCode) {
            case 0:
                return "内部出现问题；例如，收到广告服务器的无效响应。";
            case 1:
                return "广告请求无效；例如，广告单元 ID 不正确。";
            case 2:
                return "由于网络连接问题，广告请求失败。";
            case 3:
                return "广告请求成功，但由于缺少广告资源，未返回广告。";
            default:
                return "";
        }
    }


    /**
     * 广告显示错误信息
     */
    static String getShowErrorMessage(int errorCode) {
        switch (errorCode) {
            case 0:
                return "内部出现问题。";
            case 1:
                return "激励广告已展示。 RewardedAd 对象是一次性对象，且仅可展示一次。将新的 RewardedAd 实例化并进行加载，即可展示新的广告。";
            case 2:
                return "广告尚未成功加载。";
            case 3:
                return "应用未在前台运行时，广告无法展示";
            default:
                return "";
        }
    }

    /**
     * 本地错误信息
     */
    static String getLocalErrorMessage(int errorCode) {
        // The switch is keyed on the constants above. ERROR_AD_GET_DEVICE_ID returns log-search
        // instructions with a sample log line instead of a failure text.
        switch (errorCode) {
            case ERROR_NO_UNIT_ID:
                return "广告单元id不能为空。";
            case ERROR_LOAD_FAIL:
                return "广告加载失败。";
            case ERROR_AD_CLOSE:
                return "广告被用户主动关闭。";
            case ERROR_AD_SHOW_FAIL:
                return "广告展示失败。";
            case ERROR_AD_NOT_READY:
                return "广告未准备好，不能展示。";
            case ERROR_AD_CANCEL:
                return "用户点击物理返回键，广告页被关闭。";
            case ERROR_AD_GET_DEVICE_ID:
                return "请在日志中搜索以下格式的内容，以便获取测试设备ID，" +
                        "注：测试设备ID以实际日志展示为准。" + "\"I/Ads: Use RequestConfiguration.Builder()" +
                        ".setTestDeviceIds(Arrays.asList(\"33BE2250B43518CCDA7DE426D04EE231\"))" +
                        "to get test ads on this device.\"";
            default:
                return "";
        }

    }


}
