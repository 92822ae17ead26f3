/*
 * Lists the BLE devices a scan finds and hands the tapped one's address on. mBle comes from
 * BleApplication. onResume registers mBleReceiver for the layer's broadcasts and starts a scan,
 * and each found-device broadcast adds its device to DeviceListAdapter, which lists each device
 * once. onPause stops the scan, unregisters the receiver and empties the list, so every return to
 * the screen starts from an empty list. mScanning decides which menu items show, and a tap either
 * starts BluetoothActivity or finishes with the address as the result.
 */
package com.dorvadex.yn300iii_android;

import android.app.Activity;
import android.app.ListActivity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import com.dorvadex.yn300iii.R;
import com.dorvadex.yn300iii_support.Protocol;

import ygledward.hardware.bluetooth.ble.BleService;
import ygledward.hardware.bluetooth.ble.IBle;

/**
 * 扫描页面：列出找到的设备，点击后交出地址
 */
public class DeviceScanActivity extends ListActivity {
    private IBle mBle;
    /**
     * True while a scan started here runs; scanDevice keeps it, and onCreateOptionsMenu reads it
     * to show either Stop with progress or Scan.
     */
    private boolean mScanning;
    private final DeviceListAdapter mDeviceListAdapter = new DeviceListAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 不支持BLE则退出
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            // Android destroys an activity that finishes in onCreate without resuming it, so
            // onResume never uses the unset mBle or registers the receiver.
            finish();
            return;
        }
        mBle = ((BleApplication) getApplication()).getIBle();
        setListAdapter(mDeviceListAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // scanDevice calls invalidateOptionsMenu, which rebuilds the menu, so these items follow
        // mScanning after every start or stop.
        menu.findItem(R.id.menu_stop).setVisible(mScanning);
        menu.findItem(R.id.menu_scan).setVisible(!mScanning);
        // 扫描中显示进度
        menu.findItem(R.id.menu_refresh).setVisible(mScanning)
                .setActionView(R.layout.actionbar_indeterminate_progress);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_scan:
                // Clearing first lets devices that were already found show again, since addDevice
                // skips any device that is still listed.
                mDeviceListAdapter.clear();
                scanDevice(true);
                break;
            case R.id.menu_stop:
                scanDevice(false);
                break;
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(mBleReceiver, BleService.getIntentFilter());
        scanDevice(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        scanDevice(false);
        unregisterReceiver(mBleReceiver);
        mDeviceListAdapter.clear();
    }

    /**
     * Starting always calls startScan, even while a scan runs, but stopping calls stopScan only
     * when mScanning says a scan runs, so onPause after the Stop item does not stop twice. Either
     * way the flag takes enable and the menu is rebuilt.
     */
    private void scanDevice(boolean enable) {
        if (enable) {
            mBle.startScan();
        } else if (mScanning) {
            mBle.stopScan();
        }
        mScanning = enable;
        invalidateOptionsMenu();
    }

    /**
     * 点击设备：第一次运行时打开遥控页面，否则把地址回传给遥控页面
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent();
        intent.putExtra(Protocol.EXTRAS_DEVICE_ADDRESS,
                mDeviceListAdapter.getItem(position).getAddress());
        // Either branch finishes the screen, so going back from the remote does not land on this
        // list again.
        if (HintActivity.isFirst) {
            // BluetoothActivity.onCreate reads the address while isFirst is still set.
            intent.setClass(this, BluetoothActivity.class);
            startActivity(intent);
        } else {
            setResult(Activity.RESULT_OK, intent);
        }
        finish();
    }

    private final BroadcastReceiver mBleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter from getIntentFilter admits every BleService event, but only the
            // found-device one is used here, and its DEVICE extra carries the BluetoothDevice.
            if ("hardware.bluetooth.ble.device_found".equals(intent.getAction())) {
                mDeviceListAdapter.addDevice(
                        intent.getParcelableExtra("DEVICE"));
            }
        }
    };

    /**
     * 设备列表，每个设备只列一次
     */
    private class DeviceListAdapter extends BaseAdapter {
        /**
         * Filled by the receiver on the main thread and emptied by clear; a device's index is both
         * its row and its id.
         */
        private final ArrayList<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();

        void addDevice(BluetoothDevice device) {
            // BluetoothDevice.equals compares addresses, so repeated scan results for one device
            // add only one row and one redraw.
            if (!mDevices.contains(device)) {
                mDevices.add(device);
                notifyDataSetChanged();
            }
        }

        void clear() {
            mDevices.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mDevices.size();
        }

        @Override
        public BluetoothDevice getItem(int position) {
            return mDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled row passed in by the list is reused, so only new rows are inflated.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.listitem_device, parent, false);
            }
            BluetoothDevice device = mDevices.get(position);
            String name = device.getName();
            TextView deviceName = view.findViewById(R.id.device_name);
            // A null or empty name shows the unknown-device text, so the row is never blank; for
            // example, a device with no name shows as "Unknown device" above its address.
            if (name != null && name.length() > 0) {
                deviceName.setText(name);
            } else {
                deviceName.setText(R.string.unknown_device);
            }
            ((TextView) view.findViewById(R.id.device_address)).setText(device.getAddress());
            return view;
        }
    }
}
