package com.games.sdk.base.entity;

/**
 * Switches of the SDK's features as the server's config answer gives them (SdkGlobals.configInfo).
 * Field names are the JSON keys.
 */
public class SdkConfigInfo {
    public boolean h5_allowed;
    public boolean is_twitter_allowed;
    public boolean plug_allowed;
    public boolean admob_allowed;
    public boolean qr_code_allowed;
    public boolean security_code_allowed;
    public boolean switching_onoff_control;
    public boolean userinfo_onoff_control;
    public boolean custom_onoff_control;
    public boolean epin_onoff_control;
    /** Hosts the SDK pings for network quality reports (UrlPingTask); null when none. */
    public PingHostsInfos ping;

    public boolean getH5_allowed() { return h5_allowed; }
    public boolean getIs_twitter_allowed() { return is_twitter_allowed; }
    public boolean getPlug_allowed() { return plug_allowed; }
    public boolean getAdmob_allowed() { return admob_allowed; }
    public boolean getQr_code_allowed() { return qr_code_allowed; }
    public boolean getSecurity_code_allowed() { return security_code_allowed; }
    public boolean getSwitching_onoff_control() { return switching_onoff_control; }
    public boolean getUserinfo_onoff_control() { return userinfo_onoff_control; }
    public boolean getCustom_onoff_control() { return custom_onoff_control; }
    public boolean getEpin_onoff_control() { return epin_onoff_control; }
}
