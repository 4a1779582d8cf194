/*
 * Runs a camera QR-scan login confirmation. On creation it checks the camera permission, asking
 * through a dialog first if it is missing, then launches a scan activity by class name for a
 * result. onActivityResult routes both the permission and the scan outcomes, keyed by
 * requestCodePermission and requestCodeScan. A scanned value is stored in scanResult and confirmed
 * by the user before verifyScanResult uploads it. Each step's dialog uses the same notitle layout
 * and is kept in the shared dialog field, which the button and back-key handlers dismiss and
 * onDestroy clears; every cancel or back path finishes the activity.
 */
package com.games.sdk.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.android.sdk.callback.RequestCallback;
import com.games.sdk.SdkPlatform;
import com.games.sdk.base.net.AccountService;
import com.games.sdk.base.utils.SdkUtils;
import com.games.sdk.base.utils.SdkGlobals;

public class SdkQRUtilActivity extends SdkBaseActivity{

	public final String TAG=SdkQRUtilActivity.class.getName();
	
	/**
	 * Holds this activity, set in onCreate; each show-dialog method returns early while it is null
	 * or finishing.
	 */
	SdkQRUtilActivity context;
	/**
	 * The dialog currently shown; each show method overwrites it, and the handlers dismiss
	 * whichever dialog is stored here.
	 */
	AlertDialog dialog;
	/**
	 * Set only from a successful scan result and reused unchanged on every verify retry.
	 */
	String scanResult;
	
	/**
	 * The two request codes differ so that onActivityResult can tell the permission outcome from
	 * the scan outcome.
	 */
	final int requestCodePermission=1;
	final int requestCodeScan=2;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context=this;
		
