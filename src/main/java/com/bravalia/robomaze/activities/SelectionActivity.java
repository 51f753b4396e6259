/*
 * Runs the main menu: it confirms quitting on Back, shows startup dialogs one at a time from a
 * queue, and shows a banner ad unless an extra robot was bought. A normal launch queues a review
 * prompt and then a game-service sign-in. Returning from the level chooser with is_back_button
 * skips them, and the prompt's done() callback starts the next queued entry. Purchases go through
 * PurchasingEngine, whose lifecycle and activity-result hooks are forwarded here, and a Santa
 * robot purchase unlocks every extra robot in the "RoboMaze" preferences. Menu buttons start the
 * level chooser, code entry, about screen and achievements.
 */
package com.bravalia.robomaze.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.example.games.basegameutils.GameHelper;
import com.bravalia.appreviewprompt.ReviewPrompt;
import com.bravalia.appreviewprompt.ReviewPromptListener;
import com.bravalia.robomaze.GameCircleActivity;
import com.bravalia.robomaze.PurchasingActivityCallbacks;
import com.bravalia.robomaze.PurchasingEngine;
import com.bravalia.robomaze.R;
import com.bravalia.robomaze.RobotType;
import com.bravalia.robomaze.util.PrefKeys;

import java.util.ArrayList;
import java.util.List;

