/*
 * Plain holder for a location's name and its coordinate values.
 */
package com.privivan;

public class Item_Location {
	public String name;
	public Double[] coor;
}
