/*
 * instance() always returns the one object made in the companion. Its callback, given to
 * connectGatt, starts service discovery on connecting and passes discovery and write completion to
 * whatever listener is set at that moment, so each screen takes over by replacing listener. gatt
 * is set only by connect; getGattCharacteristic and disconnect check that it is set first.
 */
package com.velrivik.lib.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.content.Context
import com.velrivik.lib.ble.entity.BleData
import java.util.UUID

/** The app's one GATT connection; [listener] hears its services found and writes done. */
class BleManager private constructor() {
    lateinit var gatt: BluetoothGatt
    var listener: BluetoothGattCallback? = null

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) gatt.discoverServices()
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            listener?.onServicesDiscovered(gatt, status)
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            listener?.onCharacteristicWrite(gatt, characteristic, status)
        }
    }

    fun connect(context: Context, device: BluetoothDevice) {
        // autoConnect is false, so the device is connected directly now.
        gatt = device.connectGatt(context, false, callback)
    }

    fun getGattCharacteristic(service: UUID, characteristic: UUID): BluetoothGattCharacteristic? =
        if (::gatt.isInitialized) gatt.getService(service)?.getCharacteristic(characteristic) else null

    fun send(data: BleData) {
        // Both UUIDs must be set; a missing service or characteristic skips the write, so no write
        // callback follows.
        val characteristic = getGattCharacteristic(data.uuidServices!!, data.uuidCharacteristic!!) ?: return
        characteristic.value = data.data
        gatt.writeCharacteristic(characteristic)
    }

    fun disconnect() {
        if (::gatt.isInitialized) gatt.disconnect()
    }

    companion object {
        private val manager = BleManager()

        fun instance() = manager
    }
}
