/*
 * Robolectric tests for the code and feedback screens, reached from the menu. They check the
 * toasts shown for wrong codes and that a code attempt changes no stored progress. They check that
 * picking a face moves the selected underbar and toggle, and that Send opens a mail chooser whose
 * body holds the feeling, the text and the application code from preferences. assertMail also
 * expects the sending activity to finish, and assertBackToMenu expects the menu intent to carry
 * is_back_button.
 */
package com.bravalia.robomaze.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.bravalia.robomaze.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EnterCodeActivityTest {

	/**
	 * Background of the underbar under the picked face; every other underbar is expected to be
	 * transparent.
	 */
	private static final int BLUE_SELECTED = Color.rgb(91, 210, 218);

	@Test
	public void enterCodeRejectsAWrongCodePicksFeedbackAndSendsIt() {
		SelectionActivity menu = Robolectric.buildActivity(SelectionActivity.class).setup().get();
		// "Enter Code" on the menu starts EnterCodeActivity, which is then built from that same
		// intent.
		SelectionActivityTest.button(menu, "Enter Code").performClick();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(EnterCodeActivity.class.getName(), intent.getComponent().getClassName());
		EnterCodeActivity enterCode = Robolectric.buildActivity(EnterCodeActivity.class, intent).setup().get();

		// no valid code can hold a Z
		tryCode(enterCode, "ZZZZZZZZ");
		assertEquals("Invalid code. Please try again.", ShadowToast.getTextOfLatestToast());

		// Picking a face colours only its own underbar; a later pick moves the colour and the
		// checked toggle.
		enterCode.findViewById(R.id.sadFaceButton).performClick();
		assertEquals(BLUE_SELECTED, color(enterCode, R.id.sadFaceUnderbar));
		assertEquals(Color.TRANSPARENT, color(enterCode, R.id.happyFaceUnderbar));
		enterCode.findViewById(R.id.toggleOk).performClick();
		assertEquals(BLUE_SELECTED, color(enterCode, R.id.neutralFaceUnderbar));
		assertEquals(Color.TRANSPARENT, color(enterCode, R.id.sadFaceUnderbar));
		assertToggled(enterCode, R.id.toggleOk);

		// "More feedback" opens the separate FeedbackActivity while this screen stays open.
		enterCode.findViewById(R.id.moreFeedbackButton).performClick();
		assertEquals(FeedbackActivity.class.getName(),
				shadowOf(enterCode).getNextStartedActivity().getComponent().getClassName());

		((EditText) enterCode.findViewById(R.id.feedbackEditText)).setText("More mazes please");
		// The text and the OK face chosen above go into the mail.
		enterCode.findViewById(R.id.sendButton).performClick();
		assertMail(enterCode, "OK", "More mazes please");
	}

	@Test
	public void wrongAndShortCodesAreRefusedAndTheFourthGoesBackToTheMenu() {
		EnterCodeActivity enterCode = Robolectric.buildActivity(EnterCodeActivity.class).setup().get();
		EditText code = (EditText) enterCode.findViewById(R.id.codeText);
		code.setText("ABC");
		// The Enter key in the code field counts as a try, just like the go button.
		code.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("Invalid code. Please try again.", ShadowToast.getTextOfLatestToast());
		tryCode(enterCode, "");
		tryCode(enterCode, "ZZZZZZZZZ");
		// An empty code, a short one and a nine-letter one are each refused with a toast, three
		// toasts in all, and no activity starts.
		assertEquals(3, ShadowToast.shownToastCount());
		assertEquals("Invalid code. Please try again.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(enterCode).getNextStartedActivity());

		// The fourth wrong try shows the shorter message and sends the player back to the menu.
		tryCode(enterCode, "ZZZZZZZZ");
		assertEquals("Invalid code.", ShadowToast.getTextOfLatestToast());
		Intent back = shadowOf(enterCode).getNextStartedActivity();
		assertEquals(SelectionActivity.class.getName(), back.getComponent().getClassName());
		assertTrue(back.getBooleanExtra("is_back_button", false));
		SharedPreferences prefs = enterCode.getSharedPreferences("RoboMaze", 0);
		// The wrong tries stored no progress, unlocks or hints.
		assertFalse(prefs.contains("highestLevel"));
		assertFalse(prefs.contains("isGammaStationUnlocked"));
		assertFalse(prefs.contains("hintsRemaining"));
	}

	@Test
	public void feedbackTogglesSendsTheMailAndBackOrUpReturnToTheMenu() {
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		feedback.findViewById(R.id.toggleHappy).performClick();
		// The toggles act as one choice: choosing sad clears happy.
		feedback.findViewById(R.id.toggleSad).performClick();
		assertToggled(feedback, R.id.toggleSad);

		feedback.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertBackToMenu(feedback);
		// Both system back and the action bar's home item go to the menu.
		shadowOf(feedback).clickMenuItem(android.R.id.home);
		assertBackToMenu(feedback);

		((EditText) feedback.findViewById(R.id.feedbackEditText)).setText("Too hard");
		SelectionActivityTest.button(feedback, "Send").performClick();
		assertMail(feedback, "SAD", "Too hard");
	}

	/**
	 * Types the text and presses go, the same path as a player's try.
	 */
	private static void tryCode(EnterCodeActivity enterCode, String text) {
		((EditText) enterCode.findViewById(R.id.codeText)).setText(text);
		enterCode.findViewById(R.id.goButton).performClick();
	}

	private static int color(Activity activity, int id) {
		// Expects a plain ColorDrawable background; any other drawable fails the cast.
		return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
	}

	private static void assertToggled(Activity activity, int id) {
		// Exactly one of the three toggles, the one given, may be checked.
		for (int toggle : new int[] { R.id.toggleHappy, R.id.toggleOk, R.id.toggleSad }) {
			assertEquals(toggle == id, ((ToggleButton) activity.findViewById(toggle)).isChecked());
		}
	}

	private static void assertBackToMenu(Activity activity) {
		Intent menu = shadowOf(activity).getNextStartedActivity();
		assertEquals(SelectionActivity.class.getName(), menu.getComponent().getClassName());
		assertTrue(menu.getBooleanExtra("is_back_button", false));
	}

	private static void assertMail(Activity activity, String feeling, String text) {
		// Mail is sent through a chooser wrapping an ACTION_SEND intent of type message/rfc822.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		// The code is read back from preferences under the key "appication_id", as stored, and
		// must be eight characters long.
		String code = activity.getSharedPreferences("RoboMaze", 0).getString("appication_id", null);
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.contains("makes me feel: " + feeling));
		assertTrue(body, body.contains("Additional Feedback: " + text));
		assertTrue(body, body.contains("My application code is: " + code + "."));
		assertEquals(8, code.length());
		assertTrue(activity.isFinishing());
	}
}
