/*
 * Fields of one restaurant promotion; promotionImages may be null.
 */
package com.welrovik;

import java.util.ArrayList;

public class Promotion {
	public String title;
	public String dateScope;
	public String content;
	public ArrayList<String> promotionImages;
}