		boolean hasPermission=SdkUtils.hasPermissions(this, Manifest.permission.CAMERA);
		if(!hasPermission){
			// Without camera permission the user first sees an explanation dialog; scanning starts
			// only once onActivityResult gets RESULT_OK for requestCodePermission.
			showPermissionDialog();
		}else{
			startScanActivity();
		}
	}
	
	private void startScanActivity(){
		Intent intent=new Intent();
		// The scanner is named by a class-name string, so it is resolved at runtime; it must
		// return its text in the "scanResult" extra.
		intent.setClassName(this, "com.games.qr.SdkQRScanActivity");
		startActivityForResult(intent, requestCodeScan);
		// Fades the scanner in, with no exit animation for this activity.
		overridePendingTransition(android.R.anim.fade_in,
				0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==requestCodePermission){//允许权限
			// Any permission result other than RESULT_OK ends the flow.
			if(resultCode==RESULT_OK){
				startScanActivity();		
			}else{
				finish();
			}
		}else if(requestCode==requestCodeScan){//扫码结果
			// Only RESULT_OK with a "scanResult" extra counts as a scan. RESULT_OK with null data,
			// for example, is neither RESULT_CANCELED nor 1, so it falls through to the retry
			// dialog.
			if(resultCode==RESULT_OK&&data!=null&&data.hasExtra("scanResult")){
				//成功扫描
				scanResult=data.getStringExtra("scanResult");
				showVerifyConfirmDialog();
			}else if(resultCode==RESULT_CANCELED){
				finish();
			}else if(resultCode==1){
				finish();
			}else{
				showScanRetryDialog();
			}
		}
	}
	
	//验证扫码登录的结果
	private void verifyScanResult(){
		// The wait screen stays up until success, fail or exception clears it; oAuthFail hands off
		// to authFailHandler instead.
		setWaitScreen(true);
		// A null or empty gameAppId (initQRCodeScan) is sent as "", so null never reaches the upload.
		AccountService.getInstance().uploadQrUserInfo(scanResult,
				TextUtils.isEmpty(SdkGlobals.gameAppId)?"":SdkGlobals.gameAppId, new RequestCallback() {
			
			@Override
			public void success(Object result, String code, String message) {
				setWaitScreen(false);
				SdkUtils.showToast(context, context.getString(R.string.sdk_qr_scan_http_verify_success));
				finish();
			}
			
			@Override
			public void oAuthFail() {
				authFailHandler();
			}
			
			@Override
			public void fail(String code, String message) {
				setWaitScreen(false);
				// Codes -92 to -94 and codes -91 and -95 each get a toast, and any other code
				// finishes silently. Every fail path closes the activity with no retry.
				if("-92".equals(code)||"-93".equals(code)||"-94".equals(code)){
					SdkUtils.showToast(context, context.getString(R.string.sdk_login_result_3));
				}else if("-91".equals(code)||"-95".equals(code)){
					SdkUtils.showToast(context, context.getString(R.string.sdk_qr_scan_http_verify_failed));
				}
				finish();
			}

			@Override
			public void exception(Exception exception) {
				setWaitScreen(false);
				// Unlike fail, only an exception offers a retry, and the retry resends the same
				// scanResult.
				showVerifyFailDialog();
			}
		});
	}
	
	//显示验证异常，是否重试提示框
	private void showVerifyFailDialog(){
		// On a null or finishing activity no dialog is shown and the flow simply stops.
		if(context==null||context.isFinishing()){
			return;
		}
		
		dialog=new AlertDialog.Builder(context).create();
		dialog.show();
		// Content is set after show(), once the dialog window exists, so the custom layout
		// replaces the default alert view; the findViewById lookups below depend on it.
		dialog.setContentView(R.layout.sdk_common_dialog_notitle);
		// Outside touches are ignored, so the only exits are the two buttons and the back key.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnKeyListener((dialog, keyCode, event) -> onRetryDialogKey(dialog,keyCode,event));
		
		TextView titleView=(TextView)dialog.findViewById(R.id.sdk_common_dialog_title);
		// Each view is null-checked, so a layout without an id leaves that part unset instead of
		// crashing.
		if(titleView!=null){
			titleView.setText(getResources().getString(R.string.sdk_login_accredit_title));
		}
		
		TextView contentView=(TextView)dialog.findViewById(R.id.sdk_common_dialog_notitle_content);
		if(contentView!=null){
			contentView.setText(getResources().getString(R.string.sdk_login_notice_autologin_exception));
		}
		
		TextView btnView=(TextView)dialog.findViewById(R.id.sdk_common_dialog_notitle_sure);
		if(btnView!=null){
			btnView.setText(getResources().getString(R.string.sdk_pay_google_notice_alert_retry));
			btnView.setOnClickListener(v->onRetryConfirmed(v));
		}
		
		TextView cancelView=(TextView)dialog.findViewById(R.id.sdk_common_dialog_notitle_cancle);
		if(cancelView!=null){
			// Made visible here so that each dialog in this activity offers a cancel path.
			cancelView.setVisibility(View.VISIBLE);
			cancelView.setOnClickListener(v->onRetryCancelled(v));
		}
	}
	
	/**
	 * Back dismisses the stored dialog and finishes, consuming the key; any other key returns
	 * false so default handling applies.
	 */
	private boolean onRetryDialogKey(DialogInterface dialog,int keyCode,KeyEvent event){
		if(keyCode==KeyEvent.KEYCODE_BACK){
			this.dialog.dismiss();
			finish();
			return true;
		}
		
		return false;
	}
	
	private void onRetryConfirmed(View v){
		dialog.dismiss();
		// Retry resends the scanResult already stored.
		verifyScanResult();
	}
	
	private void onRetryCancelled(View v){
		dialog.dismiss();
		finish();
	}
	
	//显示扫码失败，是否重试提示框
	private void showScanRetryDialog(){
		// Same guard as in showVerifyFailDialog.
		if(context==null||context.isFinishing()){
			return;
		}
		
		dialog=new AlertDialog.Builder(context).create();
		dialog.show();
		dialog.setContentView(R.layout.sdk_common_dialog_notitle);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnKeyListener((dialog, keyCode, event) -> onScanRetryDialogKey(dialog,keyCode,event));
		
		TextView titleView=(TextView)dialog.findViewById(R.id.sdk_common_dialog_title);
		if(titleView!=null){
			titleView.setText(getResources().getString(R.string.sdk_login_accredit_title));
		}
		
		TextView contentView=(TextView)dialog.findViewById(R.id.sdk_common_dialog_notitle_content);
		if(contentView!=null){
			contentView.setText(getResources().getString(R.string.sdk_qr_scan_http_verify_failed));
		}
		
		TextView btnView=(TextView)dialog.findViewById(R.id.sdk_common_dialog_notitle_sure);
		if(btnView!=null){
			btnView.setText(getResources().getString(R.string.sdk_pay_google_notice_alert_retry));
			btnView.setOnClickListener(v->onScanRetryConfirmed(v));
		}
		
		TextView cancelView=(TextView)dialog.findViewById(R.id.sdk_common_dialog_notitle_cancle);
		if(cancelView!=null){
			cancelView.setVisibility(View.VISIBLE);
			cancelView.setOnClickListener(v->onScanRetryCancelled(v));
		}
	}
	
	/**
	 * Same back-key rule as onRetryDialogKey.
	 */
	private boolean onScanRetryDialogKey(DialogInterface dialog,int keyCode,KeyEvent event){
		if(keyCode==KeyEvent.KEYCODE_BACK){
			this.dialog.dismiss();
			finish();
			return true;
		}
		
		return false;
	}
	
	private void onScanRetryConfirmed(View v){
		dialog.dismiss();
		// Relaunches the scanner; its new result comes back through onActivityResult and replaces
		// scanResult.
		startScanActivity();
	}
	
	private void onScanRetryCancelled(View v){
		dialog.dismiss();
		finish();
	}
	
	//显示验证登录提示框
	private void showVerifyConfirmDialog(){
		if(context==null||context.isFinishing()){
			return;
		}
		
		// Shown after a successful scan; nothing is uploaded until the user presses submit.
		dialog=new AlertDialog.Builder(context).create();
		dialog.show();
		dialog.setContentView(R.layout.sdk_common_dialog_notitle);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnKeyListener((dialog, keyCode, event) -> onVerifyConfirmDialogKey(dialog,keyCode,event));
		
		TextView titleView=(TextView)dialog.findViewById(R.id.sdk_common_dialog_title);
		if(titleView!=null){
			titleView.setText(getResources().getString(R.string.sdk_login_accredit_title));
		}
		
		TextView contentView=(TextView)dialog.findViewById(R.id.sdk_common_dialog_notitle_content);
		if(contentView!=null){
			contentView.setText(getResources().getString(R.string.sdk_qr_scan_success_confirm));
		}
		
		TextView btnView=(TextView)dialog.findViewById(R.id.sdk_common_dialog_notitle_sure);
		if(btnView!=null){
			btnView.setText(getResources().getString(R.string.sdk_login_btn_submit));
			btnView.setOnClickListener(v->onVerifyConfirmed(v));
		}
		
		TextView cancelView=(TextView)dialog.findViewById(R.id.sdk_common_dialog_notitle_cancle);
		if(cancelView!=null){
			cancelView.setVisibility(View.VISIBLE);
			cancelView.setOnClickListener(v->onVerifyCancelled(v));
		}
	}
	
	/**
	 * Same back-key rule as onRetryDialogKey.
	 */
	private boolean onVerifyConfirmDialogKey(DialogInterface dialog,int keyCode,KeyEvent event){
		if(keyCode==KeyEvent.KEYCODE_BACK){
			this.dialog.dismiss();
			finish();
			return true;
		}
		
		return false;
	}
	
	private void onVerifyConfirmed(View v){
		dialog.dismiss();
		// This is the only path that starts the first upload.
		verifyScanResult();
	}
	
	private void onVerifyCancelled(View v){
		dialog.dismiss();
		finish();
	}
	
	//显示请求权限提示框
	private void showPermissionDialog(){
		if(context==null||context.isFinishing()){
			return;
		}
		
		dialog=new AlertDialog.Builder(context).create();
		dialog.show();
		dialog.setContentView(R.layout.sdk_common_dialog_notitle);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnKeyListener((dialog, keyCode, event) -> onPermissionDialogKey(dialog,keyCode,event));
		
		TextView titleView=(TextView)dialog.findViewById(R.id.sdk_common_dialog_title);
		if(titleView!=null){
			titleView.setText(getResources().getString(R.string.sdk_login_accredit_title));
		}
		
		TextView contentView=(TextView)dialog.findViewById(R.id.sdk_common_dialog_notitle_content);
		if(contentView!=null){
			contentView.setText(getResources().getString(R.string.sdk_qr_dialog_permissions_notice));
		}
		
		TextView btnView=(TextView)dialog.findViewById(R.id.sdk_common_dialog_notitle_sure);
		if(btnView!=null){
			btnView.setText(getResources().getString(R.string.sdk_common_btn_sure));
			btnView.setOnClickListener(v->onPermissionConfirmed(v));
		}
		
		TextView cancelView=(TextView)dialog.findViewById(R.id.sdk_common_dialog_notitle_cancle);
		if(cancelView!=null){
			cancelView.setVisibility(View.VISIBLE);
			cancelView.setOnClickListener(v->onPermissionCancelled(v));
		}
	}
	
	/**
	 * Same back-key rule as onRetryDialogKey.
	 */
	private boolean onPermissionDialogKey(DialogInterface dialog,int keyCode,KeyEvent event){
		if(keyCode==KeyEvent.KEYCODE_BACK){
			this.dialog.dismiss();
			finish();
			return true;
		}
		
		return false;
	}
	
	private void onPermissionConfirmed(View v){
		dialog.dismiss();
		// The wait screen is raised while the permission request runs; onActivityResult expects
		// its outcome under requestCodePermission.
		setWaitScreen(true);
		SdkPlatform.checkPermissions(context, requestCodePermission, Manifest.permission.CAMERA,
				getString(R.string.sdk_qr_dialog_permissions_notice));
	}
	
	private void onPermissionCancelled(View v){
		dialog.dismiss();
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses any dialog still showing so it does not outlive the activity window.
		if(dialog!=null){
			dialog.dismiss();
			dialog=null;
		}
	}
}
