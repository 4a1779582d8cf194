package com.games.sdk.activity;

import android.os.Bundle;
import android.text.TextUtils;

import com.games.sdk.SdkPaymentInterface;
import com.games.sdk.core.pay.HuaweiPurchaseClient;
import com.games.sdk.core.common.SdkSession;
import com.games.sdk.core.common.SdkUtil;
import com.games.sdk.base.entity.UserInfoDO;

import java.util.HashMap;
import java.util.Map;

/**
 * Web view screen that shows a survey page. The survey address is requested through the payment
 * interface, and the page is loaded only once an address is resolved.
 */
public class SdkQuestionnaireActivity extends SdkBaseWebViewActivity{

	public final String TAG = SdkQuestionnaireActivity.class.getName();
	

	private void loadSurvey(){
		SdkPaymentInterface paymentInterface = SdkSession.paymentInterface;
		if(paymentInterface != null){
			// The survey address comes back asynchronously through SurveyCallback, so the wait
			// screen stays up until then.
			paymentInterface.getExtendValue("survey", "", "", new SurveyCallback(this));
		}else{
			SdkUtil.logWarning(TAG,"请先调用SdkPlatform.setSdkPaymentInterfaceImpl接口，并实现getExtendValue函数");
			finish();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Shown before the request starts, because the address arrives later.
		setWaitScreen(true);
		
		loadSurvey();
	}

	final void loadQuestionnaireUrl(String data){
		
		String url = HuaweiPurchaseClient.getInstance().resolveUrl(data);
		SdkUtil.logInfo(TAG,"请求地址："+url);
		// An empty or null address closes the screen instead of loading a blank page.
		if(TextUtils.isEmpty(url)){
			SdkUtil.logWarning(TAG,"无法使用问卷功能。原因：未配置问卷地址");
			finish();
			return;
		}
		
		Map<String,String> additionalHttpHeaders = new HashMap<String,String>();
		UserInfoDO userInfo = SdkSession.userInfo;
		// Player headers are sent only when a user session exists; otherwise the page loads with
		// no extra headers.
		if(userInfo != null){
			additionalHttpHeaders.put("player-token", userInfo.token);
			additionalHttpHeaders.put("serverId", SdkSession.userInfo.serverID);
			additionalHttpHeaders.put("userRole", SdkSession.userInfo.gameNickname);
			additionalHttpHeaders.put("userRoleId", SdkSession.userInfo.roleID);
			// Appending "" turns the level into a String, as the header map requires.
			additionalHttpHeaders.put("userRoleLevel", SdkSession.userInfo.level + "");
		}
		webView.loadUrl(url, additionalHttpHeaders);
	}
	
}
