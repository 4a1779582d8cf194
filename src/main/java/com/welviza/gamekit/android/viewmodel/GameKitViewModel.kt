package com.welviza.gamekit.android.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** Holds a screen's latest data across configuration changes; observers get each update. */
open class GameKitViewModel<T> : ViewModel() {

    private val data = MutableLiveData<T>()

    fun recentData(): LiveData<T>? = data

    /** Call on the main thread. */
    fun updateData(t: T) {
        data.value = t
    }
}
