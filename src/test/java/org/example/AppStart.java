/*
 * Runs the app's launch path the way a device would: it builds the activity that the package
 * manager reports as the launcher through its full lifecycle, then walks the view tree of every
 * dialog still on screen, and last reports the first activity that the launcher asked to start.
 */
package org.example;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host here: opens the manifest's launcher activity and
 * prints what the screen then shows. Run by name only (README); it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        System.out.println("Launcher: " + launch.getComponent().getClassName());
        // The class is loaded by the name in the intent. asSubclass throws ClassCastException if
        // that class is not an Activity. setup() runs create, start and resume, so dialogs opened
        // during those steps already exist below.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        // getShownDialogs also keeps dialogs that were later dismissed, so the isShowing check
        // leaves only those still on screen.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView());
        }
        // Only one pending start is read, and reading it removes it from the shadow's queue.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            System.out.println("Started: " + started.getComponent().getClassName());
        }
    }

    /**
     * Depth-first and text-only. A view that is not VISIBLE hides its whole subtree. Button is
     * tested first because it is also a TextView, so buttons print in brackets. Empty TextViews
     * print nothing. Only ViewGroups are descended into.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof Button) {
            System.out.println("  [" + ((Button) view).getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
