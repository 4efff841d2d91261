/*
 * Forwards debug, info and error messages to android.util.Log only while AppConfig.IS_DEBUG is
 * true; with the flag off, nothing is printed.
 */
package com.ixvitra.utils;

import android.util.Log;

import com.ixvitra.config.AppConfig;

public class AppLog {

    public static void d(String tag, String msg) {
        if(AppConfig.IS_DEBUG) Log.d(tag, msg);
    }

    public static void i(String tag, String msg){
        if(AppConfig.IS_DEBUG) Log.i(tag, msg);
    }

    public static void e(String tag, String msg){
        if(AppConfig.IS_DEBUG) Log.e(tag, msg);
    }

}
