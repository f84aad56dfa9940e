/*
 * Measures how long ago the app was first installed, in milliseconds, and provides unit constants
 * for converting that result.
 */
package com.lordalia.utils;

import android.content.Context;

import com.lordalia.pay.virtual.utils.LOG;

/**
 * 获取时间的工具类
 */

public class TimeUtil {



    private static long minute = 1000*60;
    private static long hour = minute * 60;
    /**
     * 86,400,000 ms; getDifferenceTime(context) / day gives whole days since install, for example
     * 172,800,000 / day = 2.
     */
    public static long day = hour *24;



    /**
     * 获取应用首次安装时间与当前时间之差
     * 毫秒
     */
    public static long getDifferenceTime(Context context){

        // 应用安装这个apk的时间
        long packageTime = PackageMangerUtil.getFirstInstallTime(context);
        LOG.CC("应用第一次安装时间 ： " + packageTime);

        long currentTime = System.currentTimeMillis();
        LOG.CC("当前时间 ： " + currentTime);

        long result = currentTime - packageTime;
        LOG.CC("差值时间 ： " + result);

        return result;
    }


}
