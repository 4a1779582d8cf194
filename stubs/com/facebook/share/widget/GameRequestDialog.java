// Stand-in for Facebook Share (GameRequestDialog): no Facebook request dialog; the request ends cancelled unless the run or test set `outcome`
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GameRequestDialog {

    public enum Outcome {
        CANCEL, SUCCESS, ERROR
    }

    /** Chosen by the run or test. */
    public static volatile Outcome outcome = Outcome.CANCEL;
    /** The request id a SUCCESS reports. */
    public static volatile String requestId = "";
    /** Every request shown, for tests. */
    public static final List<GameRequestContent> shown = Collections.synchronizedList(new ArrayList<GameRequestContent>());

    private final Handler main = new Handler(Looper.getMainLooper());
    private FacebookCallback<Result> callback;

    /**
     * Ignores the activity; no dialog is ever shown.
     */
    public GameRequestDialog(Activity activity) {
    }

    /**
     * Ignores the CallbackManager and keeps the callback itself, where the SDK registers it there.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        this.callback = callback;
    }

    /**
     * Records the content and posts the callback on the main thread; outcome and requestId are
     * read at call time.
     */
    public void show(final GameRequestContent content) {
        shown.add(content);
        final FacebookCallback<Result> cb = callback;
        final Outcome chosen = outcome;
        final String id = requestId;
        main.post(() -> {
            if (cb == null) return;
            if (chosen == Outcome.SUCCESS) cb.onSuccess(new Result(id, content.getRecipients()));
            else if (chosen == Outcome.ERROR) cb.onError(new FacebookException("Game request failed"));
            else cb.onCancel();
        });
    }

    public static final class Result {
        private final String requestId;
        private final List<String> to;

        public Result(String requestId, List<String> to) {
            this.requestId = requestId;
            this.to = to == null ? new ArrayList<String>() : to;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return to;
        }
    }
}
