package org.caldemex.pay.listener;

import java.util.Map;

/**
 * 支付结果回调
 */
public interface OnTradeListener {

    /**
     * 交易成功.
     */
    void onSuccess(Map<String, Object> resp);

    /**
     * 交易失败.
     */
    void onFail(String reason);

    /**
     * 交易未知
     */
    void onUnknown();

    /**
     * 交易异常
     */
    void onException(Exception e);

    /**
     * 交易关闭
     */
    void onClose();
}
