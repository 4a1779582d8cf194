// Stand-in for the VK SDK 2.x (VKScope)
package com.vk.api.sdk.auth;

public enum VKScope {
    NOTIFY, FRIENDS, PHOTOS, AUDIO, VIDEO, STORIES, PAGES, STATUS, NOTES, MESSAGES, WALL, ADS, OFFLINE, DOCS,
    GROUPS, NOTIFICATIONS, STATS, EMAIL, MARKET
}
