/*
 * Declares an activity with no layout or behavior beyond the framework's default creation step.
 */
package com.belmenia.sdk;

import android.app.Activity;
import android.os.Bundle;

/**
 * Empty Activity.
 */
public class DummyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires this super call or the activity fails to start.
        super.onCreate(savedInstanceState);
    }
}
