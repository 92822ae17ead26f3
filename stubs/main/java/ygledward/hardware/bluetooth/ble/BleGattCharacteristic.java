/*
 * Wraps one platform characteristic; BleService writes through mCharacteristic.
 */
package ygledward.hardware.bluetooth.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

/**
 * Stands in for the outside BLE library's BleGattCharacteristic, which no registry serves: a
 * characteristic of a discovered service.
 */
public class BleGattCharacteristic {
    final BluetoothGattCharacteristic mCharacteristic;

    BleGattCharacteristic(BluetoothGattCharacteristic characteristic) {
        mCharacteristic = characteristic;
    }

    public UUID getUuid() {
        return mCharacteristic.getUuid();
    }

    /** The value that the next write sends. */
    public boolean setValue(byte[] value) {
        return mCharacteristic.setValue(value);
    }
}
