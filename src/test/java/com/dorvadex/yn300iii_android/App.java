/*
 * Drives the app under Robolectric the way Android and a user would, for the tests and for Start.
 * Each test calls newProcess first to reset BluetoothActivity's static state and grant BLE.
 * launch, start and next then build activities from the intents that the previous screen fired,
 * and openScan, pick and returnResult, called in that order, play the remote's request-for-result
 * round trip to the scan screen. Every step ends in idle, so queued broadcasts and posted work
 * have run before a test looks.
 */
package com.dorvadex.yn300iii_android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvadex.yn300iii.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app as Android would, from its launcher intent, and follows the screens it opens. */
final class App {
    private App() {
    }

    /**
     * Each test is a new run of the app's process on a phone with Bluetooth LE: the remote's
     * static state is cleared, as a new process would have it.
     */
    static void newProcess() {
        // Statics are not reset between tests that share a class loader, so these are cleared
        // here: the two private fields by reflection by name, isScan directly.
        ReflectionHelpers.setStaticField(BluetoothActivity.class, "mDeviceAddress", null);
        ReflectionHelpers.setStaticField(BluetoothActivity.class, "mConnected", false);
        BluetoothActivity.isScan = false;
        // Every test starts on a phone with BLE; a test that needs the other case calls
        // setBluetoothLe(false) afterwards.
        setBluetoothLe(true);
    }

    static void setBluetoothLe(boolean supported) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, supported);
    }

    /** The user taps the app's icon. */
    static ActivityController<Activity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher intent names the manifest's launcher activity, and start loads that class
        // by its name.
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Android starts the activity that the intent names. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> start(Intent intent) {
        try {
            // The cast is unchecked, so a caller that names the wrong T gets a ClassCastException
            // only where it uses the activity.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup runs create, start, postCreate, resume and visible, so the activity ends up on
            // screen as after a real start.
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            idle();
            return controller;
        } catch (ClassNotFoundException e) {
            // A class that cannot be loaded means the intent named something outside the app, and
            // the test fails.
            throw new AssertionError(e);
        }
    }

    /** Android starts the activity that this one started last. */
    static <T extends Activity> ActivityController<T> next(Activity from) {
        // getNextStartedActivity takes the intent off the shadow's queue, so a second call on the
        // same activity returns the one after it, or null.
        return start(shadowOf(from).getNextStartedActivity());
    }

    /** A second launch, after the first run: the hint screen hands over to the remote. */
    static ActivityController<BluetoothActivity> laterRun() {
        launch();
        // Only the second launch's activity is followed: it starts the remote, which next builds
        // and resumes.
        return next(launch().get());
    }

    /** The remote opens the scan screen for a result, and pauses behind it. */
    static ActivityController<DeviceScanActivity> openScan(
            ActivityController<BluetoothActivity> remote, int viewId) {
        // The click makes the remote request a result; the remote pauses before the scan screen is
        // built, as Android pauses the old activity before the new one resumes.
        remote.get().findViewById(viewId).performClick();
        Intent scan = shadowOf(remote.get()).getNextStartedActivityForResult().intent;
        remote.pause();
        return start(scan);
    }

    /** The user taps the scan screen's row of this device. */
    static void pick(DeviceScanActivity scan, String address) {
        ListView list = scan.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Rows hold BluetoothDevice items, so the match is on the address; the list holds each
            // device once, so at most one row is clicked.
            if (((BluetoothDevice) list.getItemAtPosition(i)).getAddress().equals(address)) {
                // performItemClick reaches the activity's onListItemClick with this position.
                shadowOf(list).performItemClick(i);
            }
        }
        idle();
    }

    /** The scan screen closes with its result, and the remote comes back. */
    static void returnResult(ActivityController<DeviceScanActivity> scan,
            ActivityController<BluetoothActivity> remote) {
        // Steps run in Android's order: the finishing scan screen pauses, the remote gets
        // onActivityResult with the scan's code and intent, and then it resumes. The request
        // intent names the scan class so that receiveResult can find the pending request.
        scan.pause();
        shadowOf(remote.get()).receiveResult(
                new Intent(remote.get(), DeviceScanActivity.class),
                shadowOf(scan.get()).getResultCode(), shadowOf(scan.get()).getResultIntent());
        remote.resume();
        idle();
    }

    static void idle() {
        // Runs every task queued on the main looper so far, including broadcasts from the BLE
        // layer and any work that they post.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The resource that a view's background was loaded from. */
    static int background(Activity activity, int id) {
        // getCreatedFromResId gives the drawable resource id, which tests compare with R.drawable
        // constants.
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /** Whether the power image shows the "on" art (power_selected is green, power_normal grey). */
    static boolean powerShownOn(Activity activity) {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.ControlPower))
                .getDrawable()).getBitmap();
        // The centre pixel is sampled. Checking for full alpha first keeps a transparent centre
        // from passing as on; any opaque colour but 0xff888888 counts as on.
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        assertEquals(0xff, pixel >>> 24);
        return pixel != 0xff888888;
    }

    static DisplayMetrics metrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    /** One touch event at raw screen coordinates (MotionEvent.ACTION_DOWN, _MOVE or _UP). */
    static void touch(Activity activity, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // The event carries the same x and y as both its position and its raw position, with meta
        // state 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        activity.dispatchTouchEvent(event);
        // The event goes back to the pool once dispatch returns, so the activity must not keep it.
        event.recycle();
        idle();
    }
}
