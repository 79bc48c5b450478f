/*
 * Stand-in for okhttputils (com.zhy.http.okhttp), which the package registry does not serve.
 * Written from this library's callers; it sends real HTTP through okhttp3.
 */
package com.zhy.http.okhttp;

import com.zhy.http.okhttp.builder.OkHttpRequestBuilder;

import okhttp3.OkHttpClient;

/**
 * Entry point: each method starts a request; all of them go through one shared client.
 */
public class OkHttpUtils {

    private static final OkHttpClient CLIENT = new OkHttpClient();

    public static OkHttpClient getOkHttpClient() {
        return CLIENT;
    }

    /** GET, with params sent as the URL's query. */
    public static OkHttpRequestBuilder get() {
        return new OkHttpRequestBuilder("GET");
    }

    /** POST, with params sent as a form. */
    public static OkHttpRequestBuilder post() {
        return new OkHttpRequestBuilder("POST");
    }

    /** POST, with content sent as a plain text body. */
    public static OkHttpRequestBuilder postString() {
        // okhttputils returns a distinct builder type from each of these; here all three share
        // one.
        return new OkHttpRequestBuilder("POST");
    }
}
