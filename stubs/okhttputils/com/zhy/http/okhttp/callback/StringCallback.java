/*
 * Stand-in for okhttputils (com.zhy.http.okhttp), which the package registry does not serve.
 * Written from this library's callers; it sends real HTTP through okhttp3.
 */
package com.zhy.http.okhttp.callback;

import java.io.IOException;

import okhttp3.Response;

/**
 * Hands on the reply's body as text.
 */
public abstract class StringCallback extends Callback<String> {

    @Override
    public String parseNetworkResponse(Response response, int id) throws IOException {
        return response.body().string();
    }
}
