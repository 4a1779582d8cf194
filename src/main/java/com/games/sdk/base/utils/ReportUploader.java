package com.games.sdk.base.utils;

import com.games.sdk.base.entity.MDataEvent;

/**
 * Last step of ReportManager.syncAll: events whose report never finished (still marked as sent)
 * are marked pending, so the next sync sends them again.
 */
public class ReportUploader {
    public void upload() {
        MDataEvent.markAllPending();
    }
}
