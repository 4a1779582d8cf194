package com.games.sdk.vo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One page of Facebook friends (fbFriendsListCallback): each entry holds id, name and picture.
 */
public class FBPageInfo {
    public List<Map<String, String>> data = new ArrayList<>();
    public String previous;
    public String next;
}
