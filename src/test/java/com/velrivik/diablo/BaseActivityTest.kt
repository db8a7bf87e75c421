/*
 * Checks the shared screen behaviour through MoreActivity opened by startMore: title and status
 * bar colours, loading and toast signals from the view model, the loading calls, a storage
 * permission request with code 101, and closeAllActivity.
 */
package com.velrivik.diablo

import android.Manifest
import android.app.ProgressDialog
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import com.velrivik.base.utils.ActivityManager
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BaseActivityTest {
    @Test
    fun frameHoldsTitleBarAndScreen() {
        val more = startMore()
        // The title bar background and the status bar both take variable_7.
        val colour = more.getColor(R.color.variable_7)
        assertEquals(colour, (more.layoutTitle!!.background as ColorDrawable).color)
        assertEquals(colour, more.window.statusBarColor)
        assertEquals(more.getString(R.string.more), more.findViewById<TextView>(R.id.tv_title).text)
        assertNotNull(more.layoutCenter!!.findViewById(R.id.text_name))
        // Asks for dark status bar icons, which shows as the light status bar flag.
        more.setAndroidNativeLightStatusBar(true)
        assertNotEquals(0, more.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
    }

    @Test
    fun viewModelShowsLoadingAndToasts() {
        val more = startMore()
        more.vm.loadingShow.value = true
        val loading = ShadowDialog.getLatestDialog() as ProgressDialog
        assertTrue(loading.isShowing)
        // Loading driven by the view model cannot be cancelled by the user.
        assertFalse(shadowOf(loading).isCancelable)
        more.vm.loadingShow.value = false
        assertFalse(loading.isShowing)
        more.vm.toastShow.value = "hello"
        assertEquals("hello", ShadowToast.getTextOfLatestToast())
        // A resource id is turned into its string before it is shown.
        more.vm.toastShowRes.value = R.string.more
        assertEquals(more.getString(R.string.more), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun loadingCallsShowTheirMessage() {
        val more = startMore()
        more.showLoading("wait")
        val loading = ShadowDialog.getLatestDialog() as ProgressDialog
        assertEquals("wait", shadowOf(loading).message)
        assertFalse(shadowOf(loading).isCancelable)
        more.dismissLoading()
        assertFalse(loading.isShowing)
    }

    @Test
    fun permissionResultReachesTheScreen() {
        val storage = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // A fresh screen for each outcome: first one of the two permissions is denied, then both
        // are granted; 0 is the grant code.
        for (result in listOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED)) {
            val more = startMore()
            more.findViewById<View>(R.id.bottom_view).performLongClick()
            assertEquals(101, shadowOf(more).lastRequestedPermission.requestCode)
            more.onRequestPermissionsResult(101, storage, intArrayOf(0, result))
        }
        // The denial left the grant-asking toast, and the grant went on to open a dialog.
        assertEquals("请同意授权", ShadowToast.getTextOfLatestToast())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun closeAllFinishesTrackedScreens() {
        val destroyed = Robolectric.buildActivity(MainActivity::class.java).setup()
        val more = startMore()
        // Destroyed first, so closeAllActivity is expected to finish only the live MoreActivity.
        destroyed.destroy()
        ActivityManager.getManager().closeAllActivity()
        assertTrue(more.isFinishing)
        assertFalse(destroyed.get().isFinishing)
    }
}
