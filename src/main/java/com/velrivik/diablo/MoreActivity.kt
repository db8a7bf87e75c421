/*
 * Shows a battery device's name, the app version and the device firmware version, and puts three
 * actions behind PIN dialogs: renaming the device over BLE, opening an info screen, and starting a
 * firmware update from a local file. Tapping the name row or the more row, or long-pressing the
 * bottom view once storage permission is granted, calls login with type 0, 1 or 2. A correct PIN
 * then leads to rename, goInfoPage or update. Every dialog goes through the single dialog field,
 * so opening a new one dismisses the previous one. initUi must run first because it sets device,
 * which every later step reads.
 */
package com.velrivik.diablo

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.velrivik.base.BaseActivity
import com.velrivik.base.BaseViewModel
import com.velrivik.base.Event.Event
import com.velrivik.base.utils.ActivityManager
import com.velrivik.base.views.CommonCenterDialog
import com.velrivik.base.views.InputEditext
import com.velrivik.diablo.util.BluetoothUtils
import com.velrivik.lib.ble.BleManager
import com.velrivik.lib.ble.entity.BleData
import com.velrivik.tsmart.ble.Util.Constant
import com.velrivik.tsmart.ble.entity.BatteryEntity
import java.io.File
import java.util.Collections
import java.util.Comparator
import org.greenrobot.eventbus.EventBus

/**
 * Description: 更多界面
 */

class MoreActivity : BaseActivity<BaseViewModel>(), View.OnLongClickListener {

    /**
     * Request code checked in onActivityResult, where an empty result only produces a toast.
     */
    val GET_UPDATE_FILE_REQUEST: Int = 2001

    /**
     * Holds whichever CommonCenterDialog is currently open; login, rename, update and the restart
     * prompt all replace it, so only one is shown at a time.
     */
    internal var dialog: CommonCenterDialog? = null
    /**
     * Set by update to the chosen file name and passed to UpdatingActivity by goUpdating; reading
     * it before update has run throws because it is lateinit.
     */
    lateinit var fileName: String
    /**
     * Request code for the Bluetooth enable prompt; a RESULT_OK reply sends the user back to
     * MainActivity.
     */
    val RESTART_CODE = 1001

