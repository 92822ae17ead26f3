package ygledward.hardware.bluetooth.ble;

import java.util.UUID;

/**
 * Stands in for the outside BLE library's IBle, which no registry serves: the calls the app makes
 * on its BLE layer. BleService does the work on android.bluetooth and reports each result as a
 * broadcast (see BleService.getIntentFilter()).
 */
public interface IBle {
    void startScan();

    void stopScan();

    /** Starts connecting to the device; false when the connection cannot start. */
    boolean requestConnect(String address);

    void disconnect(String address);

    /** The discovered service of the connected device, or null when it has none with this UUID. */
    BleGattService getService(String address, UUID uuid);

    boolean requestCharacteristicNotification(String address, BleGattCharacteristic characteristic);

    boolean requestWriteCharacteristic(String address, BleGattCharacteristic characteristic,
            String remark);
}
