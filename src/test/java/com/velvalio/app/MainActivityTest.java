/*
 * Checks that launching MainActivity with a page URI and title, season and episode extras ends
 * with the screen showing the resolver's JSON, which echoes those values. No media or player is
 * ever reported to the resolver here, so its sources list comes out empty.
 */
package com.velvalio.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void showsTheResolvedJsonForTheIntentsPage() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
            .setData(Uri.parse("https://example.test/dizi/x"))
            .putExtra("title", "X").putExtra("season", 2).putExtra("episode", 5);
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Advancing the main looper's clock by 49 s lets every delayed resolver step and its
        // overall timeout fire before the screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(49));

        // The TextView is the content frame's first child, the one MainActivity passed to
        // setContentView.
        TextView screen = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        JSONObject shown = new JSONObject(screen.getText().toString());
        assertEquals("https://example.test/dizi/x", shown.getString("page"));
        assertEquals("X", shown.getString("title"));
        assertEquals(2, shown.getInt("season"));
        assertEquals(5, shown.getInt("episode"));
        assertEquals(0, shown.getJSONArray("sources").length());
        // The label is read from the installed application info, so this also checks the app's
        // packaged name.
        assertEquals("VelvaLio", activity.getApplicationInfo().loadLabel(activity.getPackageManager()));
    }
}
