/*
 * Plain data holder for one coupon and its restaurant, with public fields for text, terms, images,
 * phone numbers, counts and a favourite flag.
 */
package com.welrovik;

public class Item_Coupon {
	public int  	couponID;
	public int 		userCouponID;
	public String 	headImage;
	public String 	couponTitle;
	public String 	couponContent;
	public String 	expireDate;
	public String 	terms;
    public boolean 	beFav;
    public int 		restaurantID;
    public String 	restaurantName;
	public String 	address;
	public String[] tels;
	public String[] couponImage;
	public int		downloadNum;
	public int		intValue;
}
