/*
 * Holds one country's name, dialling number and sort key; the constructor also stores a compact
 * number with hyphens and whitespace removed, so "+1 -268" becomes "+1268".
 */
package com.games.sdk.base.entity;

public class CountryInfo {

	public String country_name;
	public String country_number;
	public String simple_countrynumber;
	public String country_SortKey;
	public String sortLetters;
	public CountryInfo(String country_name, String country_number,String country_SortKey) {
		super();
		this.country_name = country_name;
		this.country_number = country_number;
		this.country_SortKey = country_SortKey;
		if(country_number!=null)
		simple_countrynumber = country_number.replaceAll("\\-|\\s","");
	}
	
	
	
}
