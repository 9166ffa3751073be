/*
 * Closes itself as soon as it resumes, so it never stays on screen.
 */
package com.mirivo.services.printing;

import android.app.Activity;

public class USBHandleActivity extends Activity {

	@Override
	protected void onResume() {
		super.onResume();
		finish();
	}
}
