/*
 * Stand-in for okhttputils (com.zhy.http.okhttp), which the package registry does not serve.
 * Written from this library's callers; it sends real HTTP through okhttp3.
 */
package com.zhy.http.okhttp.callback;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Hears one request's outcome: the parsed body of a 2xx reply, or the error.
 */
public abstract class Callback<T> {

    /**
     * okhttputils also has onBefore, onAfter and inProgress; not here.
     */
    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(T response, int id);
}
