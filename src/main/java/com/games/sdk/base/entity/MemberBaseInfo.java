/*
 * Names the login platform strings and sorts them into groups: five social platforms that show a
 * nickname, and four account-style ones that show a user name. getLoginType maps social platforms
 * to 3 and account-style ones to 2. Everything else gets 1, including "device", "exists_token",
 * null and unknown values.
 */
package com.games.sdk.base.entity;

public class MemberBaseInfo {

	public static final String USER_NONE = "device";
	// 第三方平台登录
	public static final String USER_FACEBOOK = "facebook";
	public static final String USER_TWITTER = "twitter";
	public static final String USER_LINE = "line";
	public static final String USER_GOOGLE = "google";
	public static final String USER_VK = "vk";
	// 注册获取登录
	// 账号密码，原账号
	public static final String USER_USERNAME = "username";
	// 账号密码
	public static final String USER_PASSPORT = "passport";
	// 绑定手机型
	public static final String USER_PHONE = "phone";
	// 已绑定邮件
	public static final String USER_EMAIL = "email";
	public static final String USER_TOKEN = "exists_token";


	public static boolean isUseUserNameForPlatform(String platform){
		if(USER_PASSPORT.equals(platform)||USER_USERNAME.equals(platform)||USER_PHONE.equals(platform)||USER_EMAIL.equals(platform)){
			return true;
		}
		return false;
	}
	public static boolean isUseNickNameForPlatform(String platform){
		if(USER_FACEBOOK.equals(platform)||USER_TWITTER.equals(platform)||USER_LINE.equals(platform)||USER_VK.equals(platform)||USER_GOOGLE.equals(platform)){
			return true;
		}
		return false;
	}
	/**
	 * Checks the same five platforms as isUseNickNameForPlatform, in a different order.
	 */
	public static boolean isThirdPlatform(String platform){
		if(USER_FACEBOOK.equals(platform)||USER_TWITTER.equals(platform)||USER_LINE.equals(platform)||USER_GOOGLE.equals(platform)||USER_VK.equals(platform)){
			return true;
		}
		return false;
	}
    /**
     * The social check runs first. Example: "phone" fails it but is account-style, so the result
     * is 2; "vk" returns 3.
     */
    public static int getLoginType(String platform){
    	if(isThirdPlatform(platform)){
    		return 3;
    	}else if(isUseUserNameForPlatform(platform)){
    		return 2;
    	}
    	return 1;
    }
}
