/*
 * Receives the outgoing OkHttp Request and the Response returned for it, one method each.
 */
package org.caldemex.pay.interfaces;

import okhttp3.Request;
import okhttp3.Response;

public interface IHttpParams {

    /**
     * 获取发送的数据
     */
    void request(Request request);

    /**
     * 获取服务器的返回
     */
    void response(Response response);

}
