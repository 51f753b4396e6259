/*
 * Turns each analytics callback into a Google Analytics hit. Every method casts the stored
 * Application to RoboMazeApp, fetches its APP_TRACKER, and sends one built hit. The timed page
 * overload sends two hits, and purchases go through the generic event path.
 */
package com.bravalia.robomaze.analytics;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.bravalia.robomaze.RoboMazeApp;

import java.util.concurrent.TimeUnit;

//As of right now, a Primary AnalyticsReceiver that Pushes events to Google Analytics
public class GoogleAnalyticsReceiver implements AnalyticsReceiver {

	private Context ctx;
	private final Application app;

	public GoogleAnalyticsReceiver(Context ctx,Application app) {
		this.ctx = ctx;
		this.app = app;
	}


	@Override
	public void onPageLoaded(Page page) {
		// The cast requires the Application passed in to be a RoboMazeApp. page must be non-null,
		// since name() is called on it.
		Tracker t = ((RoboMazeApp) app).getTracker(RoboMazeApp.TrackerName.APP_TRACKER);
		t.setScreenName(page.name());
		t.send(new HitBuilders.AppViewBuilder().build());
	}
	
	@Override
	public void onMazeLoaded (Integer level, Integer round) {
		Tracker t = ((RoboMazeApp) app).getTracker(RoboMazeApp.TrackerName.APP_TRACKER);
		// A null level or round is joined in as the text "null", for example "Level: null".
		t.send(new HitBuilders.EventBuilder()
	     .setCategory("MAZE_LOADED")
	     .setAction("Level: "+level)
	     .setLabel("Round: "+round)
	     .build());
	}


	@Override
	public void onPageLoaded(Page page, long ns) {
		// Sends the plain screen view first, then the timing hit below.
		this.onPageLoaded(page);
		Tracker t = ((RoboMazeApp) app).getTracker(RoboMazeApp.TrackerName.APP_TRACKER);
		// The conversion truncates toward zero: 2,500,000,000 ns becomes 2 seconds, and any load
		// under one second becomes 0.
		long seconds = TimeUnit.SECONDS.convert(ns, TimeUnit.NANOSECONDS);
		t.send(new HitBuilders.TimingBuilder()
		.setCategory("LOAD_TIME")
		.setValue(seconds)
		.setVariable(page.name()+"_LOADING_TIME")
		.build());
	}

	@Override
	public void onEvent(Page page, String action, String label) {
		Tracker t = ((RoboMazeApp) app).getTracker(RoboMazeApp.TrackerName.APP_TRACKER);
		t.send(new HitBuilders.EventBuilder()
	     .setCategory(page.name())
	     .setAction(action)
	     .setLabel(label)
	     .build());
		
	}

	@Override
	public void onException(String message, boolean isFatal) {
		Tracker t = ((RoboMazeApp) app).getTracker(RoboMazeApp.TrackerName.APP_TRACKER);
		t.send(new HitBuilders.ExceptionBuilder()
	     .setDescription(message)
	     .setFatal(isFatal)
	     .build());
		
	}


	@Override
	public void onPurchaseEvent(String sku) {
		// Sent as an ordinary event with category PURCHASING_MENU, action "Purchase Success" and
		// the SKU as its label.
		onEvent(Page.PURCHASING_MENU, "Purchase Success", sku);
		
	}

}
