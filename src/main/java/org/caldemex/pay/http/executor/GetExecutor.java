/*
 * Sends an entity's request as an HTTP GET through OkHttpUtils. The reply goes to the callback's
 * wrapped library callback. entity.packRequest decides the form of the request: a Map becomes
 * query parameters, and a String becomes the query itself. Any other result sends nothing, so the
 * callback never fires, but the entity is still logged.
 */
package org.caldemex.pay.http.executor;

import android.net.Uri;
import android.util.Log;

import com.zhy.http.okhttp.OkHttpUtils;

import java.util.Map;

import org.caldemex.pay.entity.base.BaseEntity;
import org.caldemex.pay.http.callback.base.BaseCallback;

/**
 * GET执行器
 */
public class GetExecutor extends BaseExecutor {

    private String url;
    private BaseEntity entity;

    public GetExecutor(String url, BaseEntity entity) {
        this.url = url;
        this.entity = entity;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void execute(BaseCallback callback) {

        Object object = entity.packRequest();
        if (object instanceof Map) {
            OkHttpUtils
                    .get()
                    .url(url)
                    .params((Map<String, String>) object)
                    .build()
                    .execute(callback.getCallback());
        } else if (object instanceof String) {
            // Uri.encode percent-encodes the whole string, separators included, so "a=1&b=2" is
            // sent as "a%3D1%26b%3D2" and not as two parameters.
            OkHttpUtils
                    .get()
                    .url(url + "?" + Uri.encode((String) object))
                    .build()
                    .execute(callback.getCallback());
        }
        // This is logged after the request has been handed off, on every path.
        Log.i("request", entity.toString());
    }
}
