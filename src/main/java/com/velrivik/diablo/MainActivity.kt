/*
 * Asks for location permission with code 100 at setup and starts scanning only once it is granted;
 * scanning stops in onDestroy. The devices, batteries and names lists grow in step, one entry per
 * address, and the adapter shows names. A tap connects through the shared BleManager and waits for
 * service discovery before moving on. While the screen is registered between observeLiveData and
 * removeObserverLiveData, a posted Event renames the last tapped battery.
 */
package com.velrivik.diablo

import android.Manifest
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.os.ParcelUuid
import android.widget.ArrayAdapter
import android.widget.ListView
import com.velrivik.base.BaseActivity
import com.velrivik.base.BaseViewModel
import com.velrivik.base.Event.Event
import com.velrivik.lib.ble.BleManager
import com.velrivik.tsmart.ble.Util.Constant
import com.velrivik.tsmart.ble.entity.BatteryEntity
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/** The BLE list: scans, lists each battery once and opens MoreActivity for the tapped one. */
class MainActivity : BaseActivity<BaseViewModel>() {
    private val devices = ArrayList<ScanResult>()
    private val batteries = ArrayList<BatteryEntity>()
    private val names = ArrayList<String?>()
    private lateinit var adapter: ArrayAdapter<String?>
    private var selected = 0

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Results repeat for a device; only the first result per address is kept, so later
            // advertisements do not update its values.
            if (devices.any { it.device.address == result.device.address }) return
            devices.add(result)
            batteries.add(parse(result))
            names.add(batteries.last().name)
            adapter.notifyDataSetChanged()
        }
    }

    override fun getCenterLayoutId(): Int = R.layout.activity_main

    override fun initUi() {
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, names)
        val list = findViewById<ListView>(R.id.list)
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ -> connect(position) }
        permissionsManager?.requestPermissions(100, this, Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /** Service data under UUID_SERVICE: type, status, soc, current (signed 16-bit little-endian), version. */
    private fun parse(result: ScanResult) = BatteryEntity().apply {
        // Devices without a name are shown by their address.
        name = result.device.name ?: result.device.address
        // Without service data under UUID_SERVICE the battery keeps zeros and a null version.
        val data = result.scanRecord?.getServiceData(ParcelUuid(Constant.UUID_SERVICE)) ?: return@apply
        val buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        mBatteryType = buffer.get().toInt()
        mStatus = buffer.get().toInt()
        mSoc = buffer.get().toInt()
        // For example, bytes 0, 2, 80, 0x88, 0xFF give type 0, status 2, mSoc 80 and current
        // 0xFF88, which is -120.
        mCurrent = buffer.short.toInt()
        // Everything after the five fixed bytes is the version text.
        version = String(data, 5, buffer.remaining(), Charsets.US_ASCII)
    }

    private fun connect(position: Int) {
        // Remembered so that a later rename event updates this row.
        selected = position
        // Replaces any earlier listener; the next screen may replace it again.
        BleManager.instance().listener = object : BluetoothGattCallback() {
            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                // GATT callbacks arrive off the main thread, so the next screen is started on the
                // UI thread.
                runOnUiThread {
                    startActivity(Intent(this@MainActivity, MoreActivity::class.java).putExtra("device", batteries[position]))
                }
            }
        }
        BleManager.instance().connect(this, devices[position].device)
    }

    /**
     * Null while Bluetooth is off, hence the safe calls.
     */
    private fun scanner() = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter.bluetoothLeScanner

    override fun onPermissionsSuccess(requestCode: Int) {
        scanner()?.startScan(scanCallback)
    }

    override fun onDestroy() {
        super.onDestroy()
        scanner()?.stopScan(scanCallback)
    }

    override fun onPermissionsFailure(requestCode: Int) {
        playToast("请同意授权")
    }

    @Subscribe
    fun onEvent(event: Event) {
        batteries[selected].name = event.msg
        names[selected] = event.msg
        adapter.notifyDataSetChanged()
    }

    override fun observeLiveData() {
        EventBus.getDefault().register(this)
    }

    override fun removeObserverLiveData() {
        EventBus.getDefault().unregister(this)
    }
}
