/*
 * Builds the executor for one request: pass the method name to the constructor, then set url and
 * entity in any order, and call build last, which hands both values to the chosen executor.
 */
package org.caldemex.pay.http.build;

import java.util.IllegalFormatFlagsException;

import org.caldemex.pay.entity.base.BaseEntity;
import org.caldemex.pay.http.executor.BaseExecutor;
import org.caldemex.pay.http.executor.GetExecutor;
import org.caldemex.pay.http.executor.PostExecutor;

/**
 * 执行器建造者
 */
public class Build {

    private String type;
    private String url;
    private BaseEntity entity;

    public Build(String type) {
        this.type = type;
    }

    public Build url(String url) {
        this.url = url;
        return this;
    }

    public Build entity(BaseEntity entity) {
        this.entity = entity;
        return this;
    }

    public BaseExecutor build() {

        // The match is exact and case-sensitive, so "GET", "Post" or a null type fall through to
        // the exception below.
        if ("get".equals(type)) {
            return new GetExecutor(url, entity);
        } else if ("post".equals(type)) {
            return new PostExecutor(url, entity);
        }

        throw new IllegalFormatFlagsException("不支持的通讯类型");
    }
}
