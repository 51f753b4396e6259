/*
 * Shows the level-selection screen as a three-page ViewPager, one page per base with five levels
 * each, and turns a tap on a page's level circle into a level launch. The pager adapter inflates
 * each page and feeds its LevelCircle the highest round of each level and a page-relative highest
 * level, both read from the "RoboMaze" preferences. startLevel maps the tapped slot and the
 * current page to a global level number. It also stores the page so the chooser reopens there, and
 * starts MainActivity only when that level is unlocked. Sound and vibration feedback follow the
 * preference switches read in onCreate.
 */
package com.bravalia.robomaze.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Vibrator;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.bravalia.robomaze.CirclePageIndicator;
import com.bravalia.robomaze.LevelCircle;
import com.bravalia.robomaze.LevelInfo;
import com.bravalia.robomaze.LevelInfoSerializer;
import com.bravalia.robomaze.R;
import com.bravalia.robomaze.SoundManager;
import com.bravalia.robomaze.util.PrefKeys;

import java.util.ArrayList;
import java.util.List;

public class LevelChooserActivity extends ActionBarActivity {
	
	/**
	 * Sound id passed to SoundManager.playSound for tap feedback.
	 */
	public static final int	CLICK_SOUND = 5;
	
	/**
	 * Also the exclusive upper bound for the global level number in startLevel; it equals the
	 * adapter's 3 pages times NUM_LEVELS_PER_SCREEN.
	 */
	public static final int MAX_LEVELS = 15;// three base stations, 5 levels per base station 
	private static final int NUM_LEVELS_PER_SCREEN = 5;
	
	/**
	 * Scratch list that determineHighestRounds refills with the highest round of each level on the
	 * page being built, in level order.
	 */
	private List<Integer> highestRounds = new ArrayList<Integer>();
	
	private MyPagerAdapter mAdapter;
	private CirclePageIndicator mIndicator;
	private SoundManager soundManager;
	private Vibrator mVibrator;
	private boolean isVibrationEnabled = true;

	@Override  
	protected void onCreate( Bundle savedInstanceState )  
	{  
		// Window features must be requested before any content is added, so this runs ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		super.onCreate( savedInstanceState);
		
        setContentView( R.layout.level_chooser_activity );  
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mAdapter = new MyPagerAdapter(this);
		ViewPager myPager = (ViewPager) findViewById(R.id.myfivepanelpager);
		// A negative margin lets neighbouring pages overlap the current one by 50 pixels, with
		// faded edges at the sides.
		myPager.setPageMargin(-50);
		myPager.setHorizontalFadingEdgeEnabled(true);
		myPager.setFadingEdgeLength(100);
		
		myPager.setAdapter(mAdapter);
		mIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
		mIndicator.setViewPager(myPager);
		mIndicator.setLevelChooserActivity(this);
		
		
        // -1 marks the extra as absent; the page saved by setLastClickedPage is then restored,
        // defaulting to the first page.
        int forcedPage = getIntent().getIntExtra("forceThisPage", -1);
        if( forcedPage < 0 ) {
        	myPager.setCurrentItem( determineLastClickedPage() );
        } else {
        	myPager.setCurrentItem( forcedPage );
        }
        
        soundManager = SoundManager.getInstance(this);
        
        SharedPreferences sharedPref = getSharedPreferences("RoboMaze", MODE_PRIVATE);
        // Both switches default to on when they were never saved.
        isVibrationEnabled = sharedPref.getBoolean(PrefKeys.isVibrationEnabled.name(), true);
        boolean isSoundEnabled = sharedPref.getBoolean(PrefKeys.isSoundEnabled.name(), true);
        soundManager.enableSounds(isSoundEnabled);
        
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	}
	
	/**
	 * Picks the screen background from the page index: pages 0 and 1 get their own textures, and
	 * every other index, including the Gamma page 2, gets the third.
	 */
	public void onPageChange(int currentPage) {
		LinearLayout layout = (LinearLayout) findViewById(R.id.levelChooserMainLayout);
		switch(currentPage) {
		case 0:
			layout.setBackgroundResource(R.drawable.texture); break;
			
		case 1: 
			layout.setBackgroundResource(R.drawable.texture2); break;
			
		default:
			layout.setBackgroundResource(R.drawable.texture3); break;
		}
		layout.invalidate();
	}
	
