/*
 * Hosts the settings screen by placing a SettingsFragment in the container view, and closes when
 * the up arrow in the action bar is pressed.
 */
package com.lanrinex.longshot.settings;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.stk.longshot.R;

public class SettingsActivity extends AppCompatActivity {
	private SettingsFragment settingsFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// Only on first creation: after recreation the framework restores the fragment itself, so
		// adding it again would stack a second copy, and settingsFragment then stays null.
		if (savedInstanceState == null) {
			settingsFragment = new SettingsFragment();
			getFragmentManager().beginTransaction()
					.add(R.id.container, settingsFragment)
					.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

}
