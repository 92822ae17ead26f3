/*
 * Drives android.bluetooth for the one app-wide instance: startScan and stopScan share
 * mScanCallback, requestConnect keeps one BluetoothGatt per address in mGatts, and GattCallback
 * turns that client's events into broadcasts through the constructor's Context. A connection leads
 * to discoverServices and then service_discovered. A disconnect closes the client and takes it out
 * of the map, but only if that address still maps to it, so a replaced client cannot remove its
 * successor. After that, getService gives null and writes and notification requests give false
 * until requestConnect runs again. Notification is turned on by writing ENABLE_NOTIFICATION_VALUE
 * to the descriptor under Protocol.desUUID.
 */
package ygledward.hardware.bluetooth.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dorvadex.yn300iii_support.Protocol;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the outside BLE library's BleService, which no registry serves: the app's BLE
 * layer on android.bluetooth. It scans, connects, discovers services, turns notifications on and
 * writes, and reports every result as a broadcast: action "hardware.bluetooth.ble." + event, with
 * the extras ADDRESS, DEVICE (device_found), and UUID and VALUE (characteristic events).
 */
public class BleService implements IBle, IBleRequestHandler {
    private static final String ACTION_PREFIX = "hardware.bluetooth.ble.";
    private static final String[] EVENTS = {"device_found", "gatt_connected", "gatt_disconnected",
            "service_discovered", "characteristic_read", "characteristic_changed",
            "characteristic_notification", "characteristic_indication", "characteristic_write"};

    private final Context mContext;
    private final BluetoothAdapter mAdapter;
    /** The GATT client of each device that a connection was requested for. */
    private final Map<String, BluetoothGatt> mGatts = new HashMap<String, BluetoothGatt>();

    public BleService(Context context) {
        mContext = context;
        mAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE))
                .getAdapter();
    }

    /** The filter for every broadcast this layer sends. */
    public static IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        for (String event : EVENTS) {
            filter.addAction(ACTION_PREFIX + event);
        }
        return filter;
    }

    private static Intent event(String event, String address) {
        return new Intent(ACTION_PREFIX + event).putExtra("ADDRESS", address);
    }

    private static Intent event(String event, String address,
            BluetoothGattCharacteristic characteristic) {
        return event(event, address).putExtra("UUID", characteristic.getUuid().toString())
                .putExtra("VALUE", characteristic.getValue());
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            mContext.sendBroadcast(event("device_found", device.getAddress())
                    .putExtra("DEVICE", device));
        }
    };

    @Override
    public void startScan() {
        mAdapter.getBluetoothLeScanner().startScan(mScanCallback);
    }

    @Override
    public void stopScan() {
        mAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
    }

    @Override
    public boolean requestConnect(String address) {
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        // A new request replaces the device's old client, so that it is connected and
        // discovered afresh.
        BluetoothGatt old = mGatts.remove(address);
        if (old != null) {
            old.close();
        }
        BluetoothGatt gatt = mAdapter.getRemoteDevice(address)
                .connectGatt(mContext, false, new GattCallback(address));
        if (gatt == null) {
            return false;
        }
        mGatts.put(address, gatt);
        return true;
    }

    @Override
    public void disconnect(String address) {
        BluetoothGatt gatt = mGatts.get(address);
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    @Override
    public BleGattService getService(String address, UUID uuid) {
        BluetoothGatt gatt = mGatts.get(address);
        BluetoothGattService service = gatt == null ? null : gatt.getService(uuid);
        return service == null ? null : new BleGattService(service);
    }

    @Override
    public boolean requestCharacteristicNotification(String address,
            BleGattCharacteristic characteristic) {
        BluetoothGatt gatt = mGatts.get(address);
        BluetoothGattCharacteristic gattCharacteristic = characteristic.mCharacteristic;
        BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(Protocol.desUUID);
        if (gatt == null || descriptor == null
                || !gatt.setCharacteristicNotification(gattCharacteristic, true)) {
            return false;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }

    @Override
    public boolean requestWriteCharacteristic(String address,
            BleGattCharacteristic characteristic, String remark) {
        return writeCharacteristic(address, characteristic);
    }

    @Override
    public boolean writeCharacteristic(String address, BleGattCharacteristic characteristic) {
        BluetoothGatt gatt = mGatts.get(address);
        return gatt != null && gatt.writeCharacteristic(characteristic.mCharacteristic);
    }

    /** Turns one device's GATT events into broadcasts. */
    private class GattCallback extends BluetoothGattCallback {
        private final String mAddress;

        GattCallback(String address) {
            mAddress = address;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mContext.sendBroadcast(event("gatt_connected", mAddress));
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mGatts.remove(mAddress, gatt);
                gatt.close();
                mContext.sendBroadcast(event("gatt_disconnected", mAddress));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mContext.sendBroadcast(event("service_discovered", mAddress));
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, int status) {
            mContext.sendBroadcast(event("characteristic_read", mAddress, characteristic));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic) {
            mContext.sendBroadcast(event("characteristic_changed", mAddress, characteristic));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, int status) {
            mContext.sendBroadcast(event("characteristic_write", mAddress, characteristic));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                int status) {
            boolean indication = Arrays.equals(descriptor.getValue(),
                    BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            mContext.sendBroadcast(event(indication ? "characteristic_indication"
                    : "characteristic_notification", mAddress, descriptor.getCharacteristic()));
        }
    }
}
