/*
 * Timer task that calls SdkUtils2.pingHost once per run for each address in order, passing the
 * same count each time.
 */
package com.games.sdk.base.report;

import com.games.sdk.base.utils.SdkUtils2;

import java.util.TimerTask;

/**
 * 定时任务：依次对每个地址调用 SdkUtils2.pingHost
 *
 *
 */
public class UrlPingTask extends TimerTask{

    private String[] urls;
    private int count;
    int pingType = 2;

    public UrlPingTask(String[] urls, int count) {
        this.urls = urls;
        this.count = count;
    }

    @Override
    public void run() {

        // A null or empty array makes the run do nothing.
        if (urls != null && urls.length != 0) {
            for (String ip : urls) {
                SdkUtils2.pingHost(ip, count);
            }
        }
    }
}
