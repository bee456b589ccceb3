/*
 * Retrofit interface for the two requests: a form-encoded POST of a batch and a GET of a full pv
 * URL.
 */
package com.gartelin.statistics.service;

import com.gartelin.statistics.bean.UserLogsBeanResponse;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface RetrofitHttpService {

    @FormUrlEncoded
    @POST
    Call<UserLogsBeanResponse> uploadUserLogs(@Url String url, @Field("data") String data);

    @GET
    Call<ResponseBody> uploadUrl_pv(@Url String url);
}
