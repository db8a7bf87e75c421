package com.velrivik.diablo.util

import android.bluetooth.BluetoothDevice

object BluetoothUtils {
    /** Asks Android to fetch the device's name and services afresh. */
    fun startFetch(device: BluetoothDevice) {
        device.fetchUuidsWithSdp()
    }
}
