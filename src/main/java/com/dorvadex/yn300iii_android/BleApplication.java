/*
 * Builds one BleService when the process starts and hands that same instance to every screen
 * through getIBle, so all screens share one BLE layer.
 */
package com.dorvadex.yn300iii_android;

import android.app.Application;

import ygledward.hardware.bluetooth.ble.BleService;
import ygledward.hardware.bluetooth.ble.IBle;

/**
 * 程序入口：创建蓝牙层，供各页面使用
 */
public class BleApplication extends Application {
    private IBle mBle;

    @Override
    public void onCreate() {
        super.onCreate();
        mBle = new BleService(this);
    }

    /**
     * The BLE layer, ready for use as soon as the application is created.
     */
    public IBle getIBle() {
        return mBle;
    }
}