public class SelectionActivity extends GameCircleActivity 
	implements GameHelper.GameHelperListener, PurchasingActivityCallbacks, ReviewPromptListener {
	
	/**
	 * Kinds of startup dialog; dialogQueue holds them first-in, first-out and doNextDialog shows
	 * them.
	 */
	private enum nextDialog { SIGN_IN, FEEDBACK }
	private List<nextDialog> dialogQueue = new ArrayList<nextDialog>();
	/**
	 * Cap for the stored launch counter, which stops increasing once it reaches this value.
	 */
	private static final int MAX_OPEN_COUNT = 100;
	private PurchasingEngine purchasingEngine;
	
	private AdView adView;
	
	@SuppressLint("InlinedApi")
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    // Back never leaves directly: it opens a yes/no dialog and the key is consumed, and only
	    // Yes finishes the activity; other keys go to the superclass.
	    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
	
	    	int iconValue = android.R.drawable.ic_dialog_alert;
	    	// Above API 10 the theme's alertDialogIcon attribute supplies the icon; older releases
	    	// keep the platform alert icon.
	    	if( Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
	    		TypedValue typedvalueattr= new TypedValue();
	    		getTheme().resolveAttribute(android.R.attr.alertDialogIcon, typedvalueattr, true);
	    		iconValue = typedvalueattr.resourceId;
	    	}
	    	
			new AlertDialog.Builder(this).setIcon(iconValue)
	        .setTitle(R.string.quit)
	        .setMessage(R.string.really_quit)
	        .setPositiveButton(R.string.yes, 
				new DialogInterface.OnClickListener() {
					@Override
				    public void onClick(DialogInterface dialog, int which) {
				        finish();    
				    }
				})
	        .setNegativeButton(R.string.no, null)
	        .show();	        
	    } else {
	    	return super.onKeyDown(keyCode, event);
	    }
	    return true;
	}

	/**
	 * Any one of the four robot purchase flags counts, each defaulting to false; a Santa purchase
	 * sets all four, so it passes too.
	 */
	private boolean isExtraRobotPurchased() {
		SharedPreferences sharedPref = getSharedPreferences(PrefKeys.RoboMaze.name(), 0);
		return sharedPref.getBoolean(PrefKeys.isOrangeRobotPurchased.name(), false) ||
			   sharedPref.getBoolean(PrefKeys.isBlueRobotPurchased.name(), false) ||
			   sharedPref.getBoolean(PrefKeys.isPinkRobotPurchased.name(), false) ||
			   sharedPref.getBoolean(PrefKeys.isSantaRobotPurchased.name(), false);

	}
	
	/**
	 * Shows at most one queued dialog per call and returns without change when the queue is empty
	 * or a change log or review prompt is marked up; the next entry runs only when something calls
	 * this again, such as done().
	 */
	private void doNextDialog() {
		if( dialogQueue.size() == 0 ) {
			return; 
		}
		if( isChangeLogUp || isFeedbackDialogUp ) {
			return;
		}
		// take the oldest queued dialog
		nextDialog dialog = dialogQueue.get(0);
		dialogQueue.remove(0);
		switch( dialog ) {
		case SIGN_IN:
			showSignInDialog(); break;
		case FEEDBACK:
			showFeedbackDialog(); break;
		}
	}
	
	/**
	 * Begins the user-initiated sign-in to the game service.
	 */
	private void showSignInDialog() {
		signIn();
	}
	
	/**
	 * While either flag is true, doNextDialog holds back the queue.
	 */
	private boolean isChangeLogUp = false;
	private boolean isFeedbackDialogUp = false;
	
	private int appLaunchedCount = 0;
	/**
	 * Marks the prompt as up before creating it, so queued entries wait until done() clears the
	 * flag; devices whose manufacturer is AMAZON get a different store link than the rest.
	 */
	private void showFeedbackDialog() {
		isFeedbackDialogUp = true;
		
		// Rate this app with Amazon or Google Play
		if( isAmazonDevice() ) {
			new ReviewPrompt("amzn://apps/android?p=com.bravalia.robomaze", this, "com.bravalia.robomaze", "Robot Maze", this);
		} else {
			new ReviewPrompt("market://details?id=com.bravalia.robomaze&referrer=utm_source%3Dquadword%26utm_medium%3Ddialog",
					this, "com.bravalia.robomaze", "Robot Maze", this);
		} 
		
	}
	
	public void onSantaBuyClick(View v) {
		purchasingEngine.buyProduct( getResources().getString( R.string.santa_robot_sku ) );
	}
	
	/**
	 * Upper-cases the manufacturer before comparing, so any letter case of the name matches.
	 */
	private boolean isAmazonDevice() {
		String manufacturer = Build.MANUFACTURER;
		if(manufacturer.toUpperCase().equals("AMAZON")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Opens another app's store page through a view intent, choosing the store the same way as
	 * isAmazonDevice.
	 */
	public void onQuadWordBuyClick(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		if( isAmazonDevice() )
		    intent.setData(Uri.parse("amzn://apps/android?p=com.bravalia.quadword_kindle"));
		else
			intent.setData(Uri.parse("market://details?id=com.bravalia.quadword&referrer=utm_source%3Drobotmaze%26utm_medium%3Ddialog"));
	    startActivity(intent);
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState )
    {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.selection_activity );
		
		// Created before the lifecycle methods below forward to it: onStart, onResume, onDestroy
		// and onActivityResult all use it.
		purchasingEngine = new PurchasingEngine(this, this);
		
		adView = (AdView)this.findViewById(R.id.adView);
	    // The request is always built, but loadAd runs only when no extra robot is owned;
	    // otherwise the banner is hidden and left unloaded.
	    AdRequest adRequest = new AdRequest.Builder()
	    		.addTestDevice("3E9021F2463D554A210CFE928A9D88E5")
	    		.addTestDevice("3E62512498563EB55A08466364D77EFF")
	    		.addTestDevice("F146BC287C50E2D52D4B44829D1CB5EE")
	    		.addTestDevice("271CD21A223A660A69AB5A124855F721")
	    		.addTestDevice("151FBB719BE73A86D796DA61323CD38E")
	    		.addTestDevice("2FF5A4764E1815C21FE0434EC11C4CC9")
	    		.addTestDevice("518B5D25D28E15ABE19C9488F5A4EAB3")
	    		.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
	    		.build();
	    
	    if( isExtraRobotPurchased() ) {
	    	adView.setVisibility( View.INVISIBLE );
	    } else {
	    	adView.loadAd(adRequest);
	    }
	    

		// Counts this launch in preferences, capped at MAX_OPEN_COUNT.
		appLaunchedCount = incrementAppLaunchedCounter();

		String manufacturer = Build.MANUFACTURER;
		// The custom action-bar view is set only when the manufacturer is not AMAZON.
		if(!manufacturer.toUpperCase().equals("AMAZON")) {
	        final ActionBar actionBar = getSupportActionBar();
	        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE |
	        							ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_USE_LOGO);        
	        actionBar.setCustomView(R.layout.actionbar_selector_view);
        }

		Bundle extras = getIntent().getExtras();

		// Resets the queue and both flags for this instance before deciding which dialogs to show.
		dialogQueue.clear();
		isChangeLogUp = false;
		isFeedbackDialogUp = false;
		if( extras != null ) {
			boolean isBackButtonPressed = extras.getBoolean("is_back_button", false);
			// Arriving from the chooser's Up arrow skips queueing; since the queue was just
			// cleared, doNextDialog returns at once and no dialog appears.
			if( isBackButtonPressed ) {
				doNextDialog();
				return;
			}
		}

		queueUpDialogs();
		doNextDialog();
    }
	
	/**
	 * The review prompt goes first; the sign-in follows it, except on AMAZON devices, and runs
	 * only after done() dequeues it.
	 */
	private void queueUpDialogs() {
    	dialogQueue.add(nextDialog.FEEDBACK);
    	if( !isAmazonDevice() ) {
    		dialogQueue.add(nextDialog.SIGN_IN);
    	}
	}
	
	private int incrementAppLaunchedCounter()
	{
    	SharedPreferences prefs = getSharedPreferences(PrefKeys.RoboMaze.name(), MODE_PRIVATE);		

		int count = prefs.getInt(PrefKeys.AppLaunchCounter.name(), 0);
		// A stored 4 becomes 5, which is saved and returned; once the count reaches 100 nothing is
		// written and 100 is returned.
		if( count < MAX_OPEN_COUNT ) {
			count++;
		    SharedPreferences.Editor prefEditor = prefs.edit();	
		    prefEditor.putInt(PrefKeys.AppLaunchCounter.name(), count);
		    prefEditor.commit();		
		}
		
		return count;
	}
	
    public void onGPlusButtonClick(View v) {
		// Clears both flags so later doNextDialog calls are no longer held back by an earlier
		// prompt.
		isFeedbackDialogUp = false;
		isChangeLogUp  = false;
    	showSignInDialog();
    }
    
    public void onShowAtStartupClick(View v) {
    	boolean isChecked = ((CheckBox) v).isChecked();
    	
    	SharedPreferences prefs = getSharedPreferences(PrefKeys.RoboMaze.name(), MODE_PRIVATE);
    	SharedPreferences.Editor prefEditor = prefs.edit();
    	// Stores the opposite of the checkbox: checked means show, so it writes false to the
    	// don't-show key.
    	prefEditor.putBoolean(PrefKeys.isDontShowChangeLogQWAgain.name(), !isChecked);
    	prefEditor.commit();
    }

    public void enterCode(View v) {
    	final Intent intent = new Intent(this, EnterCodeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
     	startActivity( intent );
    }
    
    public void aboutScreen(View v) {
    	final Intent intent = new Intent(this, AboutActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
     	startActivity( intent );    	
    }
    
    public void showAchievements(View v) {
    	showAchievementOverlay();
    }
    
    @Override 
    public void onResume() {    	
    	super.onResume();
    	// When the manufacturer is not AMAZON, a sign-in is queued only while the displayed flag
    	// is unset; the flag is committed first, so later resumes skip this, and if the review
    	// prompt is still up the entry waits in the queue.
    	String manufacturer = Build.MANUFACTURER;
    	if(!manufacturer.toUpperCase().equals("AMAZON")) {
			SharedPreferences sharedPref = getSharedPreferences("RoboMaze", MODE_PRIVATE);
    		boolean dialogAlreadyDisplayed = sharedPref.getBoolean(PrefKeys.isGoogleDialogAlreadyDisplayed.name(), false);
    		if( ! dialogAlreadyDisplayed ) {
    			// store the value to pref
    		    SharedPreferences.Editor prefEditor = sharedPref.edit();
    			prefEditor.putBoolean(PrefKeys.isGoogleDialogAlreadyDisplayed.name(), true);
        		prefEditor.commit();	
        		
        		dialogQueue.add(nextDialog.SIGN_IN);
        		doNextDialog();
    		}    		
    	}    	
        purchasingEngine.onResume();
        

        // Checked on every resume so a purchase made while away hides the banner; adView.resume
        // runs only while the banner is shown.
        if( isExtraRobotPurchased() ) {
        	adView.setVisibility( View.INVISIBLE );
        } else {
        	adView.resume();
        }
	}
	
	@Override
	public void onPause() {
		super.onPause();
		adView.pause();
	}
	
	
	@Override
	public void onStart() {
		purchasingEngine.onStart();
		super.onStart();
	}
	
	@Override
	public void onDestroy() {
		purchasingEngine.onDestroy();
		super.onDestroy();		
		// Destroy the AdView.
		if (adView != null) {
		  adView.destroy();
		}      
	}
	
	/**
	 * Sets livesRemaining to 3 before opening the chooser; no forceThisPage extra is passed, so
	 * the chooser reopens its last clicked page.
	 */
	public void newGame(View v) {
        // reset the lives for a new game
        SharedPreferences sharedPref = getSharedPreferences("RoboMaze", MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = sharedPref.edit();
		prefEditor.putInt("livesRemaining", 3);
		prefEditor.commit();

        final Intent intent = new Intent(this, LevelChooserActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("com.bravalia.robomaze.activities.resumeGame", false );
		startActivity( intent );
	}

	/**
	 * Re-enables the sign-in button so the user can retry, then drops the connection.
	 */
	@Override
	public void onSignInFailed() {
		ImageButton gplus = (ImageButton) findViewById(R.id.gplusButton);
		gplus.setEnabled( true );
		killConnection();
	}

	/**
	 * Disables the sign-in button while signed in.
	 */
	@Override
	public void onSignInSucceeded() {
		ImageButton gplus = (ImageButton) findViewById(R.id.gplusButton);
		gplus.setEnabled( false );
		 
	}
	
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		// The purchasing engine gets the first chance at the result; only results it does not
		// handle reach the superclass.
		if( !purchasingEngine.handleActivityResult( requestCode, resultCode, data ) ) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onPurchaseUpdate() {
	}

	@Override
	public void onPurchaseSuccess(String sku) {
		// Only the Santa SKU is acted on; other SKUs change nothing here.
		if( sku.equals( getResources().getString( R.string.santa_robot_sku ) ) ) {
			// all extra robots are unlocked at once for Santa robot
			SharedPreferences sharedPref = getSharedPreferences(PrefKeys.RoboMaze.name(), 0);
		    SharedPreferences.Editor prefEditor = sharedPref.edit();	

		    // unlock all of the extra robots
		    prefEditor.putBoolean(PrefKeys.isSantaRobotPurchased.name(), true);
			prefEditor.putBoolean(PrefKeys.isOrangeRobotPurchased.name(), true);
			prefEditor.putBoolean(PrefKeys.isPinkRobotPurchased.name(), true);
			prefEditor.putBoolean(PrefKeys.isBlueRobotPurchased.name(), true);
		    
		    // Also selects the Santa robot as the current robot type.
		    prefEditor.putInt(PrefKeys.CurrentRobotType.name(), RobotType.toInt(RobotType.SANTA) );
		    
		    prefEditor.commit();
			Toast.makeText(this, "Thank you for your purchase!", Toast.LENGTH_SHORT).show();
		} 
	
	}

	@Override
	public void onAlreadyOwned(String sku) {		
	}

	@Override
	public void onInventorySuccess(ArrayList<String> skuList) {
	}
	/**
	 * Called when the review prompt closes; clearing the flag lets doNextDialog show the next
	 * queued entry, which on a normal launch is the sign-in.
	 */
	@Override
	public void done() {
		// review prompt is dismissed
		isFeedbackDialogUp = false;
		doNextDialog();
	}
	
}
