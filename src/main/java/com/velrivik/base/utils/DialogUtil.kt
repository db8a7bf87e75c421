/*
 * Keeps at most one progress dialog: showing a new one dismisses the previous one, and dismissing
 * forgets it so a second call does nothing.
 */
package com.velrivik.base.utils

import android.app.Activity
import android.app.ProgressDialog

object DialogUtil {
    private var dialog: ProgressDialog? = null

    fun showLoading(activity: Activity, msg: String, cancelable: Boolean) {
        dismissDialog()
        dialog = ProgressDialog.show(activity, "", msg, true, cancelable)
    }

    fun dismissDialog() {
        dialog?.dismiss()
        dialog = null
    }
}
