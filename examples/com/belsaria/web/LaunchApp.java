/*
 * Boots the app under Robolectric the way the launcher would and prints the visible widgets of the
 * first screen. The launch intent comes from the package manager, and its component class is
 * loaded by name. Robolectric then drives that activity through setup (create, start, resume).
 * print walks the content view tree depth first.
 */
package com.belsaria.web;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does when its icon is tapped (the application UTApp, then the
 * launcher activity) and prints what the screen shows. Run: see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.belsaria.web");
        // The unchecked cast assumes the manifest's launcher entry is an Activity.
        // getLaunchIntentForPackage returns null when no launcher activity is declared, and
        // getComponent would then throw.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(type, launch).setup().get();
        System.out.println("Screen: " + type.getSimpleName() + " (title: " + screen.getTitle() + ")");
        print(screen.getWindow().getDecorView().findViewById(android.R.id.content));
    }

    private static void print(View view) {
        // A hidden or gone view is skipped together with its whole subtree, so only what the user
        // could see is printed.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // The branch order matters: EditText and Button both extend TextView, so they must be
        // tested before the TextView branch. Leaf views of any other kind print nothing.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
        } else if (view instanceof EditText) {
            System.out.println("  field:  [" + ((EditText) view).getHint() + "] " + ((EditText) view).getText());
        } else if (view instanceof Button) {
            System.out.println("  button: " + ((Button) view).getText());
        } else if (view instanceof TextView) {
            System.out.println("  text:   " + ((TextView) view).getText());
        }
    }
}
