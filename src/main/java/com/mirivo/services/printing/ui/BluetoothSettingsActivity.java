/*
 * A trampoline activity that opens the system Bluetooth settings each time it resumes, then
 * finishes itself without showing any UI.
 */
package com.mirivo.services.printing.ui;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

public class BluetoothSettingsActivity extends Activity {

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
        startActivity(intent);
        finish();
    }
}
