/*
 * Carries a screen's display signals as LiveData: loading on or off, a toast text, and a toast
 * string resource id.
 */
package com.velrivik.base

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

open class BaseViewModel : ViewModel() {
    val loadingShow = MutableLiveData<Boolean>()
    val toastShow = MutableLiveData<String>()
    val toastShowRes = MutableLiveData<Int>()
}
