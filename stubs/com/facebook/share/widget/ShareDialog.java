// Stand-in for Facebook Share (ShareDialog): no Facebook app or web dialog; the share ends cancelled unless the run or test set `outcome`
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ShareDialog {

    public enum Mode {
        AUTOMATIC, NATIVE, WEB, FEED
    }

    public enum Outcome {
        CANCEL, SUCCESS, ERROR
    }

    /** Chosen by the run or test. */
    public static volatile Outcome outcome = Outcome.CANCEL;
    /** The post id a SUCCESS reports (null when the user granted no publish permission). */
    public static volatile String postId;
    /** Whether a dialog can show the content. */
    public static volatile boolean available = true;
    /** Every content shown, for tests. */
    public static final List<ShareContent<?, ?>> shown = Collections.synchronizedList(new ArrayList<ShareContent<?, ?>>());

    private final Handler main = new Handler(Looper.getMainLooper());
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
    }

    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return available;
    }

    public boolean canShow(ShareContent<?, ?> content) {
        return available && content != null;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    public void show(ShareContent<?, ?> content) {
        show(content, Mode.AUTOMATIC);
    }

    public void show(ShareContent<?, ?> content, Mode mode) {
        shown.add(content);
        final FacebookCallback<Sharer.Result> cb = callback;
        final Outcome chosen = outcome;
        final String id = postId;
        main.post(() -> {
            if (cb == null) return;
            if (chosen == Outcome.SUCCESS) cb.onSuccess(new Sharer.Result(id));
            else if (chosen == Outcome.ERROR) cb.onError(new FacebookException("Share failed"));
            else cb.onCancel();
        });
    }
}
