/*
 * Static state shared by the whole SDK: one started worker thread with its Handler, the ids the
 * host app fills in, and the mobile-upload switch.
 */
package com.gartelin.statistics;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * 统计SDK的共享状态,由宿主app设置
 */

public class GartelinStatistics {

    //SDK自己的工作线程,处理日志和定时上传
    private static final HandlerThread sWorkerThread = new HandlerThread("gartelin-statistics");
    static {
        // This runs before sWorker's initializer below, because static initializers run in textual
        // order; getLooper on a thread not yet started would return null.
        sWorkerThread.start();
    }
    public static final Handler sWorker = new Handler(sWorkerThread.getLooper());

    //设备id
    public static String did = "";
    //渠道id
    public static String agent_id = "";
    //产品id
    public static String pid = "";
    //扩展id
    public static String eid = "";
    public static String android_id = "";

    //是否允许在移动网络下上传,false为仅WIFI
    public static boolean canNetWork = false;
}
