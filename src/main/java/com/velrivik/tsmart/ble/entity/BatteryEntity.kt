/*
 * A battery's scanned values, Parcelable so they can travel as the "device" intent extra. Name,
 * version and then the four ints as one array are written and read in the same order, so
 * writeToParcel and createFromParcel must change together.
 */
package com.velrivik.tsmart.ble.entity

import android.os.Parcel
import android.os.Parcelable

class BatteryEntity : Parcelable {
    var name: String? = null
    var version: String? = null
    var mBatteryType = 0
    var mStatus = 0
    var mSoc = 0
    var mCurrent = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(version)
        dest.writeIntArray(intArrayOf(mBatteryType, mStatus, mSoc, mCurrent))
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<BatteryEntity> {
        override fun createFromParcel(source: Parcel) = BatteryEntity().apply {
            name = source.readString()
            version = source.readString()
            // Index order matches the array written above.
            val values = source.createIntArray()!!
            mBatteryType = values[0]
            mStatus = values[1]
            mSoc = values[2]
            mCurrent = values[3]
        }

        override fun newArray(size: Int) = arrayOfNulls<BatteryEntity>(size)
    }
}
