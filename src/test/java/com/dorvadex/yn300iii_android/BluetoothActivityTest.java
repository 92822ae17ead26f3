/*
 * Checks the remote screen, BluetoothActivity, against a Lamp in range. setUp resets the process
 * and puts one lamp at ADDRESS, named from Protocol.DEVICE_NAME1. Most tests reach the remote
 * through App.laterRun, which connects to that lamp. The lamp's counters (handshakes, queries,
 * connections) show what the remote sent, and App's readers show what it displays. A lamp.set call
 * is read back as channel, power and two levels, as the assertions show: set(6, true, 40, 60) must
 * display channel 6 selected, power on, 40% and 60%.
 */
package com.dorvadex.yn300iii_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.dorvadex.yn300iii.R;
import com.dorvadex.yn300iii_support.Protocol;

import java.util.UUID;

import lamp.Lamp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BluetoothActivityTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private Lamp lamp;

    @Before
    public void setUp() {
        App.newProcess();
        // A name that starts with DEVICE_NAME1 is the one the remote picks without a scan screen
        // on a later run.
        lamp = new Lamp(ADDRESS, Protocol.DEVICE_NAME1 + " 1");
    }

    @Test
    public void connectingShowsTheLampsChannelPowerAndBrightness() {
        lamp.set(6, true, 40, 60);
        BluetoothActivity remote = App.laterRun().get();
        assertEquals("connected", App.text(remote, R.id.BlueToothTitle));
        // Exactly three handshakes are expected on one connection, with at least one status query
        // after them.
        assertEquals(3, lamp.handshakes());
        assertEquals(R.drawable.ch6_selected, App.background(remote, R.id.ControlCh6));
        // Channel 6 is expected on the pager's second page, index 1, so selecting it also turns
        // the pager there.
        assertEquals(1, ((ViewPager) remote.findViewById(R.id.ButtonPager)).getCurrentItem());
        assertTrue(App.powerShownOn(remote));
        assertEquals("40%", App.text(remote, R.id.Percent5500));
        assertEquals("60%", App.text(remote, R.id.Percent3200));
        assertTrue("a status query follows the handshake", lamp.queries() > 0);
    }

    @Test
    public void aLampWithoutTheServiceIsDropped() {
        // This lamp offers a service UUID other than the app's, so the remote must connect once,
        // find nothing to use and let the link go.
        Lamp stranger = new Lamp("00:11:22:33:44:66", "Stranger",
                UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"));
        ActivityController<BluetoothActivity> remote = App.laterRun();
        ActivityController<DeviceScanActivity> scan = App.openScan(remote, R.id.ConBluetooth);
        App.pick(scan.get(), "00:11:22:33:44:66");
        App.returnResult(scan, remote);
        assertEquals(1, stranger.connections());
        assertFalse(stranger.isConnected());
        assertEquals("disconnected", App.text(remote.get(), R.id.BlueToothTitle));
    }

    @Test
    public void aDroppedLinkShowsDisconnectedAndScansAgain() {
        BluetoothActivity remote = App.laterRun().get();
        lamp.dropLink();
        // runOneTask delivers only the disconnect broadcast, so the disconnected title and isScan
        // can be seen before the new scan finds the lamp again.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("disconnected", App.text(remote, R.id.BlueToothTitle));
        assertTrue(BluetoothActivity.isScan);
        // Running everything else lets that scan reconnect, which makes the lamp's connection
        // count 2.
        App.idle();
        assertEquals("found again by the scan", 2, lamp.connections());
        assertEquals("connected", App.text(remote, R.id.BlueToothTitle));
    }

    @Test
    public void aChannelTapSelectsItAndSyncsFromTheLamp() {
        lamp.set(2, false, 10, 20);
        lamp.set(6, true, 40, 60);
        BluetoothActivity remote = App.laterRun().get();
        // The queries made during connecting are counted first, so that only the two queries
        // caused by the tap are checked.
        int queries = lamp.queries();
        remote.findViewById(R.id.ControlCh2).performClick();
        App.idle();
        assertEquals(queries + 2, lamp.queries());
        assertEquals(R.drawable.ch2_selected, App.background(remote, R.id.ControlCh2));
        assertEquals(R.drawable.ch6_normal, App.background(remote, R.id.ControlCh6));
        // Channel 2 was set off, so after the sync the power image must show off, with 10% and
        // 20%.
        assertFalse(App.powerShownOn(remote));
        assertEquals("10%", App.text(remote, R.id.Percent5500));
        assertEquals("20%", App.text(remote, R.id.Percent3200));
    }

    @Test
    public void thePowerImageTogglesTheSelectedChannel() {
        lamp.set(6, false, 40, 60);
        BluetoothActivity remote = App.laterRun().get();
        remote.findViewById(R.id.ControlPower).performClick();
        // The lamp is checked right after performClick, with no App.idle between.
        assertTrue(lamp.isOn(6));
        assertTrue(App.powerShownOn(remote));
        assertEquals("the selected channel's page stays", 1,
                ((ViewPager) remote.findViewById(R.id.ButtonPager)).getCurrentItem());
        remote.findViewById(R.id.ControlPower).performClick();
        assertFalse(lamp.isOn(6));
        assertFalse(App.powerShownOn(remote));
        // Power off leaves the level as it was, 40 for channel 6, rather than zeroing it.
        assertEquals(40, lamp.value55(6));
    }

    @Test
    public void aTouchInTheBandStepsBrightnessWithinZeroToHundred() throws Exception {
        // The levels start at 99 and 1, so one step up or down hits the limits 100 and 0.
        lamp.set(1, false, 99, 1);
        BluetoothActivity remote = App.laterRun().get();
        DisplayMetrics screen = App.metrics(remote);
        // Touches go at a quarter and three quarters of the width and at 3/10 and 7/10 of the
        // height; the left column moves Percent5500 and the right column Percent3200.
        int left = screen.widthPixels / 4;
        int right = screen.widthPixels * 3 / 4;
        int upper = screen.heightPixels * 3 / 10;
        int lower = screen.heightPixels * 7 / 10;

        App.touch(remote, MotionEvent.ACTION_DOWN, left, upper);
        // A press steps once at once, 99 to 100, and it also switches the channel on.
        assertEquals("100%", App.text(remote, R.id.Percent5500));
        assertTrue("a touch turns the channel on", lamp.isOn(1));
        assertEquals(R.drawable.up_selected, App.background(remote, R.id.LeftUp));
        // A further 30-pixel move upward must not push the level past 100.
        App.touch(remote, MotionEvent.ACTION_MOVE, left, upper - 30);
        App.touch(remote, MotionEvent.ACTION_UP, left, upper - 30);
        assertEquals("stops at 100", 100, lamp.value55(1));
        assertEquals(R.drawable.up, App.background(remote, R.id.LeftUp));

        App.touch(remote, MotionEvent.ACTION_DOWN, right, lower);
        // The press steps 1 down to 0, and moving 30 more pixels down must not go below 0.
        assertEquals(0, lamp.value32(1));
        App.touch(remote, MotionEvent.ACTION_MOVE, right, lower + 30);
        App.touch(remote, MotionEvent.ACTION_UP, right, lower + 30);
        assertEquals("stops at 0", "0%", App.text(remote, R.id.Percent3200));

        // Held still in the left lower part, it keeps stepping down.
        App.touch(remote, MotionEvent.ACTION_DOWN, left, lower);
        Thread.sleep(1600);
        App.touch(remote, MotionEvent.ACTION_MOVE, left, lower + 5);
        App.touch(remote, MotionEvent.ACTION_MOVE, left, lower);
        App.touch(remote, MotionEvent.ACTION_UP, left, lower);
        // From 100, three steps in all: one on the press and two more while held for 1.6 s with
        // small moves, giving 97; the right level stays 0.
        assertEquals(97, lamp.value55(1));
        assertEquals(0, lamp.value32(1));

        // 19/20 of the height lies below the lower touch row, where a press must leave the 97.
        App.touch(remote, MotionEvent.ACTION_DOWN, left, screen.heightPixels * 19 / 20);
        App.touch(remote, MotionEvent.ACTION_UP, left, screen.heightPixels * 19 / 20);
        assertEquals("outside the band nothing changes", 97, lamp.value55(1));
    }

    @Test
    public void backTwiceClosesTheRemoteAndDisconnects() {
        ActivityController<BluetoothActivity> remote = App.laterRun();
        remote.get().onBackPressed();
        // The first back only shows this toast and keeps the screen; the second one finishes it.
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(remote.get().isFinishing());
        remote.get().onBackPressed();
        assertTrue(remote.get().isFinishing());
        // After destroy the lamp must be disconnected and no scan callback left on the adapter's
        // LE scanner.
        remote.pause().stop().destroy();
        assertFalse(lamp.isConnected());
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .getScanCallbacks().iterator().hasNext());
    }
}
