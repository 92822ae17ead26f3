/*
 * Prints a text tree of the first screen so its views can be read without a phone. newProcess and
 * one lamp in range set up a fresh process, launch starts the launcher activity, and print walks
 * the content view depth first, one line per visible view.
 */
package com.dorvadex.yn300iii_android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvadex.yn300iii_support.Protocol;

import lamp.Lamp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here, as Android would: the manifest's launcher
 * intent, with BleApplication as the application and the lamp stand-in in range. It prints what
 * the first screen shows. It is not one of the tests; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        App.newProcess();
        // The lamp's name starts with DEVICE_NAME1, the name the remote connects to without a scan
        // screen.
        new Lamp("00:11:22:33:44:55", Protocol.DEVICE_NAME1 + " 1");
        Activity screen = App.launch().get();
        System.out.println("Application: " + screen.getApplication().getClass().getName());
        System.out.println("First screen: " + screen.getClass().getName());
        print(screen, screen.findViewById(android.R.id.content), "  ");
    }

    /** Each visible view: its type, id, text and the art it shows. */
    private static void print(Activity screen, View view, String indent) {
        // An invisible view is left out together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        // A view without an id has NO_ID, for which getResourceEntryName would throw.
        if (view.getId() != View.NO_ID) {
            line.append(" #").append(screen.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof TextView) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        Drawable background = view.getBackground();
        // A zero id means the background was not loaded from a resource, so it has no entry name
        // to print.
        if (background != null && shadowOf(background).getCreatedFromResId() != 0) {
            line.append(" showing ").append(screen.getResources().getResourceEntryName(
                    shadowOf(background).getCreatedFromResId()));
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Each level adds two spaces, so the indent shows how deep a view sits.
                print(screen, ((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
