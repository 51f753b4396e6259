/*
 * Lets the player type an 8-character unlock code and turns a match into stored unlocks in the
 * "RoboMaze" shared preferences. Codes are derived per install. getCode creates or reads a device
 * ID, and hash runs HMAC-SHA256 over it with a key chosen by CodeType. goButtonClick then compares
 * the entry against each type's result in turn and writes booleans, hint counts or the highest
 * level. On the fourth wrong attempt it returns to SelectionActivity. The screen also holds a
 * feedback-face picker and an email action that sends the device ID so a code can be requested.
 */
package com.bravalia.robomaze.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bravalia.robomaze.Feedback;
import com.bravalia.robomaze.R;
import com.bravalia.robomaze.util.PrefKeys;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class EnterCodeActivity extends ActionBarActivity {

	private static final String ENTERED_CORRECT_CODE = "Entered Correct Code";
	private static final String ENTERED_INCORRECT_CODE = "Entered Incorrect Code";

	/**
	 * Highlight colour for the underbar below the selected feedback face.
	 */
	private static final int BLUE_SELECTED = Color.rgb(91, 210, 218);

	/**
	 * Makes the group's ToggleButtons act as radio buttons: on each change, only the child whose
	 * ID equals checkedId stays checked. Every child must be a ToggleButton or the cast throws.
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
	 * Rejected attempts since onCreate; goButtonClick reads it to decide when to leave the screen.
	 */
	int numberOfTries = 0;
	/**
	 * Mood chosen by the face buttons or toggles, written into the message built by onSend.
	 */
	private Feedback currentFeedback = Feedback.NONE;
	private String newline = System.getProperty("line.separator");;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, which is why this comes first.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.enter_code_activity);

		numberOfTries = 0;

		TextView introTitle = (TextView) findViewById(R.id.textViewIntro);
		introTitle.setText(Html.fromHtml(getResources().getString(R.string.unlocking_gamma_station)));

		final TextView et = (TextView) findViewById(R.id.codeText);
		// Labels the keyboard action key "OK" and uses KEYCODE_ENTER as its action ID, which the
		// listener below checks for.
		et.setImeActionLabel("OK", KeyEvent.KEYCODE_ENTER);

		TextView.OnEditorActionListener exampleListener = new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
				// Submits on that action ID, or on a hardware Enter reported as IME_NULL, where
				// only the key-down event counts so one press does not submit twice. Returning
				// true consumes every editor action, including ones that did not submit.
				if (actionId == KeyEvent.KEYCODE_ENTER || (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN)) {
					goButtonClick(exampleView);
				}
				return true;
			}
		};
		et.setOnEditorActionListener(exampleListener);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		TextView num1 = (TextView) findViewById(R.id.textViewNum1);
		TextView num2 = (TextView) findViewById(R.id.textViewNum2);
		TextView num3 = (TextView) findViewById(R.id.textViewNum3);
		// Loads the circled-number font from assets for the three numbered labels; invalidate
		// forces them to redraw with it.
		Typeface type = Typeface.createFromAsset(getAssets(), "fonts/circlenumbers.ttf");
		num1.setTypeface(type);
		num2.setTypeface(type);
		num3.setTypeface(type);
		num1.invalidate();
		num2.invalidate();
		num3.invalidate();

		// Toggle Buttons
		RadioGroup toggleFeedback = (RadioGroup) findViewById(R.id.toggleGroup);
		toggleFeedback.setOnCheckedChangeListener(ToggleListener);
		toggleFeedback.setFocusable(true);

		// Starts with the happy face highlighted and selected, so onSend reports HAPPY unless
		// another face is picked.
		setUnderbar(0);
		currentFeedback = Feedback.HAPPY;

		setSizeOfFaces();
	}

	/**
	 * On screens at most 480 px wide, makes the three face buttons equal squares that fit across.
	 * For example, width 480 gives (480 - 80) / 3 = 133 px per side, with 80 px held back from the
	 * width. Wider screens keep the layout's own sizes.
	 */
	private void setSizeOfFaces() {
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.enterCodeLayout);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int width = metrics.widthPixels;

		if (width <= 480) {
			width = (width - 80) / 3;
			ImageButton happyFace = (ImageButton) findViewById(R.id.happyFaceButton);
			ImageButton neutralFace = (ImageButton) findViewById(R.id.neutralFaceButton);
			ImageButton sadFace = (ImageButton) findViewById(R.id.sadFaceButton);

			LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(width, width);

			happyFace.setLayoutParams(parms);
			neutralFace.setLayoutParams(parms);
			sadFace.setLayoutParams(parms);

			layout.invalidate();
		}
	}

	/**
	 * Derives the expected code for one CodeType: HMAC-SHA256 over the device ID from getCode,
	 * keyed with the type's key from getKey, both encoded as US-ASCII. The 32-byte MAC becomes 64
	 * lowercase hex digits and only the last 8 are kept. These are upper-cased, and 0, 1 and 8 are
	 * replaced by X, G and M. Since the device ID differs per install, each install gets its own
	 * codes.
	 */
	private String hash(CodeType codeType) {
		Charset asciiCs = Charset.forName("US-ASCII");
		Mac sha256_HMAC = null;
		try {
			sha256_HMAC = Mac.getInstance("HmacSHA256");
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		}

		String key = getKey(codeType).toString();
		SecretKeySpec secret_key = new SecretKeySpec(asciiCs.encode(key).array(), "HmacSHA256");

		try {
			sha256_HMAC.init(secret_key);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}

		String code = getCode();
		byte[] mac_data = sha256_HMAC.doFinal(asciiCs.encode(code).array());
		String result = "";
		for (final byte element : mac_data) {
			// Adding 0x100 forces three hex digits and substring(1) drops the leading 1, so each
			// byte yields exactly two. For example, 0x0A becomes 0x10A, then "10a", then "0a".
			result += Integer.toString((element & 0xff) + 0x100, 16).substring(1);
		}

		// For example, a tail of "0a18f3c2" becomes "0A18F3C2" and then "XAGMF3C2".
		return result.substring(result.length() - 8).toUpperCase().replace('0', 'X').replace('1', 'G').replace('8', 'M');
	}

	/**
	 * Picks the key string for the code type and passes it through getKey(String); GAMMA_STATION
	 * has no branch of its own and keeps the initial value.
	 */
	private String getKey(CodeType codeType) {
		String key = "9\\9<~6";
		if (codeType == CodeType.BLUE_ROBOT)
			key = "5\\=a)8";
		if (codeType == CodeType.ORANGE_ROBOT)
			key = "<Y(5y#";
		if (codeType == CodeType.PINK_ROBOT)
			key = "!\\#<~6";
		if (codeType == CodeType.ALL)
			key = ":X*<,<";
		if (codeType == CodeType.HINT_PACK)
			key = "<\\,7$|";

		return getKey(key);
	}

	/**
	 * XORs a fixed 6-character string with the given key through xorString and decodes the bytes
	 * as UTF-8 to form the HMAC key text.
	 */
	private String getKey(String key) {
		byte[] byteEntity = xorString("QhKPMO".getBytes(), key.getBytes());
		String s = "";
		try {
			s = new String(byteEntity, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return s;

	}

	/**
	 * XORs each input byte with the secret, cycling through the secret when it is shorter. With a
	 * 2-byte secret, input bytes 0, 1 and 2 use secret bytes 0, 1 and 0. The output is as long as
	 * the input; an empty secret throws IllegalArgumentException.
	 */
	private byte[] xorString(final byte[] input, final byte[] secret) {
		byte[] output = new byte[input.length];
		if (secret.length == 0) {
			throw new IllegalArgumentException("empty security key");
		}
		int spos = 0;
		for (int pos = 0; pos < input.length; ++pos) {
			output[pos] = (byte) (input[pos] ^ secret[spos]);
			++spos;
			if (spos >= secret.length) {
				spos = 0;
			}
		}
		return output;
	}

	/**
	 * Sets the given key to true in the "RoboMaze" preferences; commit writes synchronously before
	 * returning.
	 */
	private void unlockThisAsset(String asset) {
		SharedPreferences sharedPref = this.getSharedPreferences("RoboMaze", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = sharedPref.edit();
		prefEditor.putBoolean(asset, true);
		prefEditor.commit();
	}

	/**
	 * Hides the keyboard, then accepts only 8-character entries. The upper-cased text is compared
	 * with each code type's hash in a fixed order, stopping at the first match. Any other input,
	 * including a wrong length, counts as a failed try.
	 */
	public void goButtonClick(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		final EditText et = (EditText) findViewById(R.id.codeText);
		imm.hideSoftInputFromWindow(et.getWindowToken(), 0);

		if (et.getText().length() == 8) {
			String enteredCode = et.getText().toString().toUpperCase();

			// Each branch computes its own hash, so a match on a later type also runs an HMAC for
			// every earlier one.
			if (enteredCode.equals(hash(CodeType.GAMMA_STATION).toString())) {
				Toast.makeText(getApplicationContext(), "Gamma Station Unlocked!", Toast.LENGTH_SHORT).show();
				unlockAllLevels();
				unlockThisAsset(PrefKeys.isGammaStationUnlocked.name());
				return;
			} else if (enteredCode.equals(hash(CodeType.PINK_ROBOT).toString())) {
				Toast.makeText(getApplicationContext(), "Pink Robot Unlocked!", Toast.LENGTH_SHORT).show();
				unlockThisAsset(PrefKeys.isPinkRobotPurchased.name());
				return;
			} else if (enteredCode.equals(hash(CodeType.BLUE_ROBOT).toString())) {
				Toast.makeText(getApplicationContext(), "Blue Robot Unlocked!", Toast.LENGTH_SHORT).show();
				unlockThisAsset(PrefKeys.isBlueRobotPurchased.name());
				return;
			} else if (enteredCode.equals(hash(CodeType.ORANGE_ROBOT).toString())) {
				Toast.makeText(getApplicationContext(), "Orange Robot Unlocked!", Toast.LENGTH_SHORT).show();
				unlockThisAsset(PrefKeys.isOrangeRobotPurchased.name());
				return;
			} else if (enteredCode.equals(hash(CodeType.ALL).toString())) {
				Toast.makeText(getApplicationContext(), "All Robots Unlocked!", Toast.LENGTH_SHORT).show();
				unlockThisAsset(PrefKeys.isOrangeRobotPurchased.name());
				unlockThisAsset(PrefKeys.isBlueRobotPurchased.name());
				unlockThisAsset(PrefKeys.isPinkRobotPurchased.name());
				unlockThisAsset(PrefKeys.isSantaRobotPurchased.name());
				unlockThisAsset(PrefKeys.isGammaStationUnlocked.name());
				unlockHintPack();
				unlockAllLevels();
				return;
			} else if (enteredCode.equals(hash(CodeType.HINT_PACK).toString())) {
				Toast.makeText(getApplicationContext(), "Hint Pack Unlocked!", Toast.LENGTH_SHORT).show();
				unlockHintPack();
				return;
			}
		}

		// Otherwise, increase the number of attempts
		numberOfTries++;
		// The fourth miss shows a final toast and returns to SelectionActivity with the
		// back-button extra, clearing activities above it. Earlier misses only ask for another
		// try, and the counter resets only in onCreate.
		if (numberOfTries > 3) {
			Toast.makeText(getApplicationContext(), "Invalid code.", Toast.LENGTH_LONG).show();
			Intent intent = new Intent(this, SelectionActivity.class);
			intent.putExtra("is_back_button", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else {
			Toast.makeText(getApplicationContext(), "Invalid code. Please try again.", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Overwrites any stored highestLevel with 16, whether the old value was lower or higher.
	 */
	private void unlockAllLevels() {
		SharedPreferences sharedPref = this.getSharedPreferences("RoboMaze", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = sharedPref.edit();
		prefEditor.putInt("highestLevel", 16);  // Unlocks all levels
		prefEditor.commit();
	}

	/**
	 * Adds 10 hints to the stored count, treating a missing value as 0 and raising a negative one
	 * to 0 first. For example, -3 becomes 0 and then 10, and 4 becomes 14. Each repeat of the code
	 * adds another 10.
	 */
	private void unlockHintPack() {
		SharedPreferences sharedPref = this.getSharedPreferences("RoboMaze", Context.MODE_PRIVATE);
		int numOfHintsRemaining = sharedPref.getInt("hintsRemaining", 0);
		SharedPreferences.Editor prefEditor = sharedPref.edit();
		if (numOfHintsRemaining < 0)
			numOfHintsRemaining = 0;
		numOfHintsRemaining += 10;
		prefEditor.putInt("hintsRemaining", numOfHintsRemaining);
		prefEditor.commit();
	}

	/**
	 * Opens FeedbackActivity, clearing any activities above an existing instance of it.
	 */
	public void showFeedbackActivity(View v) {
		Intent intent = new Intent(this, FeedbackActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Code types; each maps to a key in getKey and to a set of unlocks in goButtonClick.
	 */
	private enum CodeType {
		ALL, ORANGE_ROBOT, PINK_ROBOT, BLUE_ROBOT, HINT_PACK, GAMMA_STATION
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		// The action bar's Up arrow returns to SelectionActivity the same way the fourth failed
		// code does.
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

	public void onHappyFaceClick(View v) {
		setUnderbar(0);
		currentFeedback = Feedback.HAPPY;
		return;
	}

	public void onNeutralFaceClick(View v) {
		setUnderbar(1);
		currentFeedback = Feedback.OK;
	}

	public void onSadFaceClick(View v) {
		setUnderbar(2);
		currentFeedback = Feedback.SAD;
	}

	/**
	 * Checks the tapped toggle in its RadioGroup and finds its position among the group's
	 * children. That index both moves the underbar and picks the Feedback value through
	 * Feedback.fromInt, so child 0 highlights the happy face's underbar.
	 */
	public void onToggle(View view) {
		RadioGroup radioGroup = (RadioGroup) view.getParent();
		radioGroup.check(view.getId());
		int checkedRadioButtonId = radioGroup.getCheckedRadioButtonId();
		View checkedRadioButton = radioGroup.findViewById(checkedRadioButtonId);
		int idx = radioGroup.indexOfChild(checkedRadioButton);
		setUnderbar(idx);

		currentFeedback = Feedback.fromInt(idx);
	}

	/**
	 * Highlights exactly one of the three underbars and clears the other two; an index outside 0
	 * to 2 leaves all of them unchanged.
	 */
	private void setUnderbar(int idx) {
		switch (idx) {
		case 0:
			findViewById(R.id.happyFaceUnderbar).setBackgroundColor(BLUE_SELECTED);
			findViewById(R.id.neutralFaceUnderbar).setBackgroundColor(Color.TRANSPARENT);
			findViewById(R.id.sadFaceUnderbar).setBackgroundColor(Color.TRANSPARENT);
			break;
		case 1:
			findViewById(R.id.happyFaceUnderbar).setBackgroundColor(Color.TRANSPARENT);
			findViewById(R.id.neutralFaceUnderbar).setBackgroundColor(BLUE_SELECTED);
			findViewById(R.id.sadFaceUnderbar).setBackgroundColor(Color.TRANSPARENT);
			break;
		case 2:
			findViewById(R.id.happyFaceUnderbar).setBackgroundColor(Color.TRANSPARENT);
			findViewById(R.id.neutralFaceUnderbar).setBackgroundColor(Color.TRANSPARENT);
			findViewById(R.id.sadFaceUnderbar).setBackgroundColor(BLUE_SELECTED);
			break;
		default:
			break;
		}
	}

	/**
	 * Returns this install's device ID. When the "1234" default comes back, nothing is stored yet,
	 * so it takes the last 8 characters of a random UUID, upper-cased, and stores them under
	 * "appication_id". For example, a UUID ending "-4f6a9b21c0de" gives "9B21C0DE". Later calls
	 * return the same value, keeping the codes from hash stable.
	 */
	private String getCode() {
		SharedPreferences sharedPref = this.getSharedPreferences("RoboMaze", Context.MODE_PRIVATE);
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
	 * Builds an email with the chosen mood, any typed text and the device ID that hash also uses,
	 * opens a chooser to send it, then finishes this activity.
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
}
