/*
 * Sends a verification code for the address read from a text field, which is either given directly
 * or looked up by view id in an activity, and then counts down before it can send again. One of
 * the two setVerifySource overloads must run before a tap, or the tap finds no address and only
 * shows a notice. A tap disables the button; a failed request re-enables it, and a successful one
 * keeps it disabled while a CountDownTimer shows the seconds left and finally restores the saved
 * label.
 */
package com.games.sdk.base.view;

import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.sdk.callback.RequestCallback;
import com.games.sdk.activity.R;
import com.games.sdk.base.net.AccountService;
import com.games.sdk.base.utils.SdkUtils;

/**
 * "Get code": sends a verification code to the address in its source field (an email, or a phone
 * number with its country code) through the server, then counts down before it can send again.
 */
public class VerifyButton extends Button implements View.OnClickListener {

    public static final int DEFAULT_COUNTDOWN_SECONDS = 60;

    private Activity activity;
    private EditText source;
    private int sourceViewId;
    private String countryCode;
    private String type;
    /**
     * Always above 0 once set, because both setters replace 0 or a negative value with the
     * default.
     */
    private int countdownSeconds = DEFAULT_COUNTDOWN_SECONDS;
    private CharSequence label;
    /**
     * At most one countdown at a time; startCountdown cancels the previous one.
     */
    private CountDownTimer timer;

    public VerifyButton(Context context) {
        this(context, null);
    }

    public VerifyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    /** The code goes to the text of source; type "email" or "phone"; 0 seconds = the default. */
    public void setVerifySource(Activity activity, EditText source, String type, int countdownSeconds) {
        this.activity = activity;
        this.source = source;
        // Each setter clears the other mode's fields, so the source chosen last is the one used.
        this.sourceViewId = 0;
        this.countryCode = null;
        this.type = type;
        this.countdownSeconds = countdownSeconds > 0 ? countdownSeconds : DEFAULT_COUNTDOWN_SECONDS;
    }

    /** The code goes to the phone number in the activity's view viewId, with countryCode. */
    public void setVerifySource(Activity activity, String countryCode, int viewId, String type, int countdownSeconds) {
        this.activity = activity;
        this.source = null;
        this.sourceViewId = viewId;
        this.countryCode = countryCode;
        this.type = type;
        this.countdownSeconds = countdownSeconds > 0 ? countdownSeconds : DEFAULT_COUNTDOWN_SECONDS;
    }

    /**
     * A field given directly wins over a view id; a missing view, or one that is not an EditText,
     * yields null.
     */
    private EditText sourceField() {
        if (source != null) {
            return source;
        }
        if (activity != null && sourceViewId != 0) {
            View v = activity.findViewById(sourceViewId);
            if (v instanceof EditText) {
                return (EditText) v;
            }
        }
        return null;
    }

    /**
     * Returns an empty string when there is nothing to send. For a phone, a CleanableEditText's
     * own country code replaces the stored one; e.g. code "44" and "7700 900123" give "+44 7700
     * 900123", and with an empty code the bare number is sent.
     */
    String target() {
        EditText field = sourceField();
        String value = field == null ? "" : field.getText().toString().trim();
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        if ("phone".equals(type)) {
            String cc = countryCode;
            if (field instanceof CleanableEditText) {
                cc = ((CleanableEditText) field).getCountry_code();
            }
            return TextUtils.isEmpty(cc) ? value : "+" + cc + " " + value;
        }
        return value;
    }

    @Override
    public void onClick(View v) {
        final Context ctx = getContext();
        String to = target();
        if (TextUtils.isEmpty(to)) {
            // The notice names a phone or a username, depending on type.
            SdkUtils.showToast(ctx, ctx.getString("phone".equals(type)
                    ? R.string.sdk_login_notice_23 : R.string.sdk_login_username_notice_error));
            return;
        }
        // Disabled before the request so repeated taps cannot send twice while it is pending.
        setEnabled(false);
        AccountService.getInstance().sendVerifyCode(type, to, new RequestCallback() {
            @Override
            public void success(Object data, String code, String msg) {
                SdkUtils.showToast(ctx, ctx.getString(R.string.sdk_verify_code_sent));
                // post queues the countdown on the view's UI thread, wherever the callback runs,
                // since it changes the button's text.
                post(new Runnable() {
                    @Override
                    public void run() {
                        startCountdown();
                    }
                });
            }

            @Override
            public void fail(String code, String msg) {
                // Falls back to the server's code when there is no message.
                SdkUtils.showToast(ctx, TextUtils.isEmpty(msg) ? code : msg);
                reEnable();
            }

            @Override
            public void exception(Exception e) {
                SdkUtils.showToast(ctx, ctx.getString(R.string.sdk_common_net_exception));
                reEnable();
            }

            @Override
            public void oAuthFail() {
                SdkUtils.showToast(ctx, ctx.getString(R.string.sdk_token_auth_fail_notice));
                reEnable();
            }
        });
    }

    private void reEnable() {
        post(new Runnable() {
            @Override
            public void run() {
                setEnabled(true);
            }
        });
    }

    private void startCountdown() {
        // Saves the current label so that onFinish can restore it after the "Ns" texts.
        label = getText();
        if (timer != null) {
            timer.cancel();
        }
        // Each tick shows the whole seconds left, truncated, e.g. 42500 ms shows "42s".
        timer = new CountDownTimer(countdownSeconds * 1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                setText((millisUntilFinished / 1000) + "s");
            }

            @Override
            public void onFinish() {
                setText(label);
                setEnabled(true);
            }
        }.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the timer so it no longer changes a view that has left the window.
        if (timer != null) {
            timer.cancel();
        }
        super.onDetachedFromWindow();
    }
}
