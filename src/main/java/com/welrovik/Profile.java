/*
 * Static app settings: a default city ID and the version string sent with reports.
 */
package com.welrovik;

public class Profile {
	//默认城市ID
	public static int defaultCityID = 10000001;
	
	public static String version = "1.0.3";
}
