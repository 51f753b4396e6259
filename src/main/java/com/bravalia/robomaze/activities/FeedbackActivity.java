/*
 * Collects a feedback mood and optional text, and emails them with the install's device ID to ask
 * for a Gamma Station code. The toggles set currentFeedback through onToggle, and onSend reads it.
 * Both Back and Up return to SelectionActivity. getCode shares its preference file and key with
 * EnterCodeActivity, so both screens report the same ID.
 */
package com.bravalia.robomaze.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.ToggleButton;

import com.bravalia.robomaze.Feedback;
import com.bravalia.robomaze.R;

import java.util.UUID;

public class FeedbackActivity extends ActionBarActivity {
	/**
	 * Stays NONE until a toggle is tapped; onCreate sets no default here, so sending without
	 * choosing reports NONE.
	 */
	private Feedback currentFeedback = Feedback.NONE;

	private String newline = System.getProperty("line.separator");;

	/**
	 * Back goes to SelectionActivity with the back-button extra, clearing activities above it;
	 * other keys fall through to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			final Intent intent = new Intent(this, SelectionActivity.class);
			intent.putExtra("is_back_button", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_activity);

		// Toggle Buttons
		RadioGroup toggleFeedback = (RadioGroup) findViewById(R.id.toggleGroup);
		toggleFeedback.setOnCheckedChangeListener(ToggleListener);
		toggleFeedback.setFocusable(true);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Same radio behaviour as EnterCodeActivity's listener: only the child matching checkedId
	 * stays checked.
	 */
	static final RadioGroup.OnCheckedChangeListener ToggleListener = new RadioGroup.OnCheckedChangeListener() {
		public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
			for (int index = 0; index < radioGroup.getChildCount(); ++index) {
				ToggleButton view = (ToggleButton) radioGroup.getChildAt(index);
				view.setChecked(view.getId() == checkedId);
			}
		}
	};

	/**
	 * Records the mood from the tapped toggle's index among its siblings through Feedback.fromInt;
	 * there is no underbar on this screen.
	 */
	public void onToggle(View view) {
		RadioGroup radioGroup = (RadioGroup) view.getParent();
		radioGroup.check(view.getId());
		int checkedRadioButtonId = radioGroup.getCheckedRadioButtonId();
		View checkedRadioButton = radioGroup.findViewById(checkedRadioButtonId);
		int idx = radioGroup.indexOfChild(checkedRadioButton);

		currentFeedback = Feedback.fromInt(idx);
	}

	/**
	 * Creates and stores the 8-character device ID on first use and returns the stored one after
	 * that, matching EnterCodeActivity.
	 */
	private String getCode() {
		SharedPreferences sharedPref = getSharedPreferences("RoboMaze", Context.MODE_PRIVATE);
		String appID = sharedPref.getString("appication_id", "1234");
		if (appID.equals("1234")) {
			getResources().getConfiguration();
			appID = UUID.randomUUID().toString();
			appID = appID.substring(appID.length() - 8).toUpperCase();
			SharedPreferences.Editor prefEditor = sharedPref.edit();
			prefEditor.putString("appication_id", appID);
			prefEditor.commit();
		}
		return appID.toUpperCase();
	}

	/**
	 * Builds the same message as EnterCodeActivity's onSend. finish runs right after the chooser
	 * starts, so this screen is gone once the player returns from sending.
	 */
	public void onSend(View v) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@mail.example" });
		intent.putExtra(Intent.EXTRA_SUBJECT, "Robot Maze Feedback");
		EditText feedbackText = (EditText) findViewById(R.id.feedbackEditText);

		StringBuilder sb = new StringBuilder();
		sb.append("Robot Maze makes me feel: ").append(currentFeedback.name()).append(newline);
	    String feedbackString = feedbackText.getText().toString();
		feedbackText.getText();
		// Did they enter anything?
		if (!feedbackString.isEmpty()) {
			sb.append("Additional Feedback: ").append(feedbackString);
		}

		sb.append(newline).append(newline);
		sb.append("My application code is: ").append(getCode()).append(". Please send me my code to unlock Gamma Station!");
		intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
		startActivity(Intent.createChooser(intent, "Send Feedback Using:"));

		this.finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			final Intent intent = new Intent(this, SelectionActivity.class);
			intent.putExtra("is_back_button", true);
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
