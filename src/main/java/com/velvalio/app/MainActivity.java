/*
 * Shows one full-screen TextView and passes the launching intent's page, title, season and episode
 * to NativeSourceResolver. The resolver's callback then replaces the view's text with the JSON
 * payload it produces.
 */
package com.velvalio.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final TextView output = new TextView(this);
        setContentView(output);
        // The intent's data is the content page; the resolver falls back to its base URL without one.
        NativeSourceResolver.resolve(this, getIntent().getDataString(),
            getIntent().getStringExtra("title"), getIntent().getIntExtra("season", 0),
            getIntent().getIntExtra("episode", 0), new NativeSourceResolver.Callback() {
                // The TextView stays empty until this runs. Season and episode are 0 when their
                // extras are absent.
                @Override public void onResult(String jsonPayload) { output.setText(jsonPayload); }
            });
    }
}
