package com.velrivik.diablo

import android.app.AlertDialog
import android.view.View
import android.widget.TextView
import com.velrivik.base.views.CommonCenterDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MoreActivityTest {
    @Test
    fun showsNameAndVersions() {
        val more = startMore()
        assertEquals("BAT01", more.findViewById<TextView>(R.id.text_name).text)
        assertEquals("V1.0", more.findViewById<TextView>(R.id.text_version).text)
        assertEquals("V2.1", more.findViewById<TextView>(R.id.text_device_version).text)
    }
}
