/*
 * Collects tracking events sent in as intents, turns each into one quoted, comma-separated record,
 * and uploads the records as a JSON-style array. Event handling and uploads are posted to the
 * shared worker handler sWorker. Priority actions are sent at once when the network allows; the
 * rest are buffered in mCurrentLog and flushed by a 10-second timer that restarts with every new
 * event. Before each batch upload the buffer is appended to a private log file, and the file is
 * deleted only after the server confirms success. So a failed or offline batch is re-read and
 * resent with later records on the next run.
 */
package com.gartelin.statistics.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.gartelin.statistics.GartelinStatisticHttpRetrofitManager;
import com.gartelin.statistics.GartelinStatisticHttpStatusManager;
import com.gartelin.statistics.GartelinStatisticLogHelper;
import com.gartelin.statistics.GartelinStatistics;
import com.gartelin.statistics.GartelinStatisticsSecurityUtil;
import com.gartelin.statistics.bean.UserLogsBeanResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 收集日志并上传的service
 */

public class GarteLinMaiDianService extends Service {

    /**
     * Endpoint for both the batch upload and the single-record upload.
     */
    private static final String upLogUrl = "https://log-server.example/api/log/log";
    private static final String TAG = "GarteLinMaiDianService";

    /**
     * Records not yet written to the log file, joined by commas; it is swapped for a new builder
     * whenever uploadLog persists it.
     */
    private StringBuilder mCurrentLog = new StringBuilder();
    /**
     * Decides whether a comma goes before the next record: the first append after a reset has no
     * comma. It is reset to 0 only in uploadLog, together with mCurrentLog.
     */
    private int mCurrentLogCount = 0;

    public static final String TYPE = "commandtype";

    /**
     * Filled in onCreate and written as the third and last fields of every record.
     */
    String version;
    String model;

    @Override
    public void onCreate() {
        super.onCreate();
        version = "2.0.0";
        model = Build.MODEL;
    }

    /**
     * 10 000 ms, both the delay after the last event and the repeat period of mUploadRun.
     */
    private static final long uploadTime = 1000 * 10L;

    private Runnable mUploadRun = new Runnable() {
        @Override
        public void run() {
            uploadLog();
            // Re-posts itself, so once armed it keeps uploading every 10 s until something calls
            // removeCallbacks on it.
            GartelinStatistics.sWorker.postDelayed(mUploadRun, uploadTime);
        }
    };

    //在工作线程上立即上传一次,日志只在这个线程上读写
    private Runnable mUploadNowRun = new Runnable() {
        @Override
        public void run() {
            uploadLog();
        }
    };

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            // An intent without this extra reads as 0 and is treated as a new event.
            int type = intent.getIntExtra(TYPE, 0);

