/*
 * Robolectric tests for the level chooser. The chooser is a three-page ViewPager with one
 * LevelCircle per page and a background texture that follows the page shown. The helpers drive it
 * in order: open() builds it, showPage() jumps to a page, currentCircle() draws the page on screen
 * so its circle positions exist, and tap() touches one of those positions. Only a tap on an open
 * circle starts MainActivity, with the level index in "currentLevel" and resumeGame false.
 */
package com.bravalia.robomaze.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.bravalia.robomaze.CirclePageIndicator;
import com.bravalia.robomaze.LevelCircle;
import com.bravalia.robomaze.LevelInfo;
import com.bravalia.robomaze.LevelInfoSerializer;
import com.bravalia.robomaze.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LevelChooserActivityTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void newGameShowsThreeStationsAndStartsAnOpenLevel() throws Exception {
		SelectionActivity menu = Robolectric.buildActivity(SelectionActivity.class).setup().get();
		SelectionActivityTest.button(menu, "New Game").performClick();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(LevelChooserActivity.class.getName(), intent.getComponent().getClassName());
		// The default of true means this passes only if the extra is present and false.
		assertFalse(intent.getBooleanExtra("com.bravalia.robomaze.activities.resumeGame", true));

		LevelChooserActivity chooser = open(intent);
		ViewPager pager = (ViewPager) chooser.findViewById(R.id.myfivepanelpager);
		assertEquals(3, pager.getAdapter().getCount());
		assertTrue(chooser.findViewById(R.id.indicator) instanceof CirclePageIndicator);
		int[] textures = { R.drawable.texture, R.drawable.texture2, R.drawable.texture3 };
		// Going back to page 0 also checks that the texture follows the page and not only page
		// changes in one direction.
		for (int page : new int[] { 0, 1, 2, 0 }) {
			showPage(chooser, page);
			assertEquals(textures[page], shadowOf(chooser.findViewById(R.id.levelChooserMainLayout).getBackground())
					.getCreatedFromResId());
			// Throws if no page is at the scroll position, so each page switch must have landed.
			currentCircle(chooser);
		}

		LevelCircle circle = currentCircle(chooser);
		// On a fresh game, the second circle is locked: the tap starts nothing.
		tap(circle, 1);
		assertNull(shadowOf(chooser).getNextStartedActivity());
		tap(circle, 0);
		Intent level = shadowOf(chooser).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), level.getComponent().getClassName());
		assertEquals(0, level.getIntExtra("currentLevel", -1));
		assertFalse(level.getBooleanExtra("com.bravalia.robomaze.activities.resumeGame", true));
	}

	@Test
	public void onlyLevelsReachedOrPlayedOpen() throws Exception {
		// With a highest level of 3, academy circles 0 to 2 open and circle 3 does not.
		app.getSharedPreferences("RoboMaze", 0).edit().putInt("highestLevel", 3).commit();
		LevelInfo played = LevelInfoSerializer.edit(app, 7);
		// A played round opens level index 7, shown as circle 2 on the second page, while circle 1
		// beside it stays locked.
		played.setHighestRound(2);
		LevelInfoSerializer.commit(app, played);

		LevelChooserActivity chooser = open(new Intent(app, LevelChooserActivity.class));
		LevelCircle academy = currentCircle(chooser);
		tap(academy, 3);
		assertNull(shadowOf(chooser).getNextStartedActivity());
		tap(academy, 2);
		assertEquals(2, shadowOf(chooser).getNextStartedActivity().getIntExtra("currentLevel", -1));
		// back on the same chooser, another circle starts its own level
		tap(academy, 0);
		assertEquals(0, shadowOf(chooser).getNextStartedActivity().getIntExtra("currentLevel", -1));

		// A fresh chooser, so the earlier tapping has no effect here.
		chooser = open(new Intent(app, LevelChooserActivity.class));
		showPage(chooser, 1);
		LevelCircle alpha = currentCircle(chooser);
		tap(alpha, 1);
		assertNull(shadowOf(chooser).getNextStartedActivity());
		tap(alpha, 2);
		assertEquals(7, shadowOf(chooser).getNextStartedActivity().getIntExtra("currentLevel", -1));
	}

	private static LevelChooserActivity open(Intent intent) {
		LevelChooserActivity chooser = Robolectric.buildActivity(LevelChooserActivity.class, intent).setup().get();
		// Runs whatever is already due, such as the pager's first layout.
		idle(Duration.ZERO);
		return chooser;
	}

	private static void showPage(LevelChooserActivity chooser, int page) {
		((ViewPager) chooser.findViewById(R.id.myfivepanelpager)).setCurrentItem(page, false);
		idle(Duration.ZERO);
	}

	/** The level circle of the page on screen, drawn once so it knows where its circles are. */
	private static LevelCircle currentCircle(LevelChooserActivity chooser) {
		ViewPager pager = (ViewPager) chooser.findViewById(R.id.myfivepanelpager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			// The page whose left edge equals the pager's scroll offset is the one on screen.
			if (page.getLeft() == pager.getScrollX()) {
				// Drawn into a bitmap of the page's own size, since the circle positions are only
				// known after a draw.
				page.draw(new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888)));
				return (LevelCircle) page;
			}
		}
		throw new AssertionError("no page on screen");
	}

	private static void tap(LevelCircle circle, int index) throws Exception {
		Field f = LevelCircle.class.getDeclaredField("circlePoints");
		f.setAccessible(true);
		// Positions come from the last draw, so currentCircle must have run on this page first; an
		// index past the list throws.
		Point at = ((List<Point>) f.get(circle)).get(index);
		long now = SystemClock.uptimeMillis();
		// Down and up at the same point and time make a tap.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			circle.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at.x, at.y, 0));
		}
		// One second of looper time lets any delayed work after the tap, such as starting the
		// level, run before the test checks for it.
		idle(Duration.ofSeconds(1));
	}

	private static void idle(Duration d) {
		shadowOf(Looper.getMainLooper()).idleFor(d);
	}
}