    override fun initUi() {
        // The non-null assertion means opening this screen without a "device" extra crashes here.
        device = intent.getParcelableExtra<BatteryEntity>("device")!!
        mTitleBar.tv_title?.let {
            it.text = getString(R.string.more)
            it.setTextColor(ContextCompat.getColor(this, R.color.white))
        }
        mTitleBar.setLeftDrawable(R.drawable.nav_icon_return)
        mTitleBar.tv_left?.setOnClickListener(this)
        findViewById<TextView>(R.id.text_name).text = device.name
        findViewById<TextView>(R.id.text_version).text = "V${versionName()}"
        // For mBatteryType 0 the firmware row shows "V" plus the version, or blank when the
        // version is null or empty; for any other type the row and its divider are hidden.
        if (device.mBatteryType == 0 && device.version != null && !TextUtils.isEmpty(device.version)) {
            findViewById<TextView>(R.id.text_device_version).text = "V${device.version}"
        } else {
            if (device.mBatteryType == 0) {
                findViewById<TextView>(R.id.text_device_version).text = ""
            } else {
                findViewById<RelativeLayout>(R.id.device_version_layout).visibility = View.GONE
                findViewById<View>(R.id.view_version).visibility = View.GONE
            }

        }


        findViewById<RelativeLayout>(R.id.name_layout).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.version_layout).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.more_layout).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.device_version_layout).setOnClickListener(this)
        // Only mBatteryType 0 devices get the long-press path that leads to the firmware update.
        if (device.mBatteryType == 0) {
            findViewById<View>(R.id.bottom_view).setOnLongClickListener(this)
        }
    }

    /**
     * Compares the clicked view against each row; version_layout matches but does nothing, and
     * device_version_layout has no branch, so its clicks fall through.
     */
    override fun onClick(v: View) {
        when {
            v == mTitleBar.tv_left -> {
                onBackPressed()
            }
            v == findViewById<RelativeLayout>(R.id.name_layout) -> {
                login(0)
            }
            v == findViewById<RelativeLayout>(R.id.more_layout) -> {
                login(1)
            }
            v == findViewById<RelativeLayout>(R.id.version_layout) -> {
            }
        }
    }


    override fun onLongClick(v: View?): Boolean {
        // Uses request code 101, whose result arrives in onPermissionsSuccess or
        // onPermissionsFailure; returning false leaves the long press unconsumed.
        permissionsManager?.requestPermissions(101, this, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return false
    }

    private fun update() {
        if (dialog != null) dialog?.dismiss()
        // Update files are looked for in the subfolder Constant.UPDATE_FILE_PARENT of the app's
        // external files directory, the same folder onPermissionsSuccess creates.
        val dir: File = File(getExternalFilesDir(null), Constant.UPDATE_FILE_PARENT)
        var fileList = dir.listFiles()
        if (fileList == null || fileList.size == 0) {
            playToast("无升级文件")
            return
        }
        val arrayList = ArrayList<String>()
        // Only names with the fixed prefix and a .bin suffix are kept; any other file in the
        // folder is ignored.
        for (file in fileList) {
            if (file.name.startsWith("升级包")) {
                if (file.name.endsWith(".bin")) arrayList.add(file.name)
            }
        }
        if (arrayList.size == 0) {
            playToast("无升级文件")
            return
        }
        // Sorts names in descending string order so index 0 is the greatest; for names differing
        // only in "_2.bin" and "_10.bin", the "_2" one wins because '2' sorts after '1'.
        Collections.sort(arrayList, object : Comparator<String> {
            override fun compare(o1: String?, o2: String?): Int {
                return o2?.compareTo(o1.toString())!!
            }

        })
        fileName = arrayList[0]

        // Confirming runs goUpdating, which makes the final battery-state checks before anything
        // starts.
        dialog = CommonCenterDialog.Builder(this)
                .setTitle(getString(R.string.battery_update))
                .setConfirm(getString(R.string.battery_update_confirm))
                .setCancel(getString(R.string.battery_update_cancel))
                .setContent(getString(R.string.battery_update_tips))
                .setNotInput()
                .setOnConfirmClickListener(object : CommonCenterDialog.OnConfirmClickListener {
                    override fun onConfirm(input: String?) {
                        goUpdating()
                    }
                })
                .build()
        dialog?.show()
    }

    /**
     * type picks the action: 0 rename, 1 info page, 2 update, each checked against its own PIN; a
     * wrong entry only toasts and leaves the dialog open for another try.
     */
    private fun login(type: Int) {
        if (dialog != null) dialog!!.dismiss()
        dialog = CommonCenterDialog.Builder(this)
                .setTitle(getString(R.string.login_title))
                .setConfirm(getString(R.string.confirm))
                .setCancel(getString(R.string.cancel))
                .setContent("", "")
                .setInputDigit()
                .setOnConfirmClickListener(object : CommonCenterDialog.OnConfirmClickListener {
                    override fun onConfirm(input: String?) {
                        // An empty entry toasts before any PIN check; a null input fails every PIN
                        // comparison and gets the wrong-PIN toast.
                        if (input.equals("")) {
                            playToast(R.string.pw_empty_tip)
                        } else {
                            if (type == 0) {
                                if (input.equals("5678")) {
                                    rename()
                                } else {
                                    showPwErrorToast()
                                }
                            }
                            if (type == 1) {
                                if (input.equals("1234")) {
                                    goInfoPage()
                                } else {
                                    showPwErrorToast()
                                }
                            }
                            if (type == 2) {
                                if (input.equals("6666")) {
                                    update()
                                } else {
                                    showPwErrorToast()
                                }
                            }
                        }
                    }
                })
                .build()
        dialog?.show()
    }

    /**
     * Starts UpdatingActivity with fileName when mStatus is 4, or when mSoc is above 30 and the
     * absolute current is at most 100. For example, mSoc 50 with current -150 gives the
     * stop-charging toast, and mSoc 25 gives the SOC toast.
     */
    private fun goUpdating() {
        dialog?.dismiss()
        when {
            device.mStatus == 4 -> {
                val intent = Intent(this, UpdatingActivity::class.java)
                intent.putExtra("softname", fileName)
                startActivity(intent)
            }
            device.mSoc > 30 -> {
                if (Math.abs(device.mCurrent) <= 100) {
                    val intent = Intent(this, UpdatingActivity::class.java)
                    intent.putExtra("softname", fileName)
                    startActivity(intent)
                } else {
                    playToast(R.string.battery_update_stop_charge)
                }
            }
            else -> {
                playToast(R.string.battery_update_soc_confirm)
            }
        }
    }

    /**
     * Prefills the current name; a name must be non-empty and at most 18 characters.
     */
    private fun rename() {
        if (dialog != null) dialog!!.dismiss()
        dialog = CommonCenterDialog.Builder(this)
                .setTitle(getString(R.string.edit_name))
                .setConfirm(getString(R.string.confirm))
                .setCancel(getString(R.string.cancel))
                .setContent(findViewById<TextView>(R.id.text_name).text.toString().trim(), getString(R.string.name_error_tip))
                .setOnConfirmClickListener(object : CommonCenterDialog.OnConfirmClickListener {
                    override fun onConfirm(input: String) {
                        if (TextUtils.isEmpty(input)) {
                            playToast(R.string.name_empty_tip)
                        } else if (input.length > 18) {
                            showNameErrorToast()
                        } else {
                            // The label, device.name and the EventBus Event change only when
                            // WriteValue reports the characteristic was found; otherwise the
                            // dialog stays open with no message.
                            if (WriteValue(input)) {
                                BluetoothUtils.startFetch(BleManager.instance().gatt.device)
                                findViewById<TextView>(R.id.text_name).text = input
                                device.name = input
                                EventBus.getDefault().post(Event(input))
                                dialog?.dismiss()
                            }
                        }
                    }
                })
                .setSpecialCharacters("_-")
                .setOnErrorInputListener(object : InputEditext.ErrorInputListener {
                    // Maps the input field's error codes to toasts: 1 for an illegal character, 2
                    // for the name-length message.
                    override fun onErrorInput(type: Int) {
                        when (type) {
                            1 -> {
                                playToast(getString(R.string.input_character_illegal))
                            }
                            2 -> {
                                showNameErrorToast()
                            }
                        }
                    }
                })
                .build()
        dialog?.show()
    }

    private fun goInfoPage() {
        // Passes the same device entity to InfoActivity, then closes the PIN dialog behind it.
        val intent = Intent(this, InfoActivity::class.java)
        intent.putExtra("device", device)
        startActivity(intent)
        dialog?.dismiss()
    }

    private fun showPwErrorToast() {
        playToast(R.string.pw_error_tip)
    }

    private fun showNameErrorToast() {
        playToast(R.string.name_content)
    }

    // Name bytes followed by one byte holding the character count
    fun WriteValue(strValue: String): Boolean {
        // For "ABC" the buffer is 41 42 43 03: the encoded name followed by its length in the last
        // slot.
        var buffer = ByteArray(strValue.length + 1)
        var data = strValue.toByteArray()
        System.arraycopy(data, 0, buffer, 0, strValue.length)
        buffer[strValue.length] = strValue.length.toByte()
        // The result is sendData's, so false means no rename characteristic was available.
        return sendData(buffer)
    }

    /**
     * Returns null if the lookup of the app's own package fails, and the version label then reads
     * "Vnull".
     */
    private fun versionName(): String? {
        var versionName: String? = null
        try {
            val packageInfo = packageManager.getPackageInfo(this.packageName, PackageManager.GET_CONFIGURATIONS)
            versionName = packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return versionName
    }

    /**
     * Set in initUi from the intent and updated in place when a rename succeeds.
     */
    lateinit var device: BatteryEntity

    override fun getCenterLayoutId(): Int = R.layout.activity_more

    override fun observeLiveData() {

    }

    /**
     * Opens the update PIN dialog and creates the update folder if it is missing, so files can be
     * placed there.
     */
    override fun onPermissionsSuccess(requestCode: Int) {
        if (requestCode == 101) {
            login(2)
            val dir: File = File(getExternalFilesDir(null), Constant.UPDATE_FILE_PARENT)
            if (!dir.exists()) dir.mkdirs()
        }
    }

    override fun onPermissionsFailure(requestCode: Int) {
        if (requestCode == 101) {
            // Only request 101 is handled, with a toast asking the user to grant the permission.
            playToast("请同意授权")
        }
    }

    /**
     * Looks up the rename characteristic on the current BleManager connection and returns false
     * without sending if it is missing. Otherwise it fills a write-only BleData and calls send, so
     * true only means the frame was handed to BleManager.
     */
    private fun sendData(datas: ByteArray): Boolean {
        val data = BleData()
        var characteristic = BleManager.instance().getGattCharacteristic(Constant.UUID_SERVICE, Constant.UUID_RENAME)
        if (characteristic != null) {
            characteristic.value = datas
            data.data = datas
            data.uuidServices = Constant.UUID_SERVICE
            data.uuidCharacteristic = Constant.UUID_RENAME
            data.isNeedReadCharacteristic = false
            data.isRead = false
            BleManager.instance().send(data)
            return true
        }
        return false
    }

    override fun removeObserverLiveData() {
    }

    /**
     * Writes the new name, updates the label and device, and after 100 ms disconnects, closes the
     * GATT and hands over to restartBle.
     */
    fun showReStartBleView(newName: String) {

        if (dialog != null) dialog!!.dismiss()
        dialog = CommonCenterDialog.Builder(this)
                .setTitle(getString(R.string.location_dialog_title))
                .setConfirm(getString(R.string.confirm))
                .setCancel(getString(R.string.cancel))
                .setContent(getString(R.string.reopen_ble_after_rename))
                .setNotInput()
                .setOnConfirmClickListener(object : CommonCenterDialog.OnConfirmClickListener {
                    override fun onConfirm(input: String) {
                        if (WriteValue(newName)) {
                            if (dialog != null) dialog?.dismiss()
                            findViewById<TextView>(R.id.text_name).text = newName
                            device.name = newName
                            BluetoothUtils.startFetch(BleManager.instance().gatt.device)
                            mHandler.postDelayed({
                                BleManager.instance().disconnect();
                                BleManager.instance().gatt?.close();
                                restartBle(newName)
                            }, 100)
                        }
                    }
                })
                .build()
        dialog?.show()
    }

    fun restartBle(input: String) {
        // Turns the adapter off; if it reports disabled 500 ms later, it asks the user to
        // re-enable it under RESTART_CODE, and if it is still on then, no prompt appears.
        val adapter = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter
        adapter.disable()
        mHandler.postDelayed({
            if (!adapter.isEnabled) {
                var intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                startActivityForResult(intent, RESTART_CODE)
            }
        }, 500)

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == GET_UPDATE_FILE_REQUEST) {
            if (data == null || data.data == null) {
                playToast("No File!")
                return
            }
        } else if (requestCode == RESTART_CODE && resultCode == Activity.RESULT_OK) {
            // Only an accepted enable request navigates; a refusal leaves this screen as it is.
            toBleListView()
        }
    }

    private fun toBleListView() {
        // Closes every activity tracked by ActivityManager, this one included, before starting
        // MainActivity as the new entry point.
        ActivityManager.getManager().closeAllActivity()
        startActivity(Intent(this, MainActivity::class.java))
    }
}
