package com.welrovik;

import java.util.ArrayList;

/**
 * 餐厅信息类
 */
public class Restaurant {
	public int id;							// id号
	public String name;						// 名称	
	public float minOrder;					// 起送价
	public float speed;						// 送餐速度
	public float hygiene;					// 业务能力
	public float service;					// 服务态度
	public float taste;						// 餐品口感
	public float startNum;					// 星级
	public float popularity;				// 人气
	public float averageCost;				// 人均消费
	public float deliveryScope;             // 配送范围
	public String address;					// 地址
	public String tels;						// 电话号码数组字符串
	public String recommendation;			// 推荐菜
	public String deliveryTime;             // 配送时间
	public String comment;					// 商家评价
	/**
	 * A value of -1 for both coordinates means no location has been set.
	 */
	public double longitude=-1;  			// 地理位置 经度
	public double latitude=-1;   			// 地理位置 纬度
	public int districtID;					// 商圈id
	public int timestamp;					// 时间戳
	public ArrayList<String> restaurantImage;	// 商家图片
	public ArrayList<String> menuImage;		// 菜单图片
	public boolean hasMenu;					// 是否有菜单
	/**
	 * The yen sign is used as the currency prefix for prices.
	 */
	public String symbol="\u00a5";
	public int foodStyleID;
	public String foodStyle;                // 菜系
	public float charge;					// 蚁币抵扣比例
	public boolean hasPromotion;			// 有无活动
	public Promotion promotion;				// 如果有活动的话促销信息
	public float distance;					// 餐厅距用户距离
	/**
	 * This holds the numbers split out of the tels string, which is kept alongside it.
	 */
	public String[] telArray;				// 解析之后的电话号码数组
}
