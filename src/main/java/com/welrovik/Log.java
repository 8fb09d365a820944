/*
 * Keeps one shared Log object, made on the first Instance call and returned on each later call,
 * holding a base request URL and an event key.
 */
package com.welrovik;

public class Log
{
    private static Log _log;
    public String url = "http://log.example/system/log/user?";

    //Events Key
    // 移动下载推荐
    public final static String download_recomend_app = "download_recomend_app";

    public static Log Instance ()
    {
        if (_log == null) {
            _log = new Log ();
        }
        
        return _log;
    }
    private Log() {

    }

    //移动下载推荐
    public void DownRecomApp(String app_id)
    {

    }
}
