/*
 * Connects the HTTP library to the Alipay response handling. A transport error goes straight to
 * the listener's onException. A received body is passed as text to AlipayResolveImpl, which picks
 * the listener outcome.
 */
package org.caldemex.pay.http.callback;

import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.caldemex.pay.http.callback.base.BaseCallback;
import org.caldemex.pay.listener.OnTradeListener;
import org.caldemex.pay.resolve.impl.AlipayResolveImpl;

public class AlipayCallback extends BaseCallback {

    private OnTradeListener listener;
    private AlipayResolveImpl resolve;

    public AlipayCallback(OnTradeListener listener, AlipayResolveImpl resolve) {
        this.listener = listener;
        this.resolve = resolve;
        // This runs in the constructor so that getCallback never returns null for this subclass
        // once it is built.
        initCallback();
    }

    private void initCallback() {
        callback = new StringCallback() {

            @Override
            public void onError(Call call, Exception e, int id) {
                listener.onException(e);
            }

            @Override
            public void onResponse(String response, int id) {
                resolve.resolve(response, listener);
            }
        };
    }

}
