/*
 * Paging state where a pageCount of 0 means unknown, so isEnd and isNext both return false until
 * it is set.
 */
package com.games.sdk.base.entity;

public class PageInfo {
	public int page;
	public int pageCount;
	public int pageSize;
	
	
	public boolean isEnd(){
		if(pageCount!=0 && page>=pageCount){
			return true;
		}
		return false;
	}
	public boolean isNext(){
		if(pageCount!=0 && page<pageCount){
			return true;
		}
		return false;
	}
}
