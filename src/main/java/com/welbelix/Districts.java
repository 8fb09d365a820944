/*
 * Holds one district: intValue is its id for the coupon query, and strValue is its label in the
 * picker and on the button.
 */
package com.welbelix;

public class Districts {
	public int intValue;
	public String strValue;
	
}