	/**
	 * Reads the page written by setLastClickedPage; 0 when nothing was saved yet.
	 */
	private int determineLastClickedPage() {
		SharedPreferences sharedPref = getSharedPreferences("RoboMaze", MODE_PRIVATE);
		return sharedPref.getInt("lastClickedPage", 0);
	}
	
	/**
	 * Highest unlocked global level, 1 if never stored; the adapter's Gamma override can raise the
	 * stored value to 11.
	 */
	private int determineHighestLevel() {
		int value = 1;
		SharedPreferences sharedPref = getSharedPreferences("RoboMaze", 0);
		value = sharedPref.getInt("highestLevel", 1);
		return value;
	}
	
	/**
	 * Plays the click and, if enabled, vibrates for 30 ms, then freezes the pager so the page
	 * cannot change while the level launches.
	 */
	public void onPlayClickSound() {
		soundManager.playSound(CLICK_SOUND, 1f);
		if( isVibrationEnabled ) {
			mVibrator.vibrate(30);
		}
		
        // ignore further touches on the pager
        final ViewPager myPager = (ViewPager) findViewById(R.id.myfivepanelpager);
        // Consuming every touch stops further swipes for as long as this listener stays installed
        // on the pager.
        myPager.setOnTouchListener(new View.OnTouchListener() {
 
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Re-selects the current page without smooth scrolling so the pager settles on the page it
        // is showing.
        myPager.setCurrentItem(myPager.getCurrentItem(), false);          
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean retValue;

	    switch (item.getItemId()) {
	        // The Up arrow returns to the menu with is_back_button set, which there skips the
	        // startup dialogs; CLEAR_TOP pops activities above an existing menu instance.
	        case android.R.id.home:   
	        	final Intent intent = new Intent(this, SelectionActivity.class);
	        	intent.putExtra("is_back_button", true);
	        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        	startActivity( intent );
	        	retValue = true;
	            break;
	        default:
	            retValue = super.onOptionsItemSelected(item);
	    }
	    return retValue;      
	}
	
	/**
	 * Persists the pager's current page and returns it, so startLevel both remembers where the
	 * user was and uses the same page to compute the level.
	 */
	private int setLastClickedPage() {
        final ViewPager myPager = (ViewPager) findViewById(R.id.myfivepanelpager);
        int currentPage = myPager.getCurrentItem();
        
    	// save the current page 
        SharedPreferences sharedPref = getSharedPreferences("RoboMaze", MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = sharedPref.edit();
		
		prefEditor.putInt("lastClickedPage", myPager.getCurrentItem());
		prefEditor.commit();  
		
		return currentPage;
	}
	
	public void startLevel(int levelToStart) {
		int currentPage = setLastClickedPage();
		
		// levelToStart is the slot within the page; slot 2 on page 1 gives 2 + 1*5 = 7.
		int theLevel = levelToStart + currentPage * NUM_LEVELS_PER_SCREEN;
		
		// Indices at or past 15 lie outside the three pages and are ignored.
		if( theLevel < MAX_LEVELS ) {
			
			// A level stays locked when it lies beyond the stored highest level and has no
			// recorded round; a level with any round played opens even above that mark.
			LevelInfo li = LevelInfoSerializer.edit(getApplicationContext(), theLevel);

			// launch the next activity (level view)
			if( theLevel > determineHighestLevel() && li.getHighestRound() == 0 ) {
				// don't launch into the level
			} else {
				Intent intent = new Intent(this, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Requests a fresh start of the level rather than a resumed game, and passes the
				// tap moment in nanoseconds under preMainActivityLoadTime.
				intent.putExtra("com.bravalia.robomaze.activities.resumeGame", false );
				intent.putExtra("currentLevel", theLevel);
				intent.putExtra(PrefKeys.preMainActivityLoadTime.name(), System.nanoTime());
				startActivity( intent );
			}
		}
	}
	
	/**
	 * Supplies the three base pages; each instantiateItem call configures the page's LevelCircle
	 * from stored progress.
	 */
	private class MyPagerAdapter extends PagerAdapter {
 
		private LevelChooserActivity lca;
		
        public MyPagerAdapter(LevelChooserActivity levelChooserActivity) {
        	lca = levelChooserActivity;
        }
 
        @Override
        public int getCount() {
            return 3;
        }
 
        @Override
        public Object instantiateItem(View collection, int position) {
            LayoutInflater inflater = (LayoutInflater) collection.getContext()
                        .getSystemService(LAYOUT_INFLATER_SERVICE);
            
            // These defaults give Alpha and Gamma their second line; only the Academy page
            // replaces it, and pages 1 and 2 share one layout.
            int resId = 0;
            String baseName = "";
            String baseSecondLine = "Space Station";
            LevelCircle.BASE base = LevelCircle.BASE.ALPHA;
            switch (position) {
            case 0:
                resId = R.layout.level_chooser_page0;
                baseName = "Robot";
                baseSecondLine = "Academy";
                base = LevelCircle.BASE.ACADEMY;
                break;
            case 1:
                resId = R.layout.level_chooser_page1;
                baseName = "Alpha";
                base = LevelCircle.BASE.ALPHA;
                break;
            case 2:
                resId = R.layout.level_chooser_page1;
                baseName = "Gamma";
                base = LevelCircle.BASE.GAMMA;
                break;
            }
            View view = inflater.inflate(resId, null);
            
            ((ViewPager) collection).addView(view, 0);
            LevelCircle lc = (LevelCircle) findViewById(R.id.levelCircle1);
            lc.setLevelChooserActivity(lca);
            lc.setBase(base);
            lc.setBaseName(baseName);
            lc.setBaseNameLineTwo(baseSecondLine);
            lc.setCurrentPage(position);
            
            // Refills the shared highestRounds list; it is handed to the circle right away, so
            // each page's circle gets the same list object, later refilled for other pages. It
            // runs first, as its Gamma override can raise the highest level read below.
            determineHighestRounds( position );
            int highestLevel = determineHighestLevel();
            // Makes the level page-relative: a stored highest level of 11 on the Gamma page,
            // position 2, becomes 11 - 10 = 1.
            highestLevel -= position*NUM_LEVELS_PER_SCREEN;
            
            lc.setHighestRounds( highestRounds );
            lc.setHighestLevel( highestLevel );
            return view;
        }
        
        private void determineHighestRounds(int position) {
        	// Gamma station is a special case, where it's only unlocked if we get five rounds in station 2.
            determineGammaStationOverride();
        	
        	highestRounds.clear();
        	// Covers the page's five global levels, for example 5 through 9 for position 1.
        	for(int i=position*NUM_LEVELS_PER_SCREEN; i<(position+1)*NUM_LEVELS_PER_SCREEN; i++) {
        		LevelInfo li = LevelInfoSerializer.edit(getApplicationContext(), i);
        		highestRounds.add( li.getHighestRound() );
        	}
        }
        
        private void determineGammaStationOverride() {
        	
	        // Level index 9 is the last level of the Alpha page.
	        LevelInfo li = LevelInfoSerializer.edit(getApplicationContext(), 9);
	        int highestLevel = determineHighestLevel();
        	// All three must hold before highestLevel is raised to 11: five rounds on level 9, a
        	// stored highest level of 9 or 10, and the unlock flag set.
        	if( li.getHighestRound() == 5 &&
				( (highestLevel == 9) || (highestLevel == 10) ) )  {
				
        		SharedPreferences sharedPref = getSharedPreferences("RoboMaze", 0);
        		boolean isGammaStationUnlocked = sharedPref.getBoolean(PrefKeys.isGammaStationUnlocked.name(), false);
        		if( isGammaStationUnlocked ) {
        			// store the value to pref
    			    SharedPreferences.Editor prefEditor = sharedPref.edit();
        			prefEditor.putInt("highestLevel", 11);
            		prefEditor.commit();	
        		}
        	}
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the inflated view itself as the page key, so an identity
            // comparison is enough.
            return view == object;
        }

        @Override
        public Parcelable saveState() {
            // No pager state is saved; pages are rebuilt from preferences each time.
            return null;
        }

    }
}
