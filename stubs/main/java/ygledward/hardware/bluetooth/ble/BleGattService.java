/*
 * Wraps a discovered platform service and each characteristic found by UUID.
 */
package ygledward.hardware.bluetooth.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

/**
 * Stands in for the outside BLE library's BleGattService, which no registry serves: a discovered
 * GATT service.
 */
public class BleGattService {
    private final BluetoothGattService mService;

    BleGattService(BluetoothGattService service) {
        mService = service;
    }

    /** The service's characteristic with this UUID, or null when it has none. */
    public BleGattCharacteristic getCharacteristic(UUID uuid) {
        BluetoothGattCharacteristic characteristic = mService.getCharacteristic(uuid);
        return characteristic == null ? null : new BleGattCharacteristic(characteristic);
    }
}
