/*
 * Holds one paged search: the fetched restaurants, a base url and a page counter. nextPage
 * increments nowPage and appends it to url, so from 0 it yields url + "1"; rollBackPage undoes one
 * increment.
 */
package com.welrovik;

import java.util.ArrayList;

public class Results {
	public ArrayList<Restaurant> lists;
	public String url;
	/**
	 * -1 while the total count has not been set.
	 */
	public int total = -1;
	public int nowPage = 0;
	public int nowSize = 0;
	public String resultsName;
	public boolean isFetching;
	
	public Results(){
		lists = new ArrayList<Restaurant>();
	}
	
	public Results(String strUrl){
		url = strUrl;
		lists = new ArrayList<Restaurant>();
	}
	
	public String nextPage(){
		String nextPageUrl = url + String.valueOf(++nowPage);
		return nextPageUrl;
	}
	
	public void rollBackPage(){
		nowPage--;
	}
}
