/*
 * Sends an entity's request as an HTTP POST through OkHttpUtils. The reply goes to the callback's
 * wrapped library callback. When entity.packRequest returns a Map, its entries are sent as form
 * fields; when it returns a String, that string is the raw body. Any other result sends nothing,
 * so the callback never fires, but the entity is still logged.
 */
package org.caldemex.pay.http.executor;

import android.util.Log;

import com.zhy.http.okhttp.OkHttpUtils;

import java.util.Map;

import org.caldemex.pay.entity.base.BaseEntity;
import org.caldemex.pay.http.callback.base.BaseCallback;

/**
 * POST执行器
 */
public class PostExecutor extends BaseExecutor {

    private String url;
    private BaseEntity entity;

    public PostExecutor(String url, BaseEntity entity) {
        this.url = url;
        this.entity = entity;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void execute(BaseCallback callback) {

        Object object = entity.packRequest();
        if (object instanceof Map) {
            OkHttpUtils
                    .post()
                    .url(url)
                    .params((Map<String, String>) object)
                    .build()
                    .execute(callback.getCallback());
        } else if (object instanceof String) {
            // No encoding is applied on this path; the string is passed to the library unchanged
            // as the body content.
            OkHttpUtils
                    .postString()
                    .url(url)
                    .content((String) object)
                    .build()
                    .execute(callback.getCallback());
        }
        Log.i("request", entity.toString());
    }
}
