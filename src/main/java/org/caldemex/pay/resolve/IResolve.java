/*
 * Turns a raw server response string into calls on a trade listener.
 */
package org.caldemex.pay.resolve;

import org.caldemex.pay.listener.OnTradeListener;

public interface IResolve {

    /**
     * 解析服务器响应
     */
    void resolve(String response, OnTradeListener listener);

}
