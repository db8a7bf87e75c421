/*
 * Tracks added activities in one shared list so closeAllActivity can finish every one still
 * listed; it loops over a copy so the list may change meanwhile.
 */
package com.velrivik.base.utils

import android.app.Activity

object ActivityManager {
    private val activities = ArrayList<Activity>()

    fun getManager() = this

    fun addActivity(activity: Activity) {
        activities.add(activity)
    }

    fun removeActivity(activity: Activity) {
        activities.remove(activity)
    }

    fun closeAllActivity() {
        ArrayList(activities).forEach { it.finish() }
    }
}
