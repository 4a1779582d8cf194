package com.welviza.gamekit.android.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.welviza.gamekit.android.utils.PlatformFilter
import com.welviza.gamekit.entities.PlatformConnectionInfo

/** The linked-accounts list: the platforms the remote config allows, connected or not. */
class AccountInfoViewModel : ViewModel() {

    private val platforms = MutableLiveData<List<PlatformConnectionInfo>>()

    val users: LiveData<List<PlatformConnectionInfo>>
        get() = platforms

    /** Keeps the platforms PlatformFilter allows and publishes them. Call on the main thread. */
    fun filter(list: List<PlatformConnectionInfo>) {
        platforms.value = list.filter { PlatformFilter.filter(it.platform) }
    }
}
