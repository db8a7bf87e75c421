/*
 * Tests MoreActivity, opened by startMore with a test battery: name and version display by battery
 * type, back, renaming behind code 5678, refusal toasts, the info page behind code 1234, and
 * updates behind a long press and code 6666 with their file and charge rules, ending with packet
 * sending in UpdatingActivity.
 */
package com.velrivik.diablo

import android.Manifest
import android.bluetooth.*
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.velrivik.base.Event.Event
import com.velrivik.tsmart.ble.Util.Constant
import java.io.File
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MoreActivityTest {
    /**
     * Events caught while the test is registered on the event bus.
     */
    private val events = ArrayList<Event>()

    @Subscribe
    fun onEvent(event: Event) {
        events.add(event)
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    private fun MoreActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun showsNameAndVersionsByType() {
        val more = startMore()
        // Version 2.1 shows as V2.1, and a null version shows as empty text.
        assertEquals(listOf("BAT01", "V1.0", "V2.1", ""), listOf(more.text(R.id.text_name), more.text(R.id.text_version),
            more.text(R.id.text_device_version), startMore(version = null).text(R.id.text_device_version)))
        val other = startMore(type = 1)
        // Battery type 1 hides the device version row and view_version.
        assertEquals(View.GONE, other.findViewById<View>(R.id.device_version_layout).visibility)
        assertEquals(View.GONE, other.findViewById<View>(R.id.view_version).visibility)
    }

    @Test
    fun backClosesTheScreen() {
        val more = startMore()
        more.mTitleBar.tv_left!!.performClick()
        assertTrue(more.isFinishing)
    }

    @Test
    fun renameWritesTheNameAndItsLength() {
        val gatt = connectBattery(Constant.UUID_RENAME)
        val more = startMore()
        EventBus.getDefault().register(this)
        // The name row asks for a code first; 5678 opens the name dialog filled with the current
        // name.
        more.findViewById<View>(R.id.name_layout).performClick()
        confirm("5678")
        assertEquals("BAT01", dialog().input.text.toString())
        confirm("New_1-")
        EventBus.getDefault().unregister(this)
        // The name is written followed by its length, 6; the - and _ characters pass the filter
        // here.
        assertArrayEquals("New_1-".toByteArray() + 6, shadowOf(gatt).latestWrittenBytes)
        assertEquals("New_1-", more.text(R.id.text_name))
        assertEquals("New_1-", events.single().msg)
        // The device is asked once to fetch its UUIDs after renaming.
        assertEquals(1, shadowOf(gatt.device).fetchUuidsWithSdpCount)
        assertFalse(dialog().isShowing)
    }

    @Test
    fun wrongCodesAndBadNamesGiveTheirToasts() {
        val more = startMore()
        more.findViewById<View>(R.id.name_layout).performClick()
        // In the name flow 1234 is a wrong code; an empty code has its own toast.
        confirm("1234")
        assertEquals(more.getString(R.string.pw_error_tip), toast())
        confirm("")
        assertEquals(more.getString(R.string.pw_empty_tip), toast())
        confirm("5678")
        confirm("")
        assertEquals(more.getString(R.string.name_empty_tip), toast())
        // setText runs the input filters, so a space and 19 letters give the type 1 and type 2
        // toasts.
        dialog().input.setText("a b")
        assertEquals(more.getString(R.string.input_character_illegal), toast())
        dialog().input.setText("a".repeat(19))
        assertEquals(more.getString(R.string.name_content), toast())
        // Refused input leaves the dialog open and the name unchanged.
        assertTrue(dialog().isShowing)
        assertEquals("BAT01", more.text(R.id.text_name))
    }

    @Test
    fun codeOpensTheInfoPage() {
        val more = startMore(status = 2, soc = 77, current = -5)
        more.findViewById<View>(R.id.more_layout).performClick()
        // 1234 on the more row opens InfoActivity with the battery, whose text is then checked.
        confirm("1234")
        val intent = shadowOf(more).nextStartedActivity
        val info = Robolectric.buildActivity(InfoActivity::class.java, intent).setup().get()
        assertEquals(info.getString(R.string.info_format, "BAT01", "2.1", 0, 2, 77, -5),
            info.findViewById<TextView>(R.id.text).text)
    }

    private fun updateFrom(more: MoreActivity): Intent? {
        // Long press, code 6666, then a confirm dialog; returns null when the code dialog closes
        // without opening another.
        more.findViewById<View>(R.id.bottom_view).performLongClick()
        confirm("6666")
        if (!dialog().isShowing) return null
        confirm("")
        return shadowOf(more).nextStartedActivity
    }

    @Test
    fun longPressUpdatesWithTheGreatestFile() {
        // Storage access is granted so the long press goes on to the code.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // With no update files there is a no-file toast and no next screen.
        assertNull(updateFrom(startMore()))
        assertEquals("无升级文件", toast())
        val dir = File(app.getExternalFilesDir(null), Constant.UPDATE_FILE_PARENT)
        listOf("升级包1.bin", "升级包2.bin", "升级包3.txt", "旧包9.bin").forEach { File(dir, it).writeText(it) }
        // Of the .bin files with the 升级包 prefix the greatest name wins; the .txt file and the
        // other prefix are passed over.
        assertEquals("升级包2.bin", updateFrom(startMore())!!.getStringExtra("softname"))
        // Status 4 at mSoc 10 still proceeds.
        assertEquals(UpdatingActivity::class.java.name, updateFrom(startMore(status = 4, soc = 10))!!.component!!.className)
        // Current -120 at mSoc 50 is refused with the stop-charge toast, and mSoc 30 with the
        // soc-confirm toast.
        assertNull(updateFrom(startMore(soc = 50, current = -120)))
        assertEquals(app.getString(R.string.battery_update_stop_charge), toast())
        assertNull(updateFrom(startMore(soc = 30)))
        assertEquals(app.getString(R.string.battery_update_soc_confirm), toast())
    }

    @Test
    fun updateSendsTheFileInPackets() {
        val dir = File(app.getExternalFilesDir(null), Constant.UPDATE_FILE_PARENT).apply { mkdirs() }
        val file = ByteArray(45) { it.toByte() }
        File(dir, "升级包1.bin").writeBytes(file)
        val gatt = connectBattery(Constant.UUID_UPDATE)
        val written = ArrayList<ByteArray>()
        val manager = shadowOf(gatt).gattCallback
        // Wraps BleManager's callback to record each written slice before passing the write on, so
        // sending continues.
        shadowOf(gatt).gattCallback = object : BluetoothGattCallback() {
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                written.add(shadowOf(gatt).latestWrittenBytes)
                manager.onCharacteristicWrite(g, c, status)
            }
        }
        val intent = Intent(app, UpdatingActivity::class.java).putExtra("softname", "升级包1.bin")
        val updating = Robolectric.buildActivity(UpdatingActivity::class.java, intent).setup().get()
        // The 45 bytes go as 20, 20 and 5, and joined they equal the file.
        assertEquals(listOf(20, 20, 5), written.map { it.size })
        assertArrayEquals(file, written.reduce(ByteArray::plus))
        assertEquals("100%", updating.findViewById<TextView>(R.id.text).text)
        assertEquals(app.getString(R.string.update_done), toast())
    }
}
