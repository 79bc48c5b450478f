/*
 * Stand-in for okhttputils (com.zhy.http.okhttp), which the package registry does not serve.
 * Written from this library's callers; it sends real HTTP through okhttp3.
 */
package com.zhy.http.okhttp.request;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A built request, sent asynchronously; the callback runs on the client's dispatcher thread.
 */
public class RequestCall {

    /**
     * Always 0 here; okhttputils passes on the id set on the builder.
     */
    private static final int ID = 0;

    private final Request request;

    public RequestCall(Request request) {
        this.request = request;
    }

    public <T> void execute(final Callback<T> callback) {
        OkHttpUtils.getOkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(call, e, ID);
            }

            @Override
            public void onResponse(Call call, Response response) {
                T result;
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("request failed, response code " + response.code());
                    }
                    result = callback.parseNetworkResponse(response, ID);
                } catch (Exception e) {
                    callback.onError(call, e, ID);
                    return;
                } finally {
                    response.close();
                }
                callback.onResponse(result, ID);
            }
        });
    }
}
