/*
 * Reads the whole file from the update folder under the app's external files at setup, then sends
 * one slice and waits: BleManager's write-done callback schedules the next slice on the UI thread.
 * offset counts the bytes already handed to send and drives both the slicing and the percent
 * shown.
 */
package com.velrivik.diablo

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.widget.TextView
import com.velrivik.base.BaseActivity
import com.velrivik.base.BaseViewModel
import com.velrivik.lib.ble.BleManager
import com.velrivik.lib.ble.entity.BleData
import com.velrivik.tsmart.ble.Util.Constant
import java.io.File

/** Sends the file named by "softname" to the battery in packets of 20 bytes, each after the last is written. */
class UpdatingActivity : BaseActivity<BaseViewModel>() {
    private lateinit var bytes: ByteArray
    private var offset = 0

    override fun getCenterLayoutId(): Int = R.layout.activity_text

    override fun initUi() {
        val dir = File(getExternalFilesDir(null), Constant.UPDATE_FILE_PARENT)
        bytes = File(dir, intent.getStringExtra("softname")!!).readBytes()
        BleManager.instance().listener = object : BluetoothGattCallback() {
            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                runOnUiThread { sendNext() }
            }
        }
        sendNext()
    }

    private fun sendNext() {
        // An empty file reports done at once, with no write.
        if (offset >= bytes.size) {
            vm.toastShowRes.value = R.string.update_done
            return
        }
        val data = BleData()
        // For 45 bytes the slices are 0–20, 20–40 and 40–45.
        data.data = bytes.copyOfRange(offset, minOf(offset + 20, bytes.size))
        data.uuidServices = Constant.UUID_SERVICE
        data.uuidCharacteristic = Constant.UUID_UPDATE
        offset += data.data!!.size
        // Counted after advancing, so the last slice shows 100%; for example, 20 of 45 shows 44%.
        findViewById<TextView>(R.id.text).text = "${offset * 100 / bytes.size}%"
        BleManager.instance().send(data)
    }

    override fun observeLiveData() {}

    override fun removeObserverLiveData() {}
}
