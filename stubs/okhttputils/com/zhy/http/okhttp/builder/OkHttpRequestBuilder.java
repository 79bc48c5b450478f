/*
 * Stand-in for okhttputils (com.zhy.http.okhttp), which the package registry does not serve.
 * Written from this library's callers; it sends real HTTP through okhttp3.
 */
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Collects a request's URL and its params or its text content.
 */
public class OkHttpRequestBuilder {

    private static final MediaType TEXT = MediaType.parse("text/plain;charset=utf-8");

    private final String method;
    private String url;
    private Map<String, String> params = new LinkedHashMap<>();
    private String content;

    public OkHttpRequestBuilder(String method) {
        this.method = method;
    }

    public OkHttpRequestBuilder url(String url) {
        this.url = url;
        return this;
    }

    public OkHttpRequestBuilder params(Map<String, String> params) {
        this.params = params;
        return this;
    }

    public OkHttpRequestBuilder content(String content) {
        this.content = content;
        return this;
    }

    public RequestCall build() {
        Request.Builder request = new Request.Builder();
        // Any method other than GET goes out as POST in this stub, unlike okhttputils, whose put,
        // delete and patch builders send their own method. Here, set content is posted as text and
        // the params are dropped.
        if ("GET".equals(method)) {
            HttpUrl.Builder query = HttpUrl.get(url).newBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                query.addQueryParameter(entry.getKey(), entry.getValue());
            }
            request.url(query.build());
        } else if (content != null) {
            request.url(url).post(RequestBody.create(TEXT, content));
        } else {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                form.add(entry.getKey(), entry.getValue());
            }
            request.url(url).post(form.build());
        }
        return new RequestCall(request.build());
    }
}
