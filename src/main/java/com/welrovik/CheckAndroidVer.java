/*
 * Holds the server's version code, compared with the installed one, plus display number, download
 * URL and notes.
 */
package com.welrovik;

/**
 * 服务器上最新的 Android 版本
 */
public class CheckAndroidVer {
	public int versionCode;
	public String versionNum;
	public String URL;
	public String comment;
}
