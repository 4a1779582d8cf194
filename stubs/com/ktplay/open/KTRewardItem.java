// Stand-in for the KTPlay SDK (KTRewardItem): a reward of a community activity
package com.ktplay.open;

public class KTRewardItem {
    private final String messageId;
    private final String name;
    private final long value;

    public KTRewardItem(String messageId, String name, long value) {
        this.messageId = messageId;
        this.name = name;
        this.value = value;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getName() {
        return name;
    }

    public long getValue() {
        return value;
    }
}
