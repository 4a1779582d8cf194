/*
 * Shows VK's share dialog with a link, text and optional image taken from the intent extras.
 * onCreate reads the extras and falls back to the vk_sharing_url string resource when no link is
 * given. ensureVkLogin then either starts SdkLoginByVK with code 65533 or goes straight to
 * showShareDialog. The dialog listener reports through SdkGlobals.platformInterface.shareCallback
 * with "vk" and a status: -1 with the post id, 4 for cancel, 0 for error. It then frees the
 * decoded bitmap and finishes.
 */
package com.games.sdk.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.games.sdk.base.utils.SdkGlobals;
import com.games.sdk.base.utils.SdkUtils;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.photo.VKImageParameters;
import com.vk.sdk.api.photo.VKUploadImage;
import com.vk.sdk.dialogs.VKShareDialogBuilder;

import java.io.File;
import java.io.InputStream;

/**
 * 打开VK的分享面板
 */

public class SdkShareByVKActivity extends SdkBaseActivity {
    /**
     * Holds the decoded share image; each of the three dialog listener callbacks recycles and
     * clears it.
     */
    Bitmap shareBitmap;
    String imagePath, linkUrl, text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imagePath = getIntent().getStringExtra("share_img_url");
        linkUrl = getIntent().getStringExtra("share_link");
        text = getIntent().getStringExtra("share_text");

        if (TextUtils.isEmpty(linkUrl)) {
            int linkId = SdkUtils.getResourceId("string", "vk_sharing_url");
            // A resource id of 0 or less counts as not found, so linkUrl stays empty and no link
            // is attached.
            if (linkId > 0) {
                linkUrl = getResources().getString(linkId);
            }
        }

        ensureVkLogin();
    }

    private void ensureVkLogin() {
        VKAccessToken vkToken = VKAccessToken.currentToken();
        // With a missing or expired token the user goes to the login screen; onActivityResult
        // continues the share on RESULT_OK.
        if (vkToken == null || vkToken.isExpired()) {
            Intent intent = new Intent();
            intent.setClass(SdkShareByVKActivity.this, SdkLoginByVK.class);
            startActivityForResult(intent, 65533);
        } else {
            proceedWithShare();
        }
    }

    private void proceedWithShare() {
        showShareDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 65533) {
            if (resultCode == RESULT_OK) {
                proceedWithShare();
            } else if (resultCode == 2) {
                if (SdkGlobals.platformInterface != null)
                    SdkGlobals.platformInterface.shareCallback("vk", 4,"","用户取消VK登录操作，无法继续分享");
                SdkUtils.showToast(this, "用户取消操作");
                finish();
            } else {
                if (SdkGlobals.platformInterface != null)
                    SdkGlobals.platformInterface.shareCallback("vk", 0,"","VK登录失败，无法继续分享");
                finish();
            }
        }

        // This is a separate if, not an else-if. A non-OK 65534 result clears the image so
        // showShareDialog skips it, then the login check runs again before sharing.
        if(requestCode == 65534) {
            if (resultCode != RESULT_OK) {
                imagePath = "";
            }
            ensureVkLogin();
        }
    }

    private void showShareDialog() {
        VKShareDialogBuilder builder = new VKShareDialogBuilder();
        if (!TextUtils.isEmpty(linkUrl)) {
            builder.setAttachmentLink("", linkUrl);
        }

        if (!TextUtils.isEmpty(text)) {
            builder.setText(text);
        }

        if (!TextUtils.isEmpty(imagePath)) {
            // keep the path from the first "/" on
            int rootIndex = imagePath.indexOf("/");
            // Keeps the path from the first "/", so "file:/sdcard/a.png" becomes "/sdcard/a.png".
            // It is then opened as a file Uri through the content resolver.
            imagePath = imagePath.substring(rootIndex < 0 ? 0 : rootIndex);
            // An open or decode exception leaves shareBitmap null, and so does decodeStream
            // returning null. Either way the dialog is shown without an image.
            try (InputStream in = getContentResolver().openInputStream(Uri.fromFile(new File(imagePath)))) {
                shareBitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                SdkUtils.printInfo("Sdk", "VK分享的图片图片无法加载，地址：" + imagePath);
                e.printStackTrace();
                shareBitmap = null;
            }
            if (shareBitmap!=null){
                // The decoded bitmap is attached for upload as a PNG.
                builder.setAttachmentImages(new VKUploadImage[]{new VKUploadImage(shareBitmap, VKImageParameters.pngImage())});
            }
        }
        builder.setShareDialogListener(new VKShareDialogBuilder.VKShareDialogListener() {
            @Override
            public void onVkShareComplete(int postId) {
                if (shareBitmap!=null){
                    shareBitmap.recycle();
                    shareBitmap = null;
                }

                SdkUtils.printInfo("vk-share", postId+"");
                if (SdkGlobals.platformInterface != null) {
                    SdkGlobals.platformInterface.shareCallback("vk", -1,""+postId,"");
                }
                finish();
            }

            @Override
            public void onVkShareCancel() {
                if (shareBitmap!=null){
                    shareBitmap.recycle();
                    shareBitmap = null;
                }

                SdkUtils.printInfo("vk-share","onCancel");
                if (SdkGlobals.platformInterface != null) {
                    SdkGlobals.platformInterface.shareCallback("vk", 4,"","用户取消操作");
                }
                finish();
            }

            @Override
            public void onVkShareError(VKError error) {
                if (shareBitmap!=null){
                    shareBitmap.recycle();
                    shareBitmap = null;
                }

                // apiError may be null. The log then prints "null", and the game gets a fixed
                // fallback message instead.
                SdkUtils.printInfo("vk-share",(error.apiError!=null? error.apiError.errorMessage:null)+error.errorCode+"  "+error.errorMessage+"  "+error.errorReason);
                if (SdkGlobals.platformInterface != null) {
                    SdkGlobals.platformInterface.shareCallback("vk", 0,"",error.apiError!=null? error.apiError.errorMessage:"无法完成VK分享");
                }
                finish();
            }
        });
        builder.show(getSupportFragmentManager(), "1");

    }
}
