/*
 * Holds the library Callback that subclasses set; executors hand it to requests.
 */
package org.caldemex.pay.http.callback.base;

import com.zhy.http.okhttp.callback.Callback;

/**
 * 回调基类
 */
public class BaseCallback {

    protected Callback callback;

    public Callback getCallback() {
        return callback;
    }
}
