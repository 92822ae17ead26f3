package ygledward.hardware.bluetooth.ble;

/**
 * Stands in for the outside BLE library's IBleRequestHandler, which no registry serves: the
 * direct write the app makes. BleService is both this and IBle.
 */
public interface IBleRequestHandler {
    boolean writeCharacteristic(String address, BleGattCharacteristic characteristic);
}
