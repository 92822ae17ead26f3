/*
 * Checks the hint screen that the launcher opens. On a first run it pages through six hint images
 * on leftward swipes and then opens the scan screen. On a later launch it hands straight over to
 * the remote, which connects to the first lamp whose name matches. swipe is shared with
 * DeviceScanActivityTest: it presses and lifts at y 200 with no moves between.
 */
package com.dorvadex.yn300iii_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.widget.ViewSwitcher;

import com.dorvadex.yn300iii.R;
import com.dorvadex.yn300iii_support.Protocol;

import lamp.Lamp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HintActivityTest {
    private static final int[] HINTS = {R.drawable.hint1, R.drawable.hint2, R.drawable.hint3,
            R.drawable.hint4, R.drawable.hint5, R.drawable.hint6};

    @Before
    public void setUp() {
        App.newProcess();
    }

    static void swipe(Activity hint, int fromX, int toX) {
        App.touch(hint, MotionEvent.ACTION_DOWN, fromX, 200);
        App.touch(hint, MotionEvent.ACTION_UP, toX, 200);
    }

    private static int shownHint(Activity hint) {
        ViewSwitcher switcher = hint.findViewById(R.id.ViewSwitch);
        // The background resource of the switcher's current child tells which hint is shown.
        return shadowOf(switcher.getCurrentView().getBackground()).getCreatedFromResId();
    }

    @Test
    public void firstRunShowsEachHintOnALeftSwipeThenTheScanScreen() {
        Activity hint = App.launch().get();
        assertEquals(R.drawable.hint1, shownHint(hint));
        // A 19-pixel leftward move and a rightward move both leave hint 1, while 20 pixels (300 to
        // 280) pages, so the threshold lies between them.
        swipe(hint, 300, 281);
        swipe(hint, 100, 300);
        assertEquals("a short or rightward move does nothing", R.drawable.hint1, shownHint(hint));
        for (int n = 1; n < HINTS.length; n++) {
            swipe(hint, 300, 280);
            assertEquals(HINTS[n], shownHint(hint));
        }
        // On the last hint nothing has been started yet; only the next swipe finishes the screen
        // and starts the scan screen.
        assertNull(shadowOf(hint).peekNextStartedActivity());
        swipe(hint, 300, 100);
        assertTrue(hint.isFinishing());
        assertEquals(DeviceScanActivity.class.getName(),
                shadowOf(hint).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void laterRunOpensTheRemoteWhichConnectsToTheFirstLampByName() {
        Lamp other = new Lamp("00:11:22:33:44:01", "Headset");
        Lamp lamp = new Lamp("00:11:22:33:44:02", Protocol.DEVICE_NAME1 + " 2");
        App.launch();
        // Only the second launch is checked: its activity finishes at once and starts the remote.
        Activity second = App.launch().get();
        assertTrue(second.isFinishing());
        Activity remote = App.next(second).get();
        assertEquals("connected", App.text(remote, R.id.BlueToothTitle));
        assertTrue(lamp.isConnected());
        // Headset is in range too but never connected, since the name match picks the DEVICE_NAME1
        // lamp, and no scan is left running after the connection.
        assertEquals(0, other.connections());
        assertFalse(BluetoothActivity.isScan);
    }
}
