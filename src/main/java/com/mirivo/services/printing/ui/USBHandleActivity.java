package com.mirivo.services.printing.ui;

import android.app.Activity;

/**
 * Shows nothing; it closes as soon as it resumes.
 */
public class USBHandleActivity extends Activity {

    /**
     * Called when the activity is resumed from its paused state and immediately after onCreate().
     */
    @Override
    protected void onResume() {
        super.onResume();

        finish();
    }
}
