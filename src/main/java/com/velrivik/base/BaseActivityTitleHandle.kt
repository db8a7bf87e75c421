/*
 * Holds the title bar's four text views, each possibly null; setLeftDrawable puts an icon on the
 * left view's left side, clears its other drawables, and skips a null view.
 */
package com.velrivik.base

import android.app.Activity
import android.widget.TextView

class BaseActivityTitleHandle(
    activity: Activity,
    val tv_left: TextView?,
    val tv_title: TextView?,
    val tv_right1: TextView?,
    val tv_right2: TextView?
) {
    fun setLeftDrawable(res: Int) {
        tv_left?.setCompoundDrawablesWithIntrinsicBounds(res, 0, 0, 0)
    }
}
