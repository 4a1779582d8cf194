package com.games.sdk.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Base of the SDK screens: the wait screen (a progress overlay that also blocks touches), the
 * toolbar of the screens that have one (id sdk_common_toolbar in their layout), and whether the
 * page has been closed.
 */
public class SdkBaseActivity extends AppCompatActivity {

    protected Toolbar mToolbar;

    private View waitView;
    private ImageView rightIconView;
    private volatile boolean pageClosed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageClosed = false;
    }

    /**
     * Shows or hides the wait screen; safe to call from any thread and before setContentView.
     */
    public void setWaitScreen(final boolean show) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (waitView == null) {
                    if (!show) {
                        return;
                    }
                    FrameLayout overlay = new FrameLayout(SdkBaseActivity.this);
                    overlay.setClickable(true);
                    ProgressBar progressBar = new ProgressBar(SdkBaseActivity.this);
                    overlay.addView(progressBar, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                    waitView = overlay;
                }
                // setContentView replaces the content, the overlay included: put it back on top
                if (waitView.getParent() == null) {
                    addContentView(waitView, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                } else {
                    waitView.bringToFront();
                }
                waitView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    public boolean isWaitScreenShown() {
        return waitView != null && waitView.getParent() != null && waitView.getVisibility() == View.VISIBLE;
    }

    /**
     * True once the page is finishing or destroyed: callbacks that arrive later leave it alone.
     */
    public boolean isPageClose() {
        return pageClosed || isFinishing();
    }

    @Override
    public void finish() {
        pageClosed = true;
        super.finish();
    }

    @Override
    protected void onDestroy() {
        pageClosed = true;
        super.onDestroy();
    }

    /**
     * Sets up the layout's toolbar: the left icon closes the page (or runs back), the right icon,
     * when given, runs rightClick. A 0 icon leaves that side empty.
     */
    public void initializeToolbar(final View.OnClickListener back, int leftIconRes, int rightIconRes,
                                  View.OnClickListener rightClick) {
        View found = findViewById(R.id.sdk_common_toolbar);
        if (!(found instanceof Toolbar)) {
            return;
        }
        mToolbar = (Toolbar) found;
        // the icon must be on the toolbar before it becomes the action bar, so that
        // setDisplayHomeAsUpEnabled(false) can hide it
        if (leftIconRes != 0) {
            mToolbar.setNavigationIcon(leftIconRes);
        } else {
            mToolbar.setNavigationIcon(null);
        }
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(leftIconRes != 0);
        }
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (back != null) {
                    back.onClick(v);
                } else {
                    finish();
                }
            }
        });

        if (rightIconView != null) {
            mToolbar.removeView(rightIconView);
            rightIconView = null;
        }
        if (rightIconRes != 0) {
            rightIconView = new ImageView(this);
            rightIconView.setId(R.id.sdk_common_toolbar_right);
            rightIconView.setImageResource(rightIconRes);
            rightIconView.setOnClickListener(rightClick);
            Toolbar.LayoutParams params = new Toolbar.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL);
            mToolbar.addView(rightIconView, params);
        }
    }

    public void initializeToolbar(int leftIconRes, int rightIconRes, View.OnClickListener rightClick) {
        initializeToolbar(null, leftIconRes, rightIconRes, rightClick);
    }

    /**
     * The server refused the login token: tell the user and close the page.
     */
    public void authFailHandler() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setWaitScreen(false);
                Toast.makeText(SdkBaseActivity.this, getString(R.string.sdk_token_auth_fail_notice), Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }
}
