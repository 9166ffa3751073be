/*
 * Opens the system Bluetooth settings screen whenever this activity resumes, then finishes itself.
 */
package com.mirivo.services.printing;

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