            switch (type) {
                case 0:
                    //日志急需要上传的,如果WIFI则直接上传,没有则走定时检测
                    GartelinStatistics.sWorker.post(new Runnable() {
                        @Override
                        public void run() {
                            Bundle extras = intent.getExtras();
                            int product_id = 1;
                            String did = GartelinStatistics.did;
                            String agent_id = GartelinStatistics.agent_id;
                            String img_id = extras.getString("img_id", "");
                            int action = extras.getInt("action", 0);
                            String related = extras.getString("related", "0");
                            String ip = "";
                            // Seconds since the epoch, not milliseconds.
                            long timestamp = System.currentTimeMillis() / 1000L;
                            String magazine_id = extras.getString("magazine_id", "");
                            String daily_id = extras.getString("daily_id", "");
                            long stay_time = extras.getLong("stay_time", 0L);
                            String trace_id = extras.getString("trace_id", "");
                            int net = GartelinStatisticHttpStatusManager.getNetworkType(getApplicationContext());
                            String position = "";
                            String pid = GartelinStatistics.pid;
                            String t1 = extras.getString("t1", "0");
                            String t2 = extras.getString("t2", "");
                            String t3 = extras.getString("t3", "");
                            String t4 = extras.getString("t4", "");
                            String t5 = extras.getString("t5", "");
                            long t6 = extras.getLong("t6", 0L);

                            String relation1 = extras.getString("relation1", "");
                            String group_id = extras.getString("group_id", "");
                            String url_pv = extras.getString("url_pv", "");

                            // Builds one record of 26 fields in this fixed order, wrapped in
                            // double quotes. For example, with product_id 1, action 3 and most
                            // fields empty it starts as
                            // "1,<did>,2.0.0,<agent_id>,,3,0,,<seconds>,..." . The ip and position
                            // fields are always empty here.
                            StringBuilder log = new StringBuilder()
                                    .append("\"").append(product_id)
                                    .append(",").append(did)
                                    .append(",").append(version)
                                    .append(",").append(agent_id)
                                    .append(",").append(img_id)
                                    .append(",").append(action)
                                    .append(",").append(related)
                                    .append(",").append(ip)
                                    .append(",").append(timestamp)
                                    .append(",").append(magazine_id)
                                    .append(",").append(daily_id)
                                    .append(",").append(stay_time)
                                    .append(",").append(trace_id)
                                    .append(",").append(net)
                                    .append(",").append(position)
                                    .append(",").append(pid)
                                    .append(",").append(t1)
                                    .append(",").append(t2)
                                    .append(",").append(t3)
                                    .append(",").append(t4)
                                    .append(",").append(t5)
                                    .append(",").append(t6)
                                    .append(",").append(relation1)
                                    .append(",").append(GartelinStatistics.eid)
                                    .append(",").append(group_id)
                                    .append(",").append(model)
                                    .append("\"");

                            if (GartelinStatisticLogHelper.DEBUG) {
                                GartelinStatisticLogHelper.d(TAG, "xf: log " + log);
                            }

                            //action为1,在点击上传广告行为
                            if (action == 1 && !TextUtils.isEmpty(url_pv)) {
                                uploadUrl_pv(url_pv);
                            }

                            // Only these actions are sent on their own, and only with WiFi, or
                            // with canNetWork set and a connection. Any other action, or these
                            // without network, goes to the buffer.
                            if ((action == 3 || action == 4 || action == 5 || action == 7 ||
                                    action == 17 || action == 18 || action == 19 || action == 20)
                                    && (GartelinStatisticHttpStatusManager.isWifi(GarteLinMaiDianService.this) ||
                                    (GartelinStatistics.canNetWork && GartelinStatisticHttpStatusManager.checkNetWorkConnect(GarteLinMaiDianService.this)))
                                    ) {
                                uploadLogOne(log);
                            }else {
                                //其他log,添加至mCurrentLog,等待时间间隔到,再执行上传
                                mCurrentLogCount++;
                                // Example: count goes 0→1, so the record is appended bare; the
                                // next goes 1→2 and gets a leading comma, giving "a","b".
                                if (mCurrentLogCount <= 1) {
                                    mCurrentLog.append(log);
                                } else {
                                    mCurrentLog.append(",").append(log);
                                }
                            }
                        }
                    });

                    // Removing before re-posting keeps one pending timer and pushes it 10 s past
                    // the latest event. Without the remove, every event would start its own
                    // self-repeating chain.
                    GartelinStatistics.sWorker.removeCallbacks(mUploadRun);
                    GartelinStatistics.sWorker.postDelayed(mUploadRun, uploadTime);
                    break;
                case 1:
                default:
                    //取消定时,立即上传
                    GartelinStatistics.sWorker.removeCallbacks(mUploadRun);
                    GartelinStatistics.sWorker.post(mUploadNowRun);
                    break;
            }

        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Stops a second batch from starting while one is in flight. Every exit path clears it,
     * including both network callbacks.
     */
    private boolean isUploading = false;
    private void uploadLog() {
        if (isUploading) {
            if (GartelinStatisticLogHelper.DEBUG) {
                GartelinStatisticLogHelper.iLongLog(TAG, "xf: log uploadLog 有日志正在上报,停止上报");
            }
            return;
        }

        isUploading = true;
        // Never null; it is empty when the file is missing, empty or unreadable.
        StringBuilder needUploadLog = readOldLogFromFile();   //读取文件中可能存在的上传失败log

        if (mCurrentLog != null && mCurrentLog.length() > 0) {
            // The comma goes into mCurrentLog itself, so both the upload text and the file stay as
            // one comma-joined list. Example: file "a", buffer "b","c" becomes "a","b","c".
            if (needUploadLog.length() > 0) {
                mCurrentLog.insert(0, ",");
            }
            needUploadLog.append(mCurrentLog);

            //追加保存到本地日志文件
            writeOldLogSaveFile(mCurrentLog);

            // Count and buffer are reset together. The records now live only in the file and in
            // needUploadLog.
            mCurrentLogCount = 0;
            mCurrentLog = new StringBuilder();
        }

        //二次检测,避免定时上传时,无网络,定时在线程中白跑一趟
        if ( !(GartelinStatisticHttpStatusManager.isWifi(this) ||
                (GartelinStatistics.canNetWork && GartelinStatisticHttpStatusManager.checkNetWorkConnect(this)))
                ) {
            isUploading = false;

            if (GartelinStatisticLogHelper.DEBUG) {
                GartelinStatisticLogHelper.iLongLog(TAG, "xf: log uploadLog 不满足网络要求,停止上报");
            }
            return;
        }


        if (needUploadLog != null && needUploadLog.length() > 0) {
            //按照要求格式上传给后台
            needUploadLog.insert(0, "[").append("]");

            if (GartelinStatisticLogHelper.DEBUG) {
                GartelinStatisticLogHelper.iLongLog(TAG, "xf: log uploadLog url:" + upLogUrl + " " + needUploadLog.toString());
            }

            // The call is asynchronous, so isUploading stays true until one of the callbacks below
            // runs.
            GartelinStatisticHttpRetrofitManager.getInstance().uploadUserLogs(upLogUrl, needUploadLog.toString(), new Callback<UserLogsBeanResponse>() {
                @Override
                public void onResponse(Call<UserLogsBeanResponse> call, Response<UserLogsBeanResponse> response) {
                    isUploading = false;
                    if (response != null) {
                        GartelinStatisticLogHelper.d(TAG, "uploadLog success HTTP code = " + response.code());
                        // Success needs both HTTP 200 and a body code of 200. In any other case
                        // the file is kept and resent, with newer records appended, on the next
                        // run.
                        if (response.code() == 200) {
                            UserLogsBeanResponse userLogsBeanResponse = response.body();
                            if (userLogsBeanResponse != null && userLogsBeanResponse.code == 200) {
                                //日志上传成功,删除本地日志数据文件
                                File file = getLogFile();
                                if (file != null && file.exists()) {
                                    // Deleting the file clears every record it held. getLogFile
                                    // creates a new empty file the next time it is called.
                                    file.delete();
                                }
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<UserLogsBeanResponse> call, Throwable t) {
                    // On failure the file is left as it is, so nothing is lost. The next uploadLog
                    // sends it again.
                    isUploading = false;
                    GartelinStatisticLogHelper.d(TAG, "uploadLog onFailure" + t.getMessage());
                    t.printStackTrace();

                }
            });
        }else {
            isUploading = false;
            if (GartelinStatisticLogHelper.DEBUG) {
                GartelinStatisticLogHelper.iLongLog(TAG, "xf: log uploadLog 需要上报条数为空,停止上报");
            }
        }

    }

    /**
     * Sends one priority record as a single-element array without touching the log file. If the
     * network check fails or the server does not confirm, the record goes back into mCurrentLog
     * for the next batch.
     */
    private void uploadLogOne(final StringBuilder log) {

        if ( !(GartelinStatisticHttpStatusManager.isWifi(this) ||
                (GartelinStatistics.canNetWork && GartelinStatisticHttpStatusManager.checkNetWorkConnect(this)))
                ) {
            //二次检测,避免上传时,无网络,在线程中白跑一趟
            //追加到mCurrentLog,等待下次上报
            mCurrentLogCount++;
            if (mCurrentLogCount <= 1) {
                mCurrentLog.append(log);
            } else {
                mCurrentLog.append(",").append(log);
            }
        }else {
            //按照要求格式上传给后台
            StringBuilder needUploadLog = new StringBuilder("[");
            needUploadLog.append(log);
            needUploadLog.append("]");
            if (GartelinStatisticLogHelper.DEBUG) {
                GartelinStatisticLogHelper.iLongLog(TAG, "xf: log uploadLogOne url:" + upLogUrl + " " + needUploadLog.toString());
            }

            GartelinStatisticHttpRetrofitManager.getInstance().uploadUserLogs(upLogUrl, needUploadLog.toString(), new Callback<UserLogsBeanResponse>() {
                @Override
                public void onResponse(Call<UserLogsBeanResponse> call, Response<UserLogsBeanResponse> response) {
                    if (response != null) {
                        GartelinStatisticLogHelper.d(TAG, "uploadLogOne success HTTP code = " + response.code());
                        if (response.code() == 200) {
                            UserLogsBeanResponse userLogsBeanResponse = response.body();
                            if (userLogsBeanResponse != null && userLogsBeanResponse.code == 200) {
                                // Only confirmed success returns early. Every other response falls
                                // through and re-buffers the record.
                                return;
                            }
                        }
                    }

                    //追加到mCurrentLog,等待下次上报
                    mCurrentLogCount++;
                    if (mCurrentLogCount <= 1) {
                        mCurrentLog.append(log);
                    } else {
                        mCurrentLog.append(",").append(log);
                    }

                }

                @Override
                public void onFailure(Call<UserLogsBeanResponse> call, Throwable t) {
                    GartelinStatisticLogHelper.d(TAG, "uploadLogOne onFailure" + t.getMessage());
                    t.printStackTrace();
                    //追加到mCurrentLog,等待下次上报
                    mCurrentLogCount++;
                    if (mCurrentLogCount <= 1) {
                        mCurrentLog.append(log);
                    } else {
                        mCurrentLog.append(",").append(log);
                    }

                }
            });
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service only reacts to start intents.
        return null;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, hashCode() + "GarteLinMaiDianService-----onDestroy");
        //销毁前取消定时,尝试上报剩余日志
        GartelinStatistics.sWorker.removeCallbacks(mUploadRun);
        GartelinStatistics.sWorker.post(mUploadNowRun);

        super.onDestroy();
    }

    //====================读取保存到本地的未上传日志=======================
    @SuppressLint("NewApi")
    private File getLogFile(){
        // Returns the log file, creating the hidden ".log" folder and the file if needed, inside
        // the app-private directory from getDir. Returns null if anything throws, so every caller
        // checks for null.
        try {
            //定义路径
            String path = getDir("GarteLinLog", Context.MODE_PRIVATE).getAbsolutePath() + "/.log/";

            File dirFile = new File(path);

            if (!dirFile.exists()) {      //如果没有文件夹，就创建文件夹
                GartelinStatisticLogHelper.d(TAG, "Create the path:" + path);
                dirFile.mkdirs();          //创建文件夹
            }

            //定义文件名
            String fileName = ".log.txt";
            File file = new File(path + fileName);
            if  (!file.exists()) {
                GartelinStatisticLogHelper.d(TAG, "Create the file:" + path + fileName);
                file.createNewFile();      //创建文件
            }
            return file;
        }catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }



    //=================存储没有上传成功的日志到本地文件========================
    //保存上传的log到本地文件
    private void writeOldLogSaveFile(StringBuilder log){
        // Appends the given text to the end of the log file. Existing content is never
        // overwritten, so the file builds up across failed batches until a confirmed upload
        // deletes it.
        RandomAccessFile randomAccessFile = null;
        try {
            byte[] data = log.toString().getBytes();       //数据
            File file = getLogFile();
            if (file != null && file.exists()) {
                randomAccessFile = new RandomAccessFile(file, "rw");
                // Seeking to the current length turns the "rw" file into an append.
                randomAccessFile.seek(randomAccessFile.length());  //每次都在文件的结尾添加
                randomAccessFile.write(data);
                GartelinStatisticLogHelper.d(TAG, "log File write:" + log.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();

        }finally {
            try {
                if (randomAccessFile != null) {
                    randomAccessFile.close();
                    randomAccessFile = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Reads the whole log file as UTF-8 text. Returns an empty builder instead of null when the
     * file is missing or reading fails.
     */
    private StringBuilder readOldLogFromFile(){
        StringBuilder sb = new StringBuilder();
        FileInputStream is = null;
        try {
            //定义路径
            File file = getLogFile();
            if (file != null && file.exists()) {
                is = new FileInputStream(file);      //指定的文件中读取数据
                // The buffer is sized from available() and filled with one read call.
                byte[] buffer = new byte[is.available()];
                is.read(buffer);

                sb.append(new String(buffer,"UTF-8"));
                is.close();
            }
        }catch (Exception e) {
            e.printStackTrace();

        }finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        GartelinStatisticLogHelper.d(TAG, "log File read:" + sb.toString());

        return sb;
    }

    /**
     * Sends a GET to an ad URL once, after filling in its macros. It does nothing when the URL is
     * empty or the network rule fails, and it does not buffer the request.
     */
    private void uploadUrl_pv(String url) {
        if (TextUtils.isEmpty(url)){
            return;
        }

        //无网就不处理了
        if ( !(GartelinStatisticHttpStatusManager.isWifi(this) ||
                (GartelinStatistics.canNetWork && GartelinStatisticHttpStatusManager.checkNetWorkConnect(this)))
                ) {
            return;
        }

        if (GartelinStatisticLogHelper.DEBUG) {
            GartelinStatisticLogHelper.iLongLog(TAG, "xf: uploadUrl_pv = " + url);
        }

        // Each macro is replaced only when present. __OS__ becomes 0, __TIMESTAMP__ becomes the
        // time in seconds, the ...1 forms take raw values, and __MAC__ / __ANDROIDID__ take MD5
        // hashes.
        if (url.contains("__")){
            //替换url中的宏参数
            if (url.contains("__OS__")) {
                url = url.replace("__OS__", "0");
            }
            if (url.contains("__MAC1__")) {
                url = url.replace("__MAC1__", getMAC(getApplicationContext()));
            }
            if (url.contains("__ANDROIDID1__")) {
                url = url.replace("__ANDROIDID1__", GartelinStatistics.android_id);
            }
            if (url.contains("__APP__")) {
                url = url.replace("__APP__", getApplication().getPackageName());
            }
            if (url.contains("__TIMESTAMP__")) {
                url = url.replace("__TIMESTAMP__", String.valueOf(System.currentTimeMillis() / 1000L));
            }

            if (url.contains("__MAC__")) {
                // Colons are removed from the MAC before hashing. If getMAC returns "", that empty
                // string is hashed.
                url = url.replace("__MAC__", GartelinStatisticsSecurityUtil.md5(getMAC(getApplicationContext()).replace(":", "")));
            }
            if (url.contains("__IMEI__")) {
                url = url.replace("__IMEI__", GartelinStatistics.did);
            }
            if (url.contains("__ANDROIDID__")) {
                url = url.replace("__ANDROIDID__", GartelinStatisticsSecurityUtil.md5(GartelinStatistics.android_id));
            }

            if (GartelinStatisticLogHelper.DEBUG) {
                GartelinStatisticLogHelper.iLongLog(TAG, "xf: uploadUrl_pv = " + url);
            }
        }


        // The result is only logged; a failed pv request is neither retried nor stored.
        GartelinStatisticHttpRetrofitManager.getInstance().uploadUrl_pv(url, new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response != null) {
                    GartelinStatisticLogHelper.d(TAG, "uploadUrl_pv success HTTP code = " + response.code());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (t != null) {
                    GartelinStatisticLogHelper.d(TAG, "uploadUrl_pv onFailure" + t.getMessage());
                    t.printStackTrace();
                }

            }

        });
    }

    /**
     * Returns "" when ACCESS_WIFI_STATE is not granted or the reported address is null, so callers
     * always get a non-null string.
     */
    public static String getMAC(Context context) {

        String mac = "";
        WifiManager wifiMgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        if (checkPermission(context, Manifest.permission.ACCESS_WIFI_STATE)) {
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            mac = wifiInfo.getMacAddress();
            return mac == null ? "" : mac;
        }
        return mac;
    }

    /**
     * True only when the package manager reports the permission as granted for this app's own
     * package.
     */
    public static boolean checkPermission(Context context, String permission){

        //获取packagemanager
        PackageManager pkgManager = context.getPackageManager();
        return PackageManager.PERMISSION_GRANTED ==
                pkgManager.checkPermission(permission, context.getPackageName());
    }

    /**
     * Falls back to "1.0" if the package lookup throws.
     */
    public static String getLocalVersionName(Context c) {
        String versionName = "1.0";
        try {
            PackageManager manager = c.getPackageManager();
            PackageInfo info = manager.getPackageInfo(c.getPackageName(), 0);
            versionName = info.versionName;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }
}
