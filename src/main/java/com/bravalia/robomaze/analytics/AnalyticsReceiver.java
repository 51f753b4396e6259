/*
 * Declares the analytics callbacks the app reports, plus the Page enum, whose constant names
 * GoogleAnalyticsReceiver sends as screen names and event categories.
 */
package com.bravalia.robomaze.analytics;

public interface AnalyticsReceiver {
	enum Page {
		MAZE_PAGE, MAIN_MENU, EXTRAS_MENU, PURCHASING_MENU,LEVEL_MENU, FEEDBACK_PAGE,ABOUT_PAGE, SETTINGS_PAGE,SETTINGS_DIALOG, MORE_MENU;
	}
	
	public void onPageLoaded(Page page);
	public void onPageLoaded(Page page, long ns);
	public void onMazeLoaded(Integer level, Integer round);
	public void onEvent(Page page, String action, String label);
	public void onException(String message, boolean isFatal);
	public void onPurchaseEvent(String sku);

}
