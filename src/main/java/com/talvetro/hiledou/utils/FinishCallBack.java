package com.talvetro.hiledou.utils;

/**
 * @name 操作完成回调
 */
public abstract class FinishCallBack
{

    /**
     * @name 操作完成后的回调
     */
    public abstract void onFinish();
}
