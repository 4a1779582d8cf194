// Stand-in for the VK SDK 1.x (VKShareDialogBuilder): no VK share dialog; the share ends cancelled unless the run or test set `outcome`
package com.vk.sdk.dialogs;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.photo.VKUploadImage;

/**
 * show records the builder in lastShown and reads outcome and postId at that moment, so later
 * changes don't reach the pending answer. It then reports on the main thread. SUCCESS without a
 * current VKAccessToken reports a cancel, and with no listener nothing is reported.
 */
public class VKShareDialogBuilder {

    public interface VKShareDialogListener {
        void onVkShareComplete(int postId);

        void onVkShareCancel();

        void onVkShareError(VKError error);
    }

    public enum Outcome {
        CANCEL, SUCCESS, ERROR
    }

    /** Chosen by the run or test. */
    public static volatile Outcome outcome = Outcome.CANCEL;
    /** The wall post id a SUCCESS reports. */
    public static volatile int postId;
    /** The last dialog shown, for tests. */
    public static volatile VKShareDialogBuilder lastShown;

    public String text;
    public String linkTitle;
    public String link;
    public VKUploadImage[] images;
    private VKShareDialogListener listener;

    public VKShareDialogBuilder setText(String text) {
        this.text = text;
        return this;
    }

    public VKShareDialogBuilder setAttachmentLink(String linkTitle, String link) {
        this.linkTitle = linkTitle;
        this.link = link;
        return this;
    }

    public VKShareDialogBuilder setAttachmentImages(VKUploadImage[] images) {
        this.images = images;
        return this;
    }

    public VKShareDialogBuilder setShareDialogListener(VKShareDialogListener listener) {
        this.listener = listener;
        return this;
    }

    public void show(FragmentManager manager, String tag) {
        lastShown = this;
        final VKShareDialogListener l = listener;
        final Outcome chosen = outcome;
        final int id = postId;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (l == null) return;
            if (chosen == Outcome.SUCCESS && VKAccessToken.currentToken() != null) {
                l.onVkShareComplete(id);
            } else if (chosen == Outcome.ERROR) {
                VKError error = new VKError(VKError.VK_REQUEST_HTTP_FAILED);
                error.errorMessage = "share failed";
                l.onVkShareError(error);
            } else {
                l.onVkShareCancel();
            }
        });
    }
}
