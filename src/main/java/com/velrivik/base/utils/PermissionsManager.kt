/*
 * Requests runtime permissions for one activity and routes the result to a callback stored per
 * request code. When every permission is already held, success is called at once and the system is
 * not asked; otherwise the activity must forward its onRequestPermissionsResult here.
 */
package com.velrivik.base.utils

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class PermissionsManager(private val activity: Activity) {
    private val callBacks = HashMap<Int, RequestPermissionCallBack>()

    fun requestPermissions(requestCode: Int, callBack: RequestPermissionCallBack, vararg permissions: String) {
        if (permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }) {
            callBack.onPermissionsSuccess(requestCode)
        } else {
            callBacks[requestCode] = callBack
            ActivityCompat.requestPermissions(activity, permissions, requestCode)
        }
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Removing the callback answers each request once; unknown or repeated codes are ignored.
        val callBack = callBacks.remove(requestCode) ?: return
        // An empty result, as for an interrupted request, counts as failure, as does any single
        // denial.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            callBack.onPermissionsSuccess(requestCode)
        } else {
            callBack.onPermissionsFailure(requestCode)
        }
    }

    interface RequestPermissionCallBack {
        fun onPermissionsSuccess(requestCode: Int)
        fun onPermissionsFailure(requestCode: Int)
    }
}
