/*
 * A Retrofit interface: GET endpoints take no parameters, and POST endpoints send form-encoded
 * fields. Every call returns a raw ResponseBody for the caller to parse, for example with
 * JsonUtil.getResponseData. Paths are relative, so they resolve under the base URL ApiClient sets,
 * and the interceptor adds ads_id and action to each.
 */
package com.lorvania.sdkv5.network;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

/**
 * The SDK server's endpoints. ApiClient adds the advertising id and action to every request.
 */
public interface ApiService {

    @GET("config")
    Call<ResponseBody> getConfig();

    @FormUrlEncoded
    @POST("register")
    Call<ResponseBody> register(@Field("username") String username, @Field("password") String password,
                                @Field("email") String email);

    @FormUrlEncoded
    @POST("login")
    Call<ResponseBody> login(@Field("username") String username, @Field("password") String password);

    @FormUrlEncoded
    @POST("user/info")
    Call<ResponseBody> getUserInfo(@Field("access_token") String accessToken);

    @FormUrlEncoded
    @POST("user/update")
    Call<ResponseBody> updateUserInfo(@Field("access_token") String accessToken, @Field("data") String data,
                                      @Field("old_password") String oldPassword);

    @GET("payment/config")
    Call<ResponseBody> getPaymentConfig();

    /**
     * confirmPayment and logReceipt take the same four values in a different parameter order. The
     * server sees only the field names, so swapping arguments of the same type would go unnoticed
     * by the compiler.
     */
    @FormUrlEncoded
    @POST("payment/confirm")
    Call<ResponseBody> confirmPayment(@Field("receipt") String receipt, @Field("signature") String signature,
                                      @Field("state") String state, @Field("target") String target);

    @FormUrlEncoded
    @POST("payment/log")
    Call<ResponseBody> logReceipt(@Field("receipt") String receipt, @Field("state") String state,
                                  @Field("target") String target, @Field("signature") String signature);

    @FormUrlEncoded
    @POST("sso/access_token")
    Call<ResponseBody> getAccessToken(@Field("client_id") String clientId, @Field("grant_type") String grantType,
                                      @Field("request_token") String requestToken);

    @FormUrlEncoded
    @POST("sso/user_info")
    Call<ResponseBody> getInfoUser(@Field("access_token") String accessToken);
}
