/*
 * Launches the app the way a launcher would, inside Robolectric. After Host.setUp, it asks the
 * package manager for the activity that answers MAIN/LAUNCHER in this package. It builds that
 * activity through its lifecycle with the same intent, idles the main looper, and prints every
 * visible TextView under the window's decor view.
 */
package com.prideren.eespeechaac;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric: does the host's part, launches the activity that the
 * manifest names for MAIN/LAUNCHER and prints what its first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostTextToSpeech.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        android.app.Application application = RuntimeEnvironment.getApplication();
        Host.setUp(application);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(application.getPackageName());
        // get(0) takes the first match; an empty result would throw.
        ResolveInfo info = application.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Class<? extends Activity> activityClass = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
        // Idling lets posted startup work fill the screen before printing.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("Started " + activityClass.getSimpleName() + ", which shows:");
        print(activity.getWindow().getDecorView());
    }

    /**
     * Depth-first walk: a visible TextView prints its text, or its hint in brackets when the text
     * is empty. Groups are always descended, even when hidden, so a visible TextView inside an
     * invisible parent is still printed.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            TextView text = (TextView) view;
            System.out.println("  " + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
