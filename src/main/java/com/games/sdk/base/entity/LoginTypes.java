/*
 * Sorts a login platform name into social, account or other groups and maps it to a numeric login
 * type.
 */
package com.games.sdk.base.entity;

public class LoginTypes {

    public static boolean isSocialPlatform(String platform) {
        // Comparing from the literal side makes a null platform return false instead of throwing.
        return  ("facebook".equals(platform)
                || "twitter".equals(platform)
                || "line".equals(platform)
                || "google".equals(platform)
                || "vk".equals(platform));
    }

    public static boolean isOAuthPlatform(String platform) {
        return ("facebook".equals(platform)
                || "twitter".equals(platform)
                || "line".equals(platform)
                || "vk".equals(platform)
                || "google".equals(platform));
    }

    public static boolean isAccountLogin(String platform){
        return ( "passport".equals(platform)
                || "username".equals(platform)
                || "phone".equals(platform)
                || "email".equals(platform)
        );
    }

    public static int getLoginType(String platform){
        // Social is checked first, so "google" gives 3, "email" gives 2, and null or any unknown
        // name gives 1.
        if(isSocialPlatform(platform))
            return 3;// 社交类型
        else if(isAccountLogin(platform))
            return 2;//账号类型：passport , username，phone,email
        else
            return 1;//其他类型
    }
}
