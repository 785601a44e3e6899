package com.talvetro.lib.internal;

/**
 * {@link RequestExecutor#makeServiceRequest}的结果，在主线程回调。
 */
public interface RequestCallback {

    /**
     * @param object 解析器所建的对象；解析器id为-1时是应答原文
     */
    void onSuccess(Object object);

    void onFail(ServerError error);
}
