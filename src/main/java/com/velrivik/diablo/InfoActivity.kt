/*
 * Shows the battery from the required "device" extra as one info_format text, filled with name,
 * version, type, status, mSoc and mCurrent in that order; the screen observes nothing.
 */
package com.velrivik.diablo

import android.widget.TextView
import com.velrivik.base.BaseActivity
import com.velrivik.base.BaseViewModel
import com.velrivik.tsmart.ble.entity.BatteryEntity

class InfoActivity : BaseActivity<BaseViewModel>() {

    override fun getCenterLayoutId(): Int = R.layout.activity_text

    override fun initUi() {
        val device = intent.getParcelableExtra<BatteryEntity>("device")!!
        findViewById<TextView>(R.id.text).text = getString(R.string.info_format, device.name, device.version,
            device.mBatteryType, device.mStatus, device.mSoc, device.mCurrent)
    }

    override fun observeLiveData() {}

    override fun removeObserverLiveData() {}
}
