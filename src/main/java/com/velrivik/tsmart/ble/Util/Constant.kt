/*
 * The battery's GATT service UUID, the characteristics written for renaming and updating, and the
 * name of the folder holding update files.
 */
package com.velrivik.tsmart.ble.Util

import java.util.UUID

object Constant {
    val UUID_SERVICE: UUID = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb")
    val UUID_RENAME: UUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb")
    val UUID_UPDATE: UUID = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb")
    const val UPDATE_FILE_PARENT = "update"
}
