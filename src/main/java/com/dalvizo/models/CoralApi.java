/*
 * Retrofit service declaring three POST calls to feedback.php, all carrying LOGIN, EMAIL, PHONE
 * and MESSAGE fields. One is form-encoded and two are multipart, with or without a file
 * attachment. Only the call that has a file sends a Cookie header.
 */
package com.dalvizo.models;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface CoralApi {
    @FormUrlEncoded
    @POST("feedback.php")
    Call<ResponseBody> sendTest(@Field("LOGIN") String person,
                                @Field("EMAIL") String email,
                                @Field("PHONE") String phone,
                                @Field("MESSAGE") String text);


    /**
     * The server sees the part names in the annotations, not the Java parameter names;
     * category_id, for example, is sent as PHONE.
     */
    @Multipart
    @POST("feedback.php")
    Call<ResponseBody> sendQualityLine(
            @Header("Cookie") String cookie,
            @Part("LOGIN") RequestBody first_name,
            @Part("EMAIL") RequestBody email,
            @Part("PHONE") RequestBody category_id,
            @Part("MESSAGE") RequestBody descr,
            @Part MultipartBody.Part file);

    /**
     * Same parts as sendQualityLine, but with no file part and no Cookie header.
     */
    @Multipart
    @POST("feedback.php")
    Call<ResponseBody> sendQualityLineWithoutFile(
            @Part("LOGIN") RequestBody first_name,
            @Part("EMAIL") RequestBody email,
            @Part("PHONE") RequestBody category_id,
            @Part("MESSAGE") RequestBody descr);
}
