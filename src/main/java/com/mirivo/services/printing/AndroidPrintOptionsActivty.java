/*
 * Returns the PrintJobInfo it was launched with as a RESULT_OK result. This happens only when the
 * intent carries that extra and the system supports printing; otherwise no result is set.
 */
package com.mirivo.services.printing;

import android.content.Intent;
import android.os.Bundle;
import android.print.PrintJobInfo;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.print.PrintHelper;

public class AndroidPrintOptionsActivty extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so it is in effect when the window and toolbar
		// layout are created.
		this.setTheme(R.style.AppTheme_Light_NoActionBar);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_defaults);
		Toolbar mToolbar = findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);

		initAll();
	}

	private void initAll() {
		if (getIntent() != null && PrintHelper.systemSupportsPrint() && getIntent().getParcelableExtra("android.intent.extra.print.PRINT_JOB_INFO") != null) {
			PrintJobInfo info = getIntent().getParcelableExtra("android.intent.extra.print.PRINT_JOB_INFO");
			Intent intent = new Intent();
			intent.putExtra("android.intent.extra.print.PRINT_JOB_INFO", info);
			setResult(RESULT_OK, intent);
		}
	}
}
