/*
 * One recommended app's id, name, download URL, icon URL and description.
 */
package com.welrovik;

/**
 * 推荐应用Model
 */
public class AppRecom {
    public int appID;
    public String appName;
    public String url;
    public String headImage;
    public String description;
}
