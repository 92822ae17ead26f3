/*
 * Checks the scan screen in both of its roles: after the first run's hints, where a pick starts
 * the remote with the address, and as the remote's request for a result, where a pick returns the
 * address. rows and actionBar read what is shown rather than adapter state. rows renders each
 * adapter row through getView. actionBar walks the decor view's visible views outside the list,
 * collecting texts and progress bars in tree order.
 */
package com.dorvadex.yn300iii_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvadex.yn300iii.R;
import com.dorvadex.yn300iii_support.Protocol;

import java.time.Duration;

import lamp.Lamp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceScanActivityTest {
    private static final String ADDRESS_A = "00:11:22:33:44:0A";
    private static final String ADDRESS_B = "00:11:22:33:44:0B";

    @Before
    public void setUp() {
        App.newProcess();
    }

    /** Name and address shown in each row of the list. */
    private static String rows(DeviceScanActivity scan) {
        ListView list = scan.getListView();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null view makes getView inflate a fresh row each time, so the text comes from the
            // code the list itself uses.
            View row = list.getAdapter().getView(i, null, list);
            rows.append(((TextView) row.findViewById(R.id.device_name)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.device_address)).getText())
                    .append(';');
        }
        return rows.toString();
    }

    /** What the action bar shows: the title, the menu items' words and the progress view. */
    private static String actionBar(DeviceScanActivity scan) {
        // Moving the looper 100 ms ahead lets posted menu rebuilds run before the views are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        StringBuilder shown = new StringBuilder();
        collect(scan.getWindow().getDecorView(), scan.getListView(), shown);
        return shown.toString().trim();
    }

    private static void collect(View view, View list, StringBuilder shown) {
        // The list is skipped so device rows stay out of the bar text; an invisible view is left
        // out with all its children, which is how a hidden menu item drops out.
        if (view == list || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ProgressBar) {
            shown.append(" progress");
        } else if (view instanceof TextView) {
            shown.append(' ').append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), list, shown);
            }
        }
    }

    @Test
    public void firstRunPickStartsTheRemoteWithTheAddress() {
        Lamp lamp = new Lamp(ADDRESS_A, Protocol.DEVICE_NAME1 + " A");
        Activity hint = App.launch().get();
        // Six leftward swipes: five page through hints 2 to 6, and the sixth leaves the last hint
        // for the scan screen.
        for (int swipe = 0; swipe < 6; swipe++) {
            HintActivityTest.swipe(hint, 300, 100);
        }
        DeviceScanActivity scan = App.<DeviceScanActivity>next(hint).get();
        App.pick(scan, ADDRESS_A);
        assertTrue(scan.isFinishing());
        Intent started = shadowOf(scan).getNextStartedActivity();
        // The extra is read under the literal name DEVICE_ADDRESS, so this checks the name that
        // Protocol.EXTRAS_DEVICE_ADDRESS carries.
        assertEquals(ADDRESS_A, started.getStringExtra("DEVICE_ADDRESS"));
        Activity remote = App.start(started).get();
        assertEquals("connected", App.text(remote, R.id.BlueToothTitle));
        assertTrue(lamp.isConnected());
    }

    @Test
    public void remoteAsksAndGetsThePickedAddressFromAListOfEachDeviceOnce() {
        new Lamp(ADDRESS_A, Protocol.DEVICE_NAME1 + " A");
        // A null name must show as "Unknown device" in the row.
        new Lamp(ADDRESS_B, null);
        ActivityController<BluetoothActivity> remote = App.laterRun();
        // The lamp is heard a second time while the scan screen looks.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(
                new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS_A),
                        null, -70, 1));
        DeviceScanActivity scan = App.openScan(remote, R.id.BlueToothTitle).get();
        String rows = rows(scan);
        // Two devices heard, one of them twice, must give exactly two rows.
        assertEquals(2, rows.split(";").length);
        assertTrue(rows, rows.contains(Protocol.DEVICE_NAME1 + " A " + ADDRESS_A + ";"));
        assertTrue(rows, rows.contains("Unknown device " + ADDRESS_B + ";"));

        // While scanning, the bar shows the title, the progress view and Stop; after Stop it shows
        // only Scan.
        assertEquals("LED Remote progress Stop", actionBar(scan));
        shadowOf(scan).clickMenuItem(R.id.menu_stop);
        assertEquals("LED Remote Scan", actionBar(scan));

        // Picking after the scan stopped still works, and on a later run the address comes back as
        // RESULT_OK rather than a new start.
        App.pick(scan, ADDRESS_B);
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals(ADDRESS_B, shadowOf(scan).getResultIntent().getStringExtra("DEVICE_ADDRESS"));
    }

    @Test
    public void pickingAnotherLampMovesTheRemoteToIt() {
        Lamp first = new Lamp(ADDRESS_A, Protocol.DEVICE_NAME1 + " A");
        // The second lamp's name does not start with DEVICE_NAME1, so the remote first connects to
        // the first lamp and reaches the second only through the pick.
        Lamp second = new Lamp(ADDRESS_B, "Second lamp");
        second.set(4, true, 70, 30);
        ActivityController<BluetoothActivity> remote = App.laterRun();
        ActivityController<DeviceScanActivity> scan = App.openScan(remote, R.id.ConBluetooth);
        App.pick(scan.get(), ADDRESS_B);
        App.returnResult(scan, remote);
        // Moving to B must drop A and show B's channel state, 70 for channel 4, in place of A's.
        assertFalse(first.isConnected());
        assertTrue(second.isConnected());
        assertEquals("connected", App.text(remote.get(), R.id.BlueToothTitle));
        assertEquals("70%", App.text(remote.get(), R.id.Percent5500));
    }

    @Test
    public void phoneWithoutBluetoothLeIsToldAndTheScreenCloses() {
        App.setBluetoothLe(false);
        // Android destroys an activity that finishes in onCreate without resuming it.
        DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class).create().get();
        assertTrue(scan.isFinishing());
        assertEquals("Bluetooth LE is not supported on this device",
                ShadowToast.getTextOfLatestToast());
    }
}
