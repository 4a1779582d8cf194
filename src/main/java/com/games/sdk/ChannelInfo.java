package com.games.sdk;

/**
 * Device id and install attribution returned by SdkPlatform.getChannelInfo.
 */
public class ChannelInfo {
    public String device_id;
    public String adjust_network;
    public String adjust_adgroup;
    public String adjust_campaign;
    public String adjust_creative;
}
