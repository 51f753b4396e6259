/*
 * Drives the start menu through Robolectric. Each test builds SelectionActivity, drains the main
 * looper so posted work has run, and checks the resulting views, dialogs, saved preferences and
 * started intents. The launch counter in the "RoboMaze" preferences and the review state in the
 * "com.bravalia.robomaze" preferences persist across launches within one test. That lets
 * launchMenu start the menu repeatedly and catch the review prompt on the third launch. button
 * finds views by the text a user sees rather than by view id.
 */
package com.bravalia.robomaze.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.bravalia.robomaze.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SelectionActivityTest {

	/**
	 * This is the Robolectric application, whose preferences hold what each launch saved.
	 * Robolectric gives each test fresh preferences, so the counts here start from zero.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void startShowsMenuCountsLaunchesAndPromptsForReviewOnTheThird() {
		// The manifest must name SelectionActivity as the package's launcher entry, or this check
		// fails.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage("com.bravalia.robomaze");
		assertEquals(SelectionActivity.class.getName(), launcher.getComponent().getClassName());

		// This is the test's first launch, so the counter checked below reads 1 and no review
		// prompt is open yet.
		SelectionActivity menu = Robolectric.buildActivity(SelectionActivity.class, launcher).setup().get();
		idle();
		for (String label : new String[] { "New Game", "Enter Code", "Achievements", "Santa Robot", "About", "Other App" }) {
			assertTrue(label, button(menu, label).isShown());
		}
		assertEquals(View.VISIBLE, menu.findViewById(R.id.adView).getVisibility());
		// The ad view must also have logged under the AdView tag, not merely be laid out visible.
		assertFalse(ShadowLog.getLogsForTag("AdView").isEmpty());
		assertEquals(1, prefs().getInt("AppLaunchCounter", 0));
		assertNull(ShadowDialog.getLatestDialog());

		// These are launches two and three: the second opens nothing, and the third brings the
		// counter to 3 and opens the review prompt.
		assertNull(launchMenu());
		AlertDialog review = launchMenu();
		assertEquals(3, prefs().getInt("AppLaunchCounter", 0));
		assertNotNull(review);
		assertEquals("Please review Robot Maze", shadowOf(review).getTitle().toString());
		assertEquals("Never", review.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		assertEquals("Later", review.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		review.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().startsWith("market://details?id=com.bravalia.robomaze"));
		assertFalse(review.isShowing());
	}

	@Test
	public void reviewPromptCountsChecksAndHonoursLaterAndNever() {
		// Three launches reach the prompt. Later then resets remindToReviewLaterCounter to 0, so
		// three more launches are needed before the prompt shows again.
		assertNull(launchMenu());
		assertNull(launchMenu());
		AlertDialog review = launchMenu();
		assertNotNull(review);
		review.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals(0, reviewPrefs().getInt("remindToReviewLaterCounter", -1));

		assertNull(launchMenu());
		assertNull(launchMenu());
		review = launchMenu();
		assertNotNull(review);
		// Cancelling, as the back key would, leaves the counter at 0 just as Later does, and the
		// prompt returns after another three launches.
		review.cancel();
		idle();
		assertEquals(0, reviewPrefs().getInt("remindToReviewLaterCounter", -1));

		assertNull(launchMenu());
		assertNull(launchMenu());
		review = launchMenu();
		assertNotNull(review);
		// Never stores promptToReviewNever. After that, three more launches, which were enough to
		// reach the prompt before, open nothing.
		review.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(reviewPrefs().getBoolean("promptToReviewNever", false));
		for (int i = 0; i < 3; i++) {
			assertNull(launchMenu());
		}
	}

	@Test
	public void backAsksToQuitYesClosesNoStays() {
		SelectionActivity menu = launch();
		// The menu consumes back and shows a Quit? dialog instead of closing.
		assertTrue(menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog quit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Quit?", shadowOf(quit).getTitle().toString());
		// No dismisses the dialog and leaves the activity running; a second back opens a new
		// dialog whose Yes finishes the activity.
		quit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(quit.isShowing());
		assertFalse(menu.isFinishing());

		menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		quit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Yes", quit.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		quit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(menu.isFinishing());
	}

	@Test
	public void otherAppOpensItsStorePageOnGoogleAndAmazon() {
		SelectionActivity menu = launch();
		button(menu, "Other App").performClick();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The trailing & shows the store link carries further query parameters after the package
		// id.
		assertTrue(intent.getDataString().startsWith("market://details?id=com.bravalia.quadword&"));

		// With the manufacturer set to Amazon, a fresh launch opens the Amazon appstore link with
		// the _kindle package instead.
		ShadowBuild.setManufacturer("Amazon");
		menu = launch();
		button(menu, "Other App").performClick();
		assertEquals("amzn://apps/android?p=com.bravalia.quadword_kindle",
				shadowOf(menu).getNextStartedActivity().getDataString());
	}

	@Test
	public void signInDisablesTheGPlusButtonFailureEnablesItAndATapSignsIn() {
		SelectionActivity menu = launch();
		View gplus = menu.findViewById(R.id.gplusButton);
		// Sign-in starts during setup, and the button stays disabled while it runs.
		assertFalse(gplus.isEnabled());
		// the stand-in never fails: the failure is the game service's call
		menu.onSignInFailed();
		assertTrue(gplus.isEnabled());
		// Tapping Achievements while signed out starts sign-in again, which disables the button.
		button(menu, "Achievements").performClick();
		idle();
		assertFalse(gplus.isEnabled());

		menu.onSignInFailed();
		// The G+ button itself also starts sign-in; after idle, sign-in has completed and the
		// button stays disabled.
		gplus.performClick();
		idle();
		assertFalse(gplus.isEnabled());
		// signed in: Achievements now opens the game service's screen
		button(menu, "Achievements").performClick();
		// The achievements screen is started for result, so it is read from the for-result queue
		// rather than the plain one.
		assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shadowOf(menu).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void aboutOpensFromTheMenuAndUpReturnsToIt() {
		SelectionActivity menu = launch();
		button(menu, "About").performClick();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());

		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		assertTrue(button(about, "Version 1.0").isShown());
		// Clicking the home item is the Up action. About answers by starting the menu with
		// is_back_button set true.
		shadowOf(about).clickMenuItem(android.R.id.home);
		Intent back = shadowOf(about).getNextStartedActivity();
		assertEquals(SelectionActivity.class.getName(), back.getComponent().getClassName());
		assertTrue(back.getBooleanExtra("is_back_button", false));
	}

	/**
	 * Builds the menu through create, start, resume and visible, then drains the main looper so
	 * work the menu posted has run before any check.
	 */
	private SelectionActivity launch() {
		SelectionActivity menu = Robolectric.buildActivity(SelectionActivity.class).setup().get();
		idle();
		return menu;
	}

	/** Starts the menu once more; returns the review prompt it opened, or null. */
	private AlertDialog launchMenu() {
		// Compares the latest dialog before and after one launch. The same object, or a dialog
		// that is no longer showing, means the launch opened no prompt.
		Dialog before = ShadowDialog.getLatestDialog();
		launch();
		Dialog after = ShadowDialog.getLatestDialog();
		return after != before && after.isShowing() ? (AlertDialog) after : null;
	}

	/**
	 * Returns the first view in the window whose text contains label, matched case-insensitively.
	 * found.get(0) throws IndexOutOfBoundsException when no view matches.
	 */
	static View button(Activity activity, String label) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}

	/**
	 * This is the app's own preferences file, where the menu keeps AppLaunchCounter.
	 */
	private SharedPreferences prefs() {
		return app.getSharedPreferences("RoboMaze", 0);
	}

	/**
	 * This separate file, named after the package, holds the review prompt's Later counter and
	 * Never flag.
	 */
	private SharedPreferences reviewPrefs() {
		return app.getSharedPreferences("com.bravalia.robomaze", 0);
	}

	/**
	 * Runs every task queued on the main looper, so clicks and launches take effect before the
	 * next assertion.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
