/*
 * Shared test helpers. app and adapter reach Robolectric's application and Bluetooth adapter;
 * connectBattery connects BleManager to a fixed address and discovers a service offering the given
 * characteristics; startMore opens MoreActivity with a battery whose defaults a test can override;
 * dialog and confirm drive the latest CommonCenterDialog.
 */
package com.velrivik.diablo

import android.app.AlertDialog
import android.bluetooth.*
import android.content.Intent
import com.velrivik.base.views.CommonCenterDialog
import com.velrivik.lib.ble.BleManager
import com.velrivik.tsmart.ble.Util.Constant
import com.velrivik.tsmart.ble.entity.BatteryEntity
import java.util.UUID
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

val app get() = RuntimeEnvironment.getApplication()
val adapter get() = (app.getSystemService(BluetoothManager::class.java)).adapter

/** Lets the gatt offer UUID_SERVICE with the given characteristics. */
fun offer(gatt: BluetoothGatt, vararg characteristics: UUID) {
    val service = BluetoothGattService(Constant.UUID_SERVICE, 0)
    characteristics.forEach { service.addCharacteristic(BluetoothGattCharacteristic(it, 8, 16)) }
    shadowOf(gatt).addDiscoverableService(service)
}

fun connectBattery(vararg characteristics: UUID): BluetoothGatt {
    BleManager.instance().connect(app, adapter.getRemoteDevice("00:11:22:33:44:55"))
    offer(BleManager.instance().gatt, *characteristics)
    // Discovering now lets BleManager find the characteristics when a screen sends.
    return BleManager.instance().gatt.apply { discoverServices() }
}

fun startMore(type: Int = 0, version: String? = "2.1", status: Int = 0, soc: Int = 50, current: Int = 0): MoreActivity {
    val device = BatteryEntity().apply {
        name = "BAT01"; this.version = version; mBatteryType = type; mStatus = status; mSoc = soc; mCurrent = current
    }
    val intent = Intent(app, MoreActivity::class.java).putExtra("device", device)
    return Robolectric.buildActivity(MoreActivity::class.java, intent).setup().get()
}

/**
 * Throws if the latest dialog is of another kind.
 */
fun dialog() = ShadowDialog.getLatestDialog() as CommonCenterDialog

fun confirm(input: String) {
    // setText passes through the field's filters before confirm is clicked.
    dialog().input.setText(input)
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
}
