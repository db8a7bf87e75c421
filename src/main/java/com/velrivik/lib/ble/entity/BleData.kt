/*
 * One GATT write: the bytes, plus the service and characteristic UUIDs that BleManager.send
 * addresses.
 */
package com.velrivik.lib.ble.entity

import java.util.UUID

class BleData {
    var data: ByteArray? = null
    var uuidServices: UUID? = null
    var uuidCharacteristic: UUID? = null
    var isNeedReadCharacteristic = false
    var isRead = false
}
