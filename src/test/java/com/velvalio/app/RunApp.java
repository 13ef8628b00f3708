/*
 * Runs MainActivity once under Robolectric for a page given as a system property, and prints the
 * resolver's final JSON.
 */
package com.velvalio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric with -Durl, -Dtitle, -Dseason and -Depisode, and prints what its
 * screen shows once the resolve has ended. Surefire skips it unless named with -Dtest=RunApp.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() {
        // Only url has no default. Title falls back to an empty string, and season and episode to
        // 0, matching MainActivity's own defaults.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
            .setData(Uri.parse(System.getProperty("url")))
            .putExtra("title", System.getProperty("title", ""))
            .putExtra("season", Integer.getInteger("season", 0))
            .putExtra("episode", Integer.getInteger("episode", 0));
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs past the resolver's 48 s total timeout, so the callback has been delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(49));
        // Prints the content frame's first child, the TextView the callback writes its JSON into.
        // It is empty if no result arrived.
        System.out.println(((TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getText());
    }
}
