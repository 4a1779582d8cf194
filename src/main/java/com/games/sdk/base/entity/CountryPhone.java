/*
 * Holds one country's name, dial code and ISO code for phone entry.
 */
package com.games.sdk.base.entity;

public class CountryPhone {
    public String country_name;// 国家名
    public String dialCode;  //区号
    public String phone;  //手机号
    public String cleanPhone;  //去掉横线和空白的号码
    public String isoCode; // 国家代码

    public CountryPhone(String countryName, String dialCode, String isoCode){
        this.country_name = countryName;   // 国家名
        this.dialCode = dialCode;
        this.isoCode = isoCode;
        // cleanPhone is filled from dialCode with hyphens and whitespace removed, e.g. "+1 684"
        // gives "+1684"; it stays null when dialCode is null.
        if(dialCode != null)
            this.cleanPhone = dialCode.replaceAll("\\-|\\s","");
    }
}
