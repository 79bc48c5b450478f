/*
 * A request that is sent once its result callback is supplied.
 */
package org.caldemex.pay.http.executor;

import org.caldemex.pay.http.callback.base.BaseCallback;

public abstract class BaseExecutor {

    /**
     * 执行器
     */
    public abstract void execute(BaseCallback callback);
}
