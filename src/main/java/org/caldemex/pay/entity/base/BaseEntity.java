package org.caldemex.pay.entity.base;

/**
 * 请求对象基类泛型
 */
public abstract class BaseEntity<T> {

    /**
     * 组装请求
     *
     * @return 组装后的请求对象
     */
    public abstract T packRequest();

}
