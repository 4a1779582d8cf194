package com.welviza.gamekit.android.converjava

/**
 * 公用的CallBack
 */
interface FutureFusionGameKitCallback<T> {

    /**
     * 成功的回调
     *
     * @param value 需要返回的值
     */
    fun onSuccess(value: T)

    /**
     * 失败回调
     *
     * @param reason 失败原因
     */
    fun onFailure(reason: Throwable)

    /**
     * 最后回调
     */
    fun eventually()
}
