/*
 * Posts a tweet for the game. onCreate copies the image path, link and text from the intent extras
 * and always starts SdkLoginByTwitter first. onActivityResult calls shareTweet after a successful
 * login, or reports cancel or failure. shareTweet uses the Twitter app's composer when that app is
 * installed, and the SDK's ComposerActivity otherwise. Results go to
 * SdkGlobals.platformInterface.shareCallback with "twitter" and a status: -1 for success, 4 for
 * cancel, 0 for failure.
 */
package com.games.sdk.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.games.sdk.base.utils.SdkGlobals;
import com.games.sdk.base.utils.SdkUtils;
import com.twitter.sdk.android.tweetcomposer.ComposerActivity;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Twitter分享
 */

public class SdkShareByTwitterActivity extends SdkBaseActivity {

    /**
     * The two request codes differ so onActivityResult can tell a composer result (this code) from
     * a login result.
     */
    private final int tweetRequestCode = 65533;
    private final int loginRequestCode = 65532;

    /**
     * Any of these may be null or empty; that part is then left out of the tweet. shareTweet
     * rewrites imagePath before using it.
     */
    String imagePath, linkUrl, text;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imagePath = getIntent().getStringExtra("share_img_url");
        linkUrl = getIntent().getStringExtra("share_link");
        text = getIntent().getStringExtra("share_text");

        Intent intent = new Intent();
        intent.setClass(this, SdkLoginByTwitter.class);
        startActivityForResult(intent, loginRequestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == loginRequestCode) {
            if (resultCode == RESULT_OK){
                shareTweet();
            } else if (resultCode == 2) {
                SdkUtils.showToast(this, getString(R.string.sdk_share_cancled));
                SdkUtils.logDebug("","twitter share canceled");
                if (SdkGlobals.platformInterface != null)
                    SdkGlobals.platformInterface.shareCallback("twitter", 4,"","用户取消操作");
                finish();
            } else {
                SdkUtils.logDebug("", "twitter share fail");
                SdkUtils.showToast(this, getString(R.string.sdk_share_fail));
                if (SdkGlobals.platformInterface != null)
                    SdkGlobals.platformInterface.shareCallback("twitter", 0,"","Twitter授权失败");
                finish();
            }
        } else if (requestCode == tweetRequestCode){
            if (resultCode == RESULT_OK) {
                SdkUtils.showToast(this, getString(R.string.sdk_share_success));
                // The tweet id is only logged, with 0 logged when no extras come back. The game
                // always receives "0" as the post id.
                SdkUtils.logDebug("", "twitter share cheng gong" + (data == null || data.getExtras() == null ? 0 : data.getExtras().getLong(
                                "EXTRA_TWEET_ID")));
                if (SdkGlobals.platformInterface != null)
                    SdkGlobals.platformInterface.shareCallback("twitter", -1,"0","");
            } else if (resultCode == RESULT_CANCELED) {
                SdkUtils.showToast(this, getString(R.string.sdk_share_cancled));
                SdkUtils.logDebug("", "twitter share canceled");
                if (SdkGlobals.platformInterface != null)
                    SdkGlobals.platformInterface.shareCallback("twitter", 4,"","用户取消操作");
            }else {
                SdkUtils.logDebug("", "twitter share fail");
                SdkUtils.showToast(this, getString(R.string.sdk_share_fail));
                if (SdkGlobals.platformInterface != null)
                    SdkGlobals.platformInterface.shareCallback("twitter", 0,"","Twitter分享失败");
            }
            // Every composer result ends this activity after the callback.
            finish();
        }
    }

    private void shareTweet() {
        // Only the installed-app path attaches the image and link and waits for a result.
        if (SdkUtils.isAppInstalled(this,"com.twitter.android")) {
            TweetComposer.Builder builder = new TweetComposer.Builder(this);

            if (!TextUtils.isEmpty(imagePath)) {
                try {
                    // keep the path from the first "/" on
                    int rootIndex = imagePath.indexOf("/");
                    // Example: "file:/sdcard/a.png" has its first "/" at index 5 and becomes
                    // "/sdcard/a.png". A path with no "/" is kept whole.
                    imagePath = imagePath.substring(rootIndex < 0 ? 0 : rootIndex);
                    // The authority is the package name plus ".provider", so a FileProvider must
                    // be declared under that name. Any exception is logged and the tweet goes out
                    // without an image.
                    Uri uri = FileProvider.getUriForFile(this, getApplication().getPackageName()+".provider", new File(imagePath));
                    if (uri != null) {
                        builder.image(uri);
                    }
                } catch (Exception e) {
                    SdkUtils.printInfo("Sdk", "Twitter分享的图片图片无法加载，地址：" + imagePath);
                    e.printStackTrace();
                }
            }

            if (!TextUtils.isEmpty(text)) {
                builder.text(text);
            }

            try {
                // A malformed link is only printed and dropped; the text and image still go into
                // the tweet.
                if (!TextUtils.isEmpty(linkUrl))
                    builder.url(new URL(linkUrl));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            startActivityForResult(builder.createIntent(), tweetRequestCode);
        } else {
            // This composer uses the session held in SdkGlobals and carries only the text. It is
            // started without waiting for a result, so the activity finishes at once and this
            // branch sends no shareCallback.
            ComposerActivity.Builder builder = new ComposerActivity.Builder(this);
            builder.session(SdkGlobals.twitterSession).createIntent();
            if (!TextUtils.isEmpty(text)) {
                builder.text(text);
            }
            startActivity(builder.createIntent());
            finish();
        }
    }
}
