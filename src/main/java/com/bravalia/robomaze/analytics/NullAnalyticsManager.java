/*
 * Implements every AnalyticsReceiver method with an empty body, so any event passed to it is
 * dropped; it can stand wherever a receiver is expected without sending anything.
 */
package com.bravalia.robomaze.analytics;

//An AnalyticsReceiver that discards all events
public class NullAnalyticsManager implements AnalyticsReceiver {

	public NullAnalyticsManager() {
	}

	@Override
	public void onPageLoaded(Page page) {

	}

	@Override
	public void onPageLoaded(Page page, long ns) {
	}

	public void onMazeLoaded(Integer level, Integer round) {
	}
	
	@Override
	public void onEvent(Page page, String action, String label) {

	}

	@Override
	public void onException(String message, boolean isFatal) {
	}
	
	@Override
	public void onPurchaseEvent(String sku) {}

}
