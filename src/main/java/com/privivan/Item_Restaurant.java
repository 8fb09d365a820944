/*
 * Plain data holder with public fields for one restaurant's values and no behaviour of its own.
 */
package com.privivan;

public class Item_Restaurant {
	
	public int restaurantID;
	public int averageCost;
	public int promotionFlag;
	public int menuFlag;
	public float userRemarkScore;
	public String restaurantName;
	public String currencySymbol;
	
	public String foodStyle ;//菜系
	public int [] foodStyleID;
	public String[] restaurantImage_strValue;//具体图片链接
	public int[] restaurantImage_intValue;//废弃
	public int timestamp;//时间戳
}
