/*
 * Shows a survey page in the inherited web view. On creation it turns on the wait screen and asks
 * the payment interface held in SdkGlobals for the "survey" extended value, passing a
 * SurveyCallback bound to this activity. loadQuestionnaireUrl resolves the returned data to a URL
 * and loads it with player headers. The activity finishes itself when no payment interface is set
 * or the URL is empty.
 */
package com.games.sdk.activity;

import android.os.Bundle;
import android.text.TextUtils;

import com.games.sdk.SdkPaymentInterface;
import com.games.sdk.core.pay.HuaweiPurchaseClient;
import com.games.sdk.base.utils.SdkGlobals;
import com.games.sdk.base.utils.SdkUtils;
import com.games.sdk.vo.UserInfo;

import java.util.HashMap;
import java.util.Map;

public class SdkQuestionnaireActivity extends SdkBaseWebViewActivity{

	public final String TAG = SdkQuestionnaireActivity.class.getName();
	

	private void loadSurvey(){
		SdkPaymentInterface paymentInterface = SdkGlobals.paymentInterface;
		if(paymentInterface != null){
			paymentInterface.getExtendValue("survey", "", "", new SurveyCallback(this));
		}else{
			// Without an interface no survey value can be fetched, so the activity closes instead
			// of leaving the wait screen up.
			SdkUtils.printWarn(TAG,"请先调用SdkPlatform.setSdkPaymentInterfaceImpl接口，并实现getExtendValue函数");
			finish();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setWaitScreen(true);
		
		loadSurvey();
	}

	final void loadQuestionnaireUrl(String data){
		
		String url = HuaweiPurchaseClient.getInstance().resolveUrl(data);
		SdkUtils.printInfo(TAG,"请求地址："+url);
		if(TextUtils.isEmpty(url)){
			SdkUtils.printWarn(TAG,"无法使用问卷功能。原因：未配置问卷地址");
			finish();
			return;
		}
		
		Map<String,String> additionalHttpHeaders = new HashMap<String,String>();
		UserInfo userInfo = SdkGlobals.userInfo;
		if(userInfo != null){
			additionalHttpHeaders.put("player-token", userInfo.token);
			additionalHttpHeaders.put("serverId", SdkGlobals.userInfo.serverId);
			additionalHttpHeaders.put("userRole", SdkGlobals.userInfo.roleName);
			additionalHttpHeaders.put("userRoleId", SdkGlobals.userInfo.roleId);
			// level is joined with an empty string because header values must be strings.
			additionalHttpHeaders.put("userRoleLevel", SdkGlobals.userInfo.level + "");
		}
		webView.loadUrl(url, additionalHttpHeaders);
	}
	
}
