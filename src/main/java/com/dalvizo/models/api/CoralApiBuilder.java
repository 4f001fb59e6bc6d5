/*
 * Holds static slots for an HTTP client and Retrofit API, with a base URL made from the app base
 * URL plus "/mobile/"; it declares no methods.
 */
package com.dalvizo.models.api;

import com.dalvizo.CCApplication;
import com.dalvizo.models.CoralApi;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public class CoralApiBuilder {
    private static OkHttpClient sClient;
    private static volatile CoralApi sApi;
    static final String BASE_URL = CCApplication.getBaseURL()+"/mobile/";
    private static Retrofit sRetrofit;
    private static CoralApi coralApi;

}
