/*
 * Keeps one process-wide instance that relays each analytics callback to a list of receivers.
 * getInstance builds the instance on its first call, and the constructor fills the list with one
 * Google Analytics receiver. Each event method then passes its arguments unchanged to the
 * receivers, in insertion order.
 */
package com.bravalia.robomaze.analytics;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AnalyticsManager implements AnalyticsReceiver {
	/**
	 * Typed as the interface, so callers of getInstance see only the AnalyticsReceiver methods.
	 */
	private static AnalyticsReceiver instance = null;
	/**
	 * Filled once, by the constructor; nothing in this class removes entries.
	 */
	List<AnalyticsReceiver> receivers = new ArrayList<AnalyticsReceiver>();
	
	
	private AnalyticsManager(Context ctx,Application app) {
		GoogleAnalyticsReceiver googleReceiver = new GoogleAnalyticsReceiver(ctx,app);
		receivers.add(googleReceiver);
	}
	
	
	/**
	 * Synchronized so two threads cannot both see null and build two managers. Only the first
	 * call's ctx and app are used; later arguments are ignored.
	 */
	public static synchronized AnalyticsReceiver getInstance(Context ctx, Application app) {
		if (instance == null) {
			instance = new AnalyticsManager(ctx,app);
		}
		return instance;
	}
	
	//Push events to every AnalyticsReceiver in the receivers list
	public void onPageLoaded(Page page) {
		for(AnalyticsReceiver r : receivers) {
			r.onPageLoaded(page);
		}
		
	}
	
	public void onMazeLoaded(Integer level, Integer round) {
		for(AnalyticsReceiver r : receivers) {
			r.onMazeLoaded(level, round);
		}
		
	}
	
	public void onPageLoaded(Page page, long ns) {
		for(AnalyticsReceiver r : receivers) {
			r.onPageLoaded(page, ns);
		}
		
	}
	
	public void onEvent(Page page, String action, String label) {
		for(AnalyticsReceiver r : receivers) {
			r.onEvent(page, action, label);
		}
		
	}

	public void onException(String message, boolean isFatal) {
		for(AnalyticsReceiver r : receivers) {
			r.onException(message, isFatal);
		}
		
	}

	@Override
	public void onPurchaseEvent(String sku) {
		for(AnalyticsReceiver r : receivers) {
			r.onPurchaseEvent(sku);
		}
		
	}
	
	
}
