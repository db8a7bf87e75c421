package com.velrivik.diablo

import android.app.AlertDialog
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import com.velrivik.base.views.CommonCenterDialog
import com.velrivik.lib.ble.BleManager
import com.velrivik.tsmart.ble.Util.Constant
import com.velrivik.tsmart.ble.entity.BatteryEntity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

val app get() = RuntimeEnvironment.getApplication()
val adapter get() = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

/** Lets BleManager's gatt offer UUID_SERVICE with the given characteristics. */
fun offer(gatt: BluetoothGatt, vararg characteristics: java.util.UUID) {
    val service = BluetoothGattService(Constant.UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    characteristics.forEach { service.addCharacteristic(BluetoothGattCharacteristic(it, 8, 16)) }
    shadowOf(gatt).addDiscoverableService(service)
}

fun connectBattery(vararg characteristics: java.util.UUID): BluetoothGatt {
    BleManager.instance().connect(app, adapter.getRemoteDevice("00:11:22:33:44:55"))
    offer(BleManager.instance().gatt, *characteristics)
    BleManager.instance().gatt.discoverServices()
    return BleManager.instance().gatt
}

fun startMore(type: Int = 0, version: String? = "2.1", status: Int = 0, soc: Int = 50, current: Int = 0): MoreActivity {
    val device = BatteryEntity().apply {
        name = "BAT01"; this.version = version; mBatteryType = type; mStatus = status; mSoc = soc; mCurrent = current
    }
    val intent = Intent(app, MoreActivity::class.java).putExtra("device", device)
    return Robolectric.buildActivity(MoreActivity::class.java, intent).setup().get()
}

fun dialog() = ShadowDialog.getLatestDialog() as CommonCenterDialog

fun confirm(input: String) {
    dialog().input.setText(input)
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
}
