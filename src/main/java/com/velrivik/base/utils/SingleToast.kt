/*
 * Shows a short toast after cancelling the previous one, so rapid calls replace each other rather
 * than queue.
 */
package com.velrivik.base.utils

import android.content.Context
import android.widget.Toast

object SingleToast {
    private var toast: Toast? = null

    fun show(context: Context, msg: String?) {
        toast?.cancel()
        toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT).apply { show() }
    }
}
