/*
 * Shows the about layout with an up arrow in the action bar. Up starts the menu activity, flagged
 * as coming from the back button.
 */
package com.bravalia.robomaze.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.Window;

import com.bravalia.robomaze.R;

/**
 * About screen: the game's name, version and credits, all from its layout.
 */
public class AboutActivity extends ActionBarActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_activity);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			final Intent intent = new Intent(this, SelectionActivity.class);
			intent.putExtra("is_back_button", true);
			// CLEAR_TOP finishes the activities above the menu when the menu is already in the
			// task, so this screen does not stay beneath it.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
}
