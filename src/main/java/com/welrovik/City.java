/*
 * Plain holder for a city's id, name, coordinates and zoom level.
 */
package com.welrovik;

/**
 * 城市
 */
public class City {
	public int id;
	public String name;
	public double latitude;
	public double longitude;
	public int zoom;
}
