/*
 * Builds one Retrofit client on the first getInstance call and shares it, so callers must go
 * through getInstance. Each upload method passes its arguments to RetrofitHttpService and enqueues
 * the call asynchronously, returning at once. Gson parses the replies, and callbacks are delivered
 * through the SDK's worker Handler rather than a Retrofit thread.
 */
package com.gartelin.statistics;

import com.gartelin.statistics.bean.UserLogsBeanResponse;
import com.gartelin.statistics.service.RetrofitHttpService;

import java.util.concurrent.Executor;

import okhttp3.ResponseBody;

import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 上传日志的网络请求,每次请求都传完整的url;回调在SDK的工作线程上执行
 */

public class GartelinStatisticHttpRetrofitManager {

    /**
     * Retrofit refuses to build without a base URL, and every call here also takes its own URL.
     */
    private static final String BASE_URL = "http://log-server.example/";

    private static GartelinStatisticHttpRetrofitManager sInstance;

    private final RetrofitHttpService mRetrofitHttpService;

    private GartelinStatisticHttpRetrofitManager() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        // The worker is a single HandlerThread, so callbacks run one at a time, in
                        // order with the other messages posted to it.
                        GartelinStatistics.sWorker.post(command);
                    }
                })
                .build();
        mRetrofitHttpService = retrofit.create(RetrofitHttpService.class);
    }

    /**
     * Synchronized so two threads making the first call can't each build a client.
     */
    public static synchronized GartelinStatisticHttpRetrofitManager getInstance() {
        if (sInstance == null) {
            sInstance = new GartelinStatisticHttpRetrofitManager();
        }
        return sInstance;
    }

    public void uploadUserLogs(String url, String data, Callback<UserLogsBeanResponse> callback) {
        mRetrofitHttpService.uploadUserLogs(url, data).enqueue(callback);
    }

    public void uploadUrl_pv(String url, Callback<ResponseBody> callback) {
        mRetrofitHttpService.uploadUrl_pv(url).enqueue(callback);
    }
}
