/*
 * Drives MainActivity through Robolectric's Bluetooth shadows: scan results go straight to the
 * registered scan callbacks, and a simulated GATT connection leads to the next started activity.
 * One test checks advertised values, one-per-address listing and the rename event; the other
 * checks renaming with a Bluetooth restart that ends in a new list.
 */
package com.velrivik.diablo

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Looper
import android.widget.ListView
import com.velrivik.base.Event.Event
import com.velrivik.lib.ble.BleManager
import com.velrivik.tsmart.ble.Util.Constant
import com.velrivik.tsmart.ble.entity.BatteryEntity
import java.time.Duration
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun enableBluetooth() {
        shadowOf(adapter).setEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    private fun scan(main: MainActivity, address: String, name: String, serviceData: ByteArray?) {
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        val record = ScanRecord.parseFromBytes(
            if (serviceData == null) byteArrayOf(2, 1, 6) else byteArrayOf((serviceData.size + 3).toByte(), 0x16, 0, -1) + serviceData)
        val result = ScanResult(device, record, -50, 0L)
        // Each callback gets the same result twice to test that an address is listed once.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach { it.onScanResult(0, result); it.onScanResult(0, result) }
    }

    private fun open(main: MainActivity, position: Int): BatteryEntity {
        // Tapping a row connects; the offered service and the connected notice lead BleManager to
        // discover services and MainActivity to start MoreActivity.
        shadowOf(main.findViewById<ListView>(R.id.list)).performItemClick(position)
        val gatt = BleManager.instance().gatt
        offer(gatt)
        shadowOf(gatt).notifyConnection(gatt.device.address)
        return shadowOf(main).nextStartedActivity.getParcelableExtra("device")!!
    }

    @Test
    fun scannedBatteryOpensWithItsValues() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The current bytes 0x88 0xFF read as -120.
        scan(main, "00:00:00:00:00:01", "BAT-A", byteArrayOf(0, 2, 80, 0x88.toByte(), 0xFF.toByte()) + "1.2".toByteArray())
        scan(main, "00:00:00:00:00:02", "BAT-B", null)
        assertEquals(2, main.findViewById<ListView>(R.id.list).count)
        val battery = open(main, 0)
        assertEquals(listOf("BAT-A", "1.2", 0, 2, 80, -120),
            listOf(battery.name, battery.version, battery.mBatteryType, battery.mStatus, battery.mSoc, battery.mCurrent))
        val plain = open(main, 1)
        // No service data leaves the defaults.
        assertEquals(listOf(0, 0, 0, 0), listOf(plain.mBatteryType, plain.mStatus, plain.mSoc, plain.mCurrent))
        assertNull(plain.version)
        // Row 1 was tapped last, so the new name lands there.
        EventBus.getDefault().post(Event("BAT-C"))
        assertEquals("BAT-C", main.findViewById<ListView>(R.id.list).getItemAtPosition(1))
    }

    @Test
    fun renameWithRestartOpensTheList() {
        // An older list screen that the restart must finish.
        val earlier = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val gatt = connectBattery(Constant.UUID_RENAME)
        val more = startMore()
        more.showReStartBleView("NEW")
        confirm("")
        // The name is written followed by its length, 3.
        assertArrayEquals("NEW".toByteArray() + 3, shadowOf(gatt).latestWrittenBytes)
        // After 100 ms the gatt is expected to be closed and Bluetooth off; 500 ms more brings the
        // request to turn it back on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertTrue(shadowOf(gatt).isClosed)
        assertFalse(adapter.isEnabled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val prompt = shadowOf(more).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.intent.action)
        // Accepting finishes both screens and opens a new MainActivity.
        shadowOf(more).receiveResult(prompt.intent, Activity.RESULT_OK, null)
        assertTrue(earlier.isFinishing && more.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(more).nextStartedActivity.component!!.className)
    }
}
