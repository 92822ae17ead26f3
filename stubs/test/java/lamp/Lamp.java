package lamp;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.dorvadex.yn300iii_support.Protocol;

import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stands in for the LED lamp, a device that is not rebuilt here: it drives Robolectric's Bluetooth
 * shadows. It is in range under the given name and offers a service with the send (write) and
 * receive (notify) characteristics of Protocol. It keeps a power state and two brightness values
 * per channel; it answers a handshake with its own channel's state frame and a status query with
 * that channel's state frame, computed from what it holds, and applies order frames to their
 * channel. It can drop the link.
 */
public class Lamp {
    private final String mAddress;
    private final BluetoothGattService mService;
    private final BluetoothGattCharacteristic mReceive;
    private final boolean[] mPower = new boolean[Protocol.CH_LENGTH];
    private final int[] mValue55 = new int[Protocol.CH_LENGTH];
    private final int[] mValue32 = new int[Protocol.CH_LENGTH];
    private int mChannel = 1;
    private BluetoothGatt mGatt;
    private int mConnections;
    private int mHandshakes;
    private int mQueries;

    /** A lamp in range that offers Protocol's service. */
    public Lamp(String address, String name) {
        this(address, name, Protocol.serviceUUID);
    }

    /** A lamp in range whose service has the given UUID. */
    public Lamp(String address, String name, UUID serviceUuid) {
        mAddress = address;
        mService = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        mService.addCharacteristic(new BluetoothGattCharacteristic(Protocol.sendUUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        mReceive = new BluetoothGattCharacteristic(Protocol.receiveUUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        mReceive.addDescriptor(new BluetoothGattDescriptor(Protocol.desUUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        mService.addCharacteristic(mReceive);

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
        // The scan result carries a fixed signal strength of -50 and a null scan record, whereas a
        // real device's reported strength changes with distance and each of its scan results
        // carries advertised data.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, null, -50, 0));
    }

    /** Sets one channel's state and makes it the lamp's own channel, as an order frame does. */
    public void set(int channel, boolean on, int value55, int value32) {
        mPower[channel - 1] = on;
        mValue55[channel - 1] = value55;
        mValue32[channel - 1] = value32;
        mChannel = channel;
    }

    public boolean isOn(int channel) {
        return mPower[channel - 1];
    }

    public int value55(int channel) {
        return mValue55[channel - 1];
    }

    public int value32(int channel) {
        return mValue32[channel - 1];
    }

    public boolean isConnected() {
        return mGatt != null && shadowOf(mGatt).isConnected();
    }

    public int connections() {
        return mConnections;
    }

    public int handshakes() {
        return mHandshakes;
    }

    public int queries() {
        return mQueries;
    }

    /** The lamp ends the link, as when it is switched off or out of range. */
    public void dropLink() {
        shadowOf(mGatt).notifyDisconnection(mAddress);
    }

    /** A client connects: the lamp takes the link a moment later, as a real device does. */
    private void onConnect(BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        shadowGatt.addDiscoverableService(mService);
        shadowGatt.allowCharacteristicNotification(mReceive);
        shadowGatt.setGattCallback(new Link(shadowGatt.getGattCallback()));
        mGatt = gatt;
        // Once posted, the link always comes up unless the app closed the client first, whereas a
        // connection to a real device can fail or time out.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!shadowGatt.isClosed()) {
                mConnections++;
                shadowGatt.notifyConnection(mAddress);
            }
        });
    }

    /** The frame the lamp sends for a channel: its power, then its 5500K and 3200K values. */
    private byte[] state(int channel) {
        return new byte[]{(byte) 0xae, mPower[channel - 1] ? (byte) 0xaa : (byte) 0xee,
                (byte) channel, (byte) mValue55[channel - 1], (byte) mValue32[channel - 1],
                (byte) 0x56};
    }

    /** What the lamp does with a frame written to it; returns its answer, or null. */
    private byte[] receive(byte[] frame) {
        if (frame == null || frame.length != 6 || frame[0] != (byte) 0xae || frame[5] != 0x56) {
            return null;
        }
        int channel = frame[2];
        switch (frame[1]) {
            case (byte) 0x33:
                mHandshakes++;
                return state(mChannel);
            case (byte) 0x55:
                mQueries++;
                return channel >= 1 && channel <= Protocol.CH_LENGTH ? state(channel) : null;
            case (byte) 0xaa:
            case (byte) 0xee:
                if (channel >= 1 && channel <= Protocol.CH_LENGTH) {
                    set(channel, frame[1] == (byte) 0xaa, frame[3], frame[4]);
                }
                return null;
            default:
                return null;
        }
    }

    /** Passes the link's events on to the app's callback, and answers what the app writes. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback mApp;

        Link(BluetoothGattCallback app) {
            mApp = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mApp.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mApp.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                int status) {
            mApp.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, int status) {
            byte[] answer = receive(characteristic.getValue());
            mApp.onCharacteristicWrite(gatt, characteristic, status);
            // The answer reaches the app as a notification even if the app never wrote the receive
            // characteristic's descriptor, whereas a BLE device sends notifications only after the
            // client has enabled them there. It also arrives at once, inside the same call as the
            // write callback.
            if (answer != null) {
                mReceive.setValue(answer);
                mApp.onCharacteristicChanged(gatt, mReceive, answer);
            }
        }
    }
}
