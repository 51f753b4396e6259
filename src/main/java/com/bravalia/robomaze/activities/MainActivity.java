package com.bravalia.robomaze.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.example.games.basegameutils.GameHelper;
import com.bravalia.robomaze.AchieveButtonManager;
import com.bravalia.robomaze.ButtonManagerHint;
import com.bravalia.robomaze.ButtonManagerRound;
import com.bravalia.robomaze.ButtonManagerRun;
import com.bravalia.robomaze.Callbacks;
import com.bravalia.robomaze.GameCircleActivity;
import com.bravalia.robomaze.LevelInfo;
import com.bravalia.robomaze.LevelInfoSerializer;
import com.bravalia.robomaze.LevelLoader;
import com.bravalia.robomaze.Music;
import com.bravalia.robomaze.MusicManager;
import com.bravalia.robomaze.PurchasingActivityCallbacks;
import com.bravalia.robomaze.PurchasingEngine;
import com.bravalia.robomaze.R;
import com.bravalia.robomaze.RoboGrid;
import com.bravalia.robomaze.RobotType;
import com.bravalia.robomaze.SegmentedProgress;
import com.bravalia.robomaze.SettingsCallbacks;
import com.bravalia.robomaze.SoundManager;
import com.bravalia.robomaze.analytics.AnalyticsManager;
import com.bravalia.robomaze.analytics.AnalyticsReceiver;
import com.bravalia.robomaze.exceptions.LevelLoadingException;
import com.bravalia.robomaze.frags.AcademyCompleteDlgFrag;
import com.bravalia.robomaze.frags.EndOfAlphaStationDlgFrag;
import com.bravalia.robomaze.frags.LevelOneRoundOneStartDlgFrag;
import com.bravalia.robomaze.frags.LevelOneRoundThreeStartDlgFrag;
import com.bravalia.robomaze.frags.LevelOneRoundTwoStartDlgFrag;
import com.bravalia.robomaze.frags.NextBaseDlgFrag;
import com.bravalia.robomaze.frags.NoMoreLevelsDlgFrag;
import com.bravalia.robomaze.frags.PowerDrainedDlgFrag;
import com.bravalia.robomaze.frags.SettingsDlgFrag;
import com.bravalia.robomaze.model.Board;
import com.bravalia.robomaze.model.Level;
import com.bravalia.robomaze.util.PrefKeys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Main class for the application
 * 
 * First opens the file containing the levels and buttons Then calls the grid to
 * set the level.
 * 
 */
public class MainActivity extends GameCircleActivity implements Callbacks,
		SettingsCallbacks, PurchasingActivityCallbacks, GameHelper.GameHelperListener {

	private static final long TEN_MINUTES_IN_NANO = 600000000000L;
	private static final long ONE_HOUR_IN_NANO = 3600000000000L;

	// Shared preferences file name
	private static final String STR_ROBOMAZE = "RoboMaze";
	private static final String STR_COM_BRAVALIA_ROBOMAZE_EXTRA_RESUME_GAME = "com.bravalia.robomaze.activities.resumeGame";

	// Achievement identifiers
	private static final String STR_FIRST_MAZE_COMPLETED = "first_maze_complete";
	private static final String STR_FIRST_LEVEL_COMPLETED = "first_level_complete";
	private static final String STR_PLAY_ONE_HOUR = "play_one_hour";
	private static final String STR_DEDICATE_TO_MASTERING = "dedication";
	private static final String STR_USED_FIRST_HINT = "used_first_hint";
	private static final String STR_TOOLKIT_ONE_ACQUIRED = "toolkit_1_acquired";
	private static final String STR_TOOLKIT_TWO_ACQUIRED = "toolkit_2_acquired";
	private static final String STR_TOOLKIT_THREE_ACQUIRED = "toolkit_3_acquired";
	private static final String STR_TOOLKIT_FOUR_ACQUIRED = "toolkit_4_acquired";
	private static final String STR_TOOLKIT_FIVE_ACQUIRED = "toolkit_5_acquired";
	private static final String STR_TRAINING_STATION_COMPLETE = "training_complete";
	private static final String STR_ALPHA_STATION_COMPLETE = "alpha_station_complete";
	private static final String STR_GAMMA_STATION_COMPLETE = "gamma_station_complete";

	// Used for level selection
	private Integer currentRound = 0;
	private Integer currentLevel = 0;

	private Level level = null;

	public static final int MAX_LEVELS = 15;
	public static final int MAX_ROUNDS = 5;
	public static final int DEFAULT_ROBOT_SPEED = 5;

	private RoboGrid roboGrid;

	private AchieveButtonManager achieveButtonManager;
	private ButtonManagerHint hintButtonManager;
	private ButtonManagerRound roundButtonManager;

	private Toast stuckToast;

	// Game time we are tracking. the cumulativeGameTime is set in shared prefs
	// when we leave the
	// main game activity. We add it to the inGameTime to get the total game
	// time.
	private long inGameTime = 0;
	private List<Toast> queuedToasts = new ArrayList<Toast>();

	private long cumulativeGameTime = 0;

	private Vibrator mVibrator;

	private boolean isHintUsedOnThisProgram = false;

	private boolean isSoundEnabled = true;

	private boolean isDialogUp = false;

	private boolean isVibrationEnabled = true;

	PurchasingEngine purchasingEngine;

	/**
	 * Purchasing engine of the currently shown dialog, if any
	 */
	private PurchasingEngine dialogPurchasingEngine;

	// Sound manager for sound effects
	private SoundManager soundManager;

	// The background music
	private Music music;

	// Manages the run button and its pointy hand
	private ButtonManagerRun runButtonManager;

	private int backgroundStreamID;

	// Sounds
	public static final int BACKGROUND_MUSIC = 1;
	public static final int BOUNCE_SOUND = 2;
	public static final int POWER_UP_SOUND = 3;
	public static final int BATTERY_LOW_SOUND = 4;
	public static final int CLICK_SOUND = 5;
	public static final int GAME_OVER_SOUND = 6;
	public static final int GAME_COMPLETE_SOUND = 7;
	public static final int HOHOHO_SOUND = 8;
	public static final int JINGLE_BELL_SOUND = 9;

	// The ad banner
	private AdView adView;

	// Map to hold strings displayed in the toast message when the user selects
	// a new robot speed
	private Map<Integer, String> roboSpeedValues = new HashMap<Integer, String>(
			10);

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setDialogPurchasingEngine(PurchasingEngine purchasingEngine) {
		this.dialogPurchasingEngine = purchasingEngine;
	}

	/**
	 * Recursively releases the drawable callbacks of a view and removes the
	 * children of view groups
	 * 
	 * @param view
	 *            the view to unbind the drawables from
	 */
	private void unbindDrawables(View view) {
		// Clearing drawable callbacks and removing children lets the view tree be released once
		// the activity is destroyed.
		if (view.getBackground() != null)
			view.getBackground().setCallback(null);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			((ViewGroup) view).removeAllViews();
		}
	}

	/**
	 * Call this to start a new piece of background music
	 * 
	 * @param rawResourceId
	 *            the raw resource id of the music file
	 */
	public void newMusic(int rawResourceId) {
		music = new MusicManager(this, rawResourceId);
		music.setLooping(true); // Loop through the background music
		music.setVolume(0.5f); // Starting volume isn't too loud
	}

	private void showTemporaryToast(String heading, String contents) {
		showTemporaryToast(heading, contents, Toast.LENGTH_SHORT);
	}

	private void showTemporaryToast(String heading, String contents,
			int duration) {
		// Get the layout inflater
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.custom_toast,
				(ViewGroup) findViewById(R.id.toast_layout_root));
		TextView headingView = (TextView) layout.findViewById(R.id.heading);
		headingView.setText(heading);
		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(contents);
		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.FILL_HORIZONTAL, 0, 0);
		toast.setDuration(duration);
		toast.setView(layout);
		toast.show();
		// Kept so later cancelQueuedToasts can dismiss it early.
		queuedToasts.add(toast);
	}

	/**
	 * Method called when the Hint button is clicked
	 * 
	 * @param view
	 *            the button view
	 */
	public void onUseHint(View view) {
		// Clicks are ignored while the hint button is disabled, for example while a program runs.
		if (findViewById(R.id.hintButton).isEnabled()) {
			// No hints left, so start the purchase flow
			if (hintButtonManager.noHintsRemaining()) {
				// Tell hint button and achievement button manager that the user
				// has started purchase flow. If the user purchases successfully
				// the hint button will be in purchased hints mode If the user
				// cancels, the hint button will be in normal mode.
				hintButtonManager.onPurchaseFlowStart();
				achieveButtonManager.onPurchaseFlowStart();
				purchasingEngine
						.buyProduct(getResources().getString(R.string.ten_hints_sku));

			} else {
				// roboGrid.onUseHint returns false when no box is left to hint, meaning the
				// program is already complete.
				if (roboGrid.onUseHint()) {
					try {
						hintButtonManager.onUseHint();
						isHintUsedOnThisProgram = true;
					} catch (Exception e) {
					}

					// Must have been the last hint
					if (roboGrid.isHintedEveryBox()) {
						hintButtonManager.onCompleteProgramEntered();
						achieveButtonManager.onCompleteProgramEntered();
					}
				} else {
					hintButtonManager.onCompleteProgramEntered();
					achieveButtonManager.onCompleteProgramEntered();
					showTemporaryToast("Program Complete",
							"Press the run button below");
				}
			}
		}
	}

	/**
	 * Click handler for displaying the settings dialog
	 * 
	 * @param view
	 *            the settings button
	 */
	public void onSettingsButtonClick(View view) {
		// Do this so the grid will not conflict with the fragment
		roboGrid.pause();
		isDialogUp = true;
		showSettingsDialog();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		super.onCreate(savedInstanceState);

		// Popup for showing loading screen while the level is set up
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Loading...");
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.show();

		// Get the time we went into the game. This is so we know how much time
		// we were in the game for the achievements like "dedication"
		inGameTime = System.nanoTime();
		SharedPreferences sharedPref = getSharedPreferences(STR_ROBOMAZE, MODE_PRIVATE);
		cumulativeGameTime = sharedPref
				.getLong("cumulativeGameTime", 0);

		// Create a new purchasing engine
		purchasingEngine = new PurchasingEngine(this, this);

		boolean resumeGame = getIntent().getBooleanExtra(
				STR_COM_BRAVALIA_ROBOMAZE_EXTRA_RESUME_GAME, false);

		if (resumeGame) {
			determineCurrentRound(sharedPref);
			determineCurrentLevel(sharedPref);
		} else {
			// If we aren't resuming a game start at round 1.
			currentRound = 0;
			currentLevel = determineLevel();
		}

		// Set the volume control stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		soundManager = SoundManager.getInstance(this);

		// Get settings
		isSoundEnabled = sharedPref.getBoolean(PrefKeys.isSoundEnabled.name(), true);
		soundManager.enableSounds(isSoundEnabled);

		isVibrationEnabled = sharedPref.getBoolean(
				PrefKeys.isVibrationEnabled.name(), true);

		boolean isScreenTimeoutDisabled = sharedPref.getBoolean(
				PrefKeys.isScreenTimeoutDisabled.name(), true);
		if (isScreenTimeoutDisabled) {
			disableScreenTimeout();
		} else {
			enableScreenTimeout();
		}

		// Set up the text labels for the user to configure the robot speed
		setupRoboSpeedValueStrings();

		int robotSpeedValue = sharedPref.getInt(PrefKeys.robotSpeed.name(),
				DEFAULT_ROBOT_SPEED);
		setContentView(R.layout.main_activity);

		adView = (AdView) this.findViewById(R.id.adView);
		// Create an ad request. Check logcat output for the hashed device ID to
		// get test ads on a physical device.
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice("3E4F4DCBF4D9BC5FBDDA1177C8F3151E")
				.addTestDevice("3EABEF4204E1B3552BBDADBBBA2B2B83")
				.addTestDevice("F1B26DDFA6DA5E0DF870CF2B0CBC04ED")
				.addTestDevice("2733E973F4933C5FA18CFE878610204E")
				.addTestDevice("1569017FFF7A3DE359FAD99C5D8D5EEB")
				.addTestDevice("519213F091AA8237ABD70EA96B38EB8C")
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();

		// Start loading the ad in the background.
		if (isExtraRobotPurchased()) {
			adView.setVisibility(View.INVISIBLE);
		} else {
			adView.loadAd(adRequest);
		}
		try {
			// Levels are 0-indexed and MAX_LEVELS is 15, so 0..14 are loadable; a resumed level of
			// 15 or more sends the user back to the selection screen instead.
			if (currentLevel < MAX_LEVELS) {
				level = LevelLoader.loadLevel(currentLevel, getAssets());
			} else {
				// Just go back to the start of the game here.
				Intent intent = new Intent(this, SelectionActivity.class);

				// Clear level selection activity from the stack because we want
				// if the user returns from game to arrive at level
				// selection screen
				intent.putExtra("is_back_button", true);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

			}
		} catch (LevelLoadingException e) {
			e.printStackTrace();
		}

		roboGrid = (RoboGrid) findViewById(R.id.roboGrid1);
		setRobotSpeed(robotSpeedValue);
		// Very important we call roboGrid.setMainActivity before
		// roboGrid.initBoard so we are able to control gridview from pressing
		// buttons
		roboGrid.setMainActivity(this);
		// setMainActivity must run before initBoard so the grid can reach this activity from the
		// moment the board is built; rounds.get(currentRound) assumes level was loaded above,
		// which is not the case when currentLevel is 15 or more or loading threw.
		List<Board> rounds = level.getRounds();
		// Round is 0 indexed
		Board board = rounds.get(currentRound);
		roboGrid.initBoard(board, 100);
		isHintUsedOnThisProgram = false;

		// Set achievement icon square
		setAchievementSquares();

		RobotType currentRobotType = RobotType.fromInt(sharedPref.getInt(
				PrefKeys.CurrentRobotType.name(), RobotType.toInt(RobotType.DEFAULT)));
		if (currentRobotType != RobotType.DEFAULT) {
			roboGrid.setRobotType(currentRobotType);
		}

		// Create the button managers which are used to manage
		// the state (purchase mode, etc...)

		runButtonManager = new ButtonManagerRun(
				(ImageButton) findViewById(R.id.runProgramButton),
				(ImageButton) findViewById(R.id.settingsButton), getResources(),
				(ImageView) findViewById(R.id.pointyHandOnRunButton),
				getApplicationContext());

		hintButtonManager = new ButtonManagerHint(
				(Button) findViewById(R.id.hintButton),
				(TextView) findViewById(R.id.hintQty),
				(RelativeLayout) findViewById(R.id.hintLayout), sharedPref);

		if (resumeGame) {
			hintButtonManager.determineNumOfHintsRemaining();
		}

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO
				| ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP
				| ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.actionbar_extras_view);

		Button achieveButton = (Button) findViewById(R.id.achieveBadge);
		TextView achieveQty = (TextView) findViewById(R.id.achieveQty);
		achieveButtonManager = new AchieveButtonManager(achieveButton,
				achieveQty);
		this.mVibrator = ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE));
		LevelInfo li = LevelInfoSerializer.edit(getApplicationContext(),
				currentLevel);
		roundButtonManager = new ButtonManagerRound(
				(ImageButton) findViewById(R.id.leftButton),
				(ImageButton) findViewById(R.id.rightButton), currentRound, li);
		setLevelAndRoundProgress();
		// Cancel the loading dialog
		progressDialog.cancel();

		// On level one round one we put the user through the introduction
		if ((currentLevel == 0) && (currentRound == 0)) {
			roboGrid.setRoundOneTutorial(true);
			showLevelOneRoundOneDialog();
		}
	}

	/**
	 * Fill a map of text labels that are displayed when the robot speed is
	 * updated. This lets the user know how fast their robot will be going. for
	 * integer keys 0-10
	 */
	private void setupRoboSpeedValueStrings() {
		roboSpeedValues.put(0, "EXTREMELY SLOW");
		roboSpeedValues.put(1, "VERY SLOW");
		roboSpeedValues.put(2, "SLOW");
		roboSpeedValues.put(3, "SLOWER THAN NORMAL");
		roboSpeedValues.put(4, "SLOWER THAN NORMAL");
		roboSpeedValues.put(5, "NORMAL");
		roboSpeedValues.put(6, "FASTER THAN NORMAL");
		roboSpeedValues.put(7, "FASTER THAN NORMAL");
		roboSpeedValues.put(8, "FAST");
		roboSpeedValues.put(9, "VERY FAST");
		roboSpeedValues.put(10, "EXTREMELY FAST");
	}

	private boolean isExtraRobotPurchased() {
		final SharedPreferences sharedPref = getSharedPreferences(
				PrefKeys.RoboMaze.name(), MODE_PRIVATE);
		return sharedPref.getBoolean(PrefKeys.isOrangeRobotPurchased.name(), false)
				|| sharedPref.getBoolean(PrefKeys.isBlueRobotPurchased.name(),
						false)
				|| sharedPref.getBoolean(PrefKeys.isPinkRobotPurchased.name(),
						false)
				|| sharedPref.getBoolean(PrefKeys.isSantaRobotPurchased.name(),
						false);

	}

	/**
	 * Called to set green achievement toolkits Each achievement has a specific
	 * level and round that the tiles will be set on. This method will check if
	 * we have arrived at that level/round but the tile hasn't already been set
	 * before. If this is true, the tile will be set.
	 */
	private void setAchievementSquares() {
		SharedPreferences sharedPref = getSharedPreferences(STR_ROBOMAZE, MODE_PRIVATE);

		// Set level endowment
		if (atLevelFive() && (currentRound == 0)
				&& !sharedPref.getBoolean(PrefKeys.isAwardedAchievementIconLevelFive.name(), false)) {
			roboGrid.setAchievementIconSquare(1, 0);
		}

		if (atLevelSix() && (currentRound == 0)
				&& !sharedPref.getBoolean(PrefKeys.isAwardedAchievementIconLevelSix.name(), false)) {
			roboGrid.setAchievementIconSquare(2, 3);
		}

		if (atLevelTen() && (currentRound == 0)
				&& !sharedPref.getBoolean(PrefKeys.isAwardedAchievementIconLevelTen.name(), false)) {
			roboGrid.setAchievementIconSquare(2, 4);
		}

		if (atLevelTwelve() && (currentRound == 4)
				&& !sharedPref.getBoolean(PrefKeys.isAwardedAchievementIconLevelTwelve.name(), false)) {
			roboGrid.setAchievementIconSquare(0, 4);
		}

		if (atLevelFifteen() && (currentRound == 2)
				&& !sharedPref.getBoolean(PrefKeys.isAwardedAchievementIconLevelFifteen.name(), false)) {
			roboGrid.setAchievementIconSquare(1, 3);
		}
	}

	/**
	 * Handler to process clicks to the achievement badge
	 * 
	 * @param v
	 *            the achievement button which was clicked
	 */
	public void onAchievementButtonClicked(View v) {
		if (findViewById(R.id.achieveBadge).isEnabled()) {
			System.out.println("Achieivement button click");
			showAchievementOverlay();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onResume() {
		purchasingEngine.onResume();

		super.onResume();

		// Hide the ad banner if an extra robot was purchased
		if (isExtraRobotPurchased()) {
			adView.setVisibility(View.INVISIBLE);
		} else {
			adView.resume();
		}
		// An out-of-power state on return shows the game-over dialog instead of resuming the grid.
		if (roboGrid != null) {
			if (roboGrid.isOutOfPower()) {
				showEndOfGameDialog();
			} else {
				roboGrid.resumeThread();
				// The grid stays paused while a dialog is open; dismissing it resumes the grid.
				if (!isDialogUp) {
					roboGrid.resume();
				}
			}
			roboGrid.setIsTutorial(false);
			// Level indices 0..4 are the academy.
			roboGrid.setAcademy(currentLevel < 5);
		}

		// If we are on level one, initiate the tutorial
		if ((currentLevel == 0) && (roboGrid != null)) {
			roboGrid.setIsTutorial(true);
		}

		// If we are on level one round one, initiate the round one tutorial
		if ((currentLevel == 0) && (currentRound == 0) && (roboGrid != null)) {
			roboGrid.setRoundOneTutorial(true);
		}
		startPlayingMusic();
		hintButtonManager.onResume();
		achieveButtonManager.onResume();
	}

	/**
	 * Used to start playing the local music file
	 */
	private void startPlayingMusic() {
		// Any previous player is disposed before a new one is created so only one track plays.
		if (music != null) {
			/**
			 * Clean up previous instance
			 */
			music.dispose();
		}
		// Pick the music that matches the robot in use
		if (roboGrid.getRobotType() == RobotType.SANTA) {
			newMusic(R.raw.jingle_bells_santa);
		} else if (roboGrid.getRobotType() == RobotType.DEFAULT) {
			newMusic(R.raw.stellardrone_eternity);
		} else {
			newMusic(R.raw.stellardrone_light_years);
		}

		// Start the background music. Only if music is enabled
		final SharedPreferences sharedPref = getSharedPreferences(STR_ROBOMAZE,
				MODE_PRIVATE);
		if (music != null) {
			if (sharedPref.getBoolean(PrefKeys.isMusicEnabled.name(), true)) {
				music.play();
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onPause() {
		super.onPause();
		adView.pause();
		if (roboGrid != null) {
			roboGrid.pause();
		}

		saveState();

		cancelQueuedToasts();
		try {
			soundManager.stopSound(backgroundStreamID);
		} catch (Exception e) {
		}
		music.stop();

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onStart() {
		purchasingEngine.onStart();
		super.onStart();
	}

	/**
	 * Call this method when this activity is returning from the game over state
	 * to the main activity state.
	 */
	@Override
	public void continuePlaying() {
		isDialogUp = false;
		roboGrid.resume();

		// Award the first maze achievement when reaching level one's round two
		// if it has not been awarded yet
		if (currentLevel == 0 && currentRound == 1) {
			// Awarding is guarded by a stored flag so the first-maze achievement is unlocked only
			// once across sessions.
			final SharedPreferences sharedPref = getSharedPreferences(
					STR_ROBOMAZE, MODE_PRIVATE);
			if (!sharedPref
					.getBoolean(
							PrefKeys.isFirstMazeAchievementAlreadyAwarded.name(),
							false)) {
				achieveButtonManager.onNewAchievementObtained();

				unlockAchievement(STR_FIRST_MAZE_COMPLETED);

				final SharedPreferences.Editor prefEditor = sharedPref.edit();
				prefEditor
						.putBoolean(
								PrefKeys.isFirstMazeAchievementAlreadyAwarded.name(),
								true);
				prefEditor.commit();
			}
		}
	}

	/**
	 * Used to set the label that will tell the user what level they are on and
	 * to display what round they are on
	 */
	private void setLevelAndRoundProgress() {
		final TextView levelText = (TextView) findViewById(R.id.levelTextView);
		if (levelText != null) {
			// Displayed level numbers are 1-based.
			String levelName = "Level " + String.valueOf(currentLevel + 1);
			levelText.setText(levelName);
		}
		final SegmentedProgress progressbar = (SegmentedProgress) findViewById(R.id.progressBar1);

		if (progressbar != null) {
			progressbar.setProgress(currentRound);
		}

		LevelInfo li = LevelInfoSerializer.edit(getApplicationContext(),
				currentLevel);

		// Only raises the stored highest round, never lowers it, so skipping back keeps forward
		// progress.
		if (li.getHighestRound() < currentRound) {
			li.setHighestRound(currentRound);
			LevelInfoSerializer.commit(getApplicationContext(), li);
		}

		// Get a reference to the shared preferences store for roboMaze.
		// this allows us to display different achievements based on what
		// level the user is currently on. when the user enters a new level
		// we check there here to see if this will trigger an achievement.
		final SharedPreferences sharedPref = getSharedPreferences(STR_ROBOMAZE,
				MODE_PRIVATE);
		final SharedPreferences.Editor prefEditor = sharedPref.edit();

		// Here we check to determine if the achievement has already been
		// triggered,
		// first maze.
		if (currentLevel == 0
				&& currentRound == 1
				&& !sharedPref
						.getBoolean(
								PrefKeys.isFirstMazeAchievementAlreadyAwarded.name(),
								false)) {

			achieveButtonManager.onNewAchievementObtained();

			unlockAchievement(STR_FIRST_MAZE_COMPLETED);

			prefEditor.putBoolean(
					PrefKeys.isFirstMazeAchievementAlreadyAwarded.name(), true);
			prefEditor.commit();
		}

		// Check to see if we have completed the first level, if so we unlock
		// achievement
		if (currentLevel == 1
				&& currentRound == 0
				&& !sharedPref.getBoolean(
						PrefKeys.isFirstLevelAchievementAlreadyAwarded.name(),
						false)) {
			achieveButtonManager.onNewAchievementObtained();

			unlockAchievement(STR_FIRST_LEVEL_COMPLETED);

			prefEditor.putBoolean(
					PrefKeys.isFirstLevelAchievementAlreadyAwarded.name(), true);
			prefEditor.commit();
		}

		// Game time is how much time we've been in the app
		long currentInGameTime = System.nanoTime() - inGameTime;

		// Award the ten minute increments of the one hour achievement
		checkHourAchievement(1, PrefKeys.isOneHourAchieveAwardedIncrementTen.name(),
				currentInGameTime);
		checkHourAchievement(2,
				PrefKeys.isOneHourAchieveAwardedIncrementTwenty.name(), currentInGameTime);
		checkHourAchievement(3,
				PrefKeys.isOneHourAchieveAwardedIncrementThirty.name(), currentInGameTime);
		checkHourAchievement(4,
				PrefKeys.isOneHourAchieveAwardedIncrementForty.name(), currentInGameTime);
		checkHourAchievement(5,
				PrefKeys.isOneHourAchieveAwardedIncrementFifty.name(), currentInGameTime);
		checkHourAchievement(6,
				PrefKeys.isOneHourAchieveAwardedIncrementSixty.name(), currentInGameTime);

		// Award the one hour increments of the five hour achievement
		checkFiveHourAchievement(1, PrefKeys.isFiveHourAchieveAwardedIncrementOne.name(),
				currentInGameTime);
		checkFiveHourAchievement(2, PrefKeys.isFiveHourAchieveAwardedIncrementTwo.name(),
				currentInGameTime);
		checkFiveHourAchievement(3, PrefKeys.isFiveHourAchieveAwardedIncrementThree.name(),
				currentInGameTime);
		checkFiveHourAchievement(4, PrefKeys.isFiveHourAchieveAwardedIncrementFour.name(),
				currentInGameTime);
		checkFiveHourAchievement(5, PrefKeys.isFiveHourAchieveAwardedIncrementFive.name(),
				currentInGameTime);

		// Level index 0 is the tutorial; its round one tutorial is turned off from the second
		// round on.
		if (currentLevel == 0) {
			roboGrid.setIsTutorial(true);
			if (currentRound != 0) {
				roboGrid.setRoundOneTutorial(false);
			}

			if (currentRound == 1) {
				showLevelOneRoundTwoDialog();
			} else if (currentRound == 2) {
				showLevelOneRoundThreeDialog();
			}
		} else {
			roboGrid.setIsTutorial(false);
			roboGrid.setRoundOneTutorial(false);
		}
		roboGrid.setAcademy(currentLevel < 5);

		roundButtonManager.refreshButtons(currentRound, li);
		setBackgroundDrawableOfLayout();
	}

	/**
	 * 
	 * @param incrementNumber
	 *            this is 1 for 10 extra minutes. 2 for 20 extra minutes etc.
	 * @param requiredPreferenceKey
	 *            this is the incremental identifier in our preferences list
	 * @param currentInGameTime
	 *            the time spent in the game since this activity was created
	 */
	private void checkHourAchievement(int incrementNumber,
			String requiredPreferenceKey, long currentInGameTime) {
		// Fires once per 10-minute step of total play time; for example incrementNumber 3 needs
		// more than 1,800,000,000,000 ns (30 minutes) across sessions.
		if (cumulativeGameTime + currentInGameTime > incrementNumber
				* TEN_MINUTES_IN_NANO) {
			final SharedPreferences sharedPref = getSharedPreferences(
					STR_ROBOMAZE, MODE_PRIVATE);
			if (!sharedPref.getBoolean(requiredPreferenceKey, false)) {
				final SharedPreferences.Editor prefEditor = sharedPref.edit();

				achieveButtonManager.onNewAchievementObtained();

				// Reports progress as incrementNumber of 6 steps toward the one-hour achievement.
				unlockAchievement(STR_PLAY_ONE_HOUR, incrementNumber, 6);

				prefEditor.putBoolean(requiredPreferenceKey, true);
				prefEditor.commit();
			}
		}
	}

	/**
	 * 
	 * @param incrementNumber
	 *            this is 1 for one hour. 2 for two hours etc.
	 * @param requiredPreferenceKey
	 *            this is the incremental identifier in our preferences list
	 * @param currentInGameTime
	 *            the time spent in the game since this activity was created
	 */
	private void checkFiveHourAchievement(int incrementNumber,
			String requiredPreferenceKey, long currentInGameTime) {
		// Same scheme in whole hours; incrementNumber 2 needs more than 7,200,000,000,000 ns (two
		// hours).
		if (cumulativeGameTime + currentInGameTime > incrementNumber
				* ONE_HOUR_IN_NANO) {
			final SharedPreferences sharedPref = getSharedPreferences(
					STR_ROBOMAZE, MODE_PRIVATE);
			if (!sharedPref.getBoolean(requiredPreferenceKey, false)) {
				final SharedPreferences.Editor prefEditor = sharedPref.edit();

				achieveButtonManager.onNewAchievementObtained();

				// Reports progress as incrementNumber of 5 steps toward the five-hour achievement.
				unlockAchievement(STR_DEDICATE_TO_MASTERING, incrementNumber, 5);

				prefEditor.putBoolean(requiredPreferenceKey, true);
				prefEditor.commit();
			}
		}
	}

	/**
	 * Saves the game state before leaving the activity
	 */
	@Override
	public void onBackPressed() {
		saveState();
		super.onBackPressed();
	}

	/**
	 * Method used to get Current Level from shared preferences
	 * 
	 * @param sharedPref
	 *            the sharedPref in question
	 */
	private void determineCurrentLevel(SharedPreferences sharedPref) {
		// -1 marks a missing key, so the default of 0 is kept.
		int savedLevel = sharedPref.getInt("currentLevel", -1);
		if (savedLevel != -1) {
			currentLevel = savedLevel;
		}
	}

	/**
	 * Method used to get Current Round from shared preferences
	 * 
	 * @param sharedPref
	 *            the sharedPref in question
	 */
	private void determineCurrentRound(SharedPreferences sharedPref) {
		// -1 marks a missing key, so the default round of 0 is kept.
		int savedRound = sharedPref.getInt("currentRound", -1);
		if (savedRound != -1) {
			currentRound = savedRound;
		}
	}

	/**
	 * Called when a complete program has been entered; updates the run and
	 * hint buttons accordingly
	 */
	@Override
	public void onCompleteProgramEntered() {
		runButtonManager.onCompleteProgramEntered();
		hintButtonManager.onCompleteProgramEntered();
	}

	/**
	 * Call this to start the pointy hand animation on the run button So the
	 * grid view can inform the activity thread that it is time to show the
	 * pointy hand.
	 */
	@Override
	public void onShowPointyHand() {
		runButtonManager.onShowPointyHand();
	}

	/**
	 * Call this when it is time for the pointy finger to descend on the run
	 * button
	 */
	@Override
	public void onTimeToClickRun() {
		runButtonManager.onTimeToClickRun();
	}

	/**
	 * Called when the instruction box is clicked. We simply dismiss all
	 * queued toasts.
	 */
	@Override
	public void onInstructionBoxClick() {
		cancelQueuedToasts();
	}

	/**
	 * Called when the run program button is pressed
	 * 
	 * Disables the hint button while the program is running Tells the program
	 * to start or stop
	 */
	public void onRunProgramClick(View v) {
		// This ensures the pointy finger goes away when the run button is
		// clicked
		// for the first time
		v.clearAnimation();

		// Remove any pending toast messages
		cancelQueuedToasts();

		// If the menu is showing close it
		roboGrid.closeDirectionalMenu();

		// If the robot is running, stop the program
		if (roboGrid.isProgramRunning()) {
			if (stuckToast != null) {
				stuckToast.cancel();
			}
			// Call this to stop the program
			roboGrid.stopProgram();

			// Set the states on buttons to reflect the change that the program
			// is
			// now halted
			runButtonManager.onProgramHalted();
			hintButtonManager.onProgramHalted();
			achieveButtonManager.onProgramHalted();
			roundButtonManager.onProgramHalted();
		} else if (roboGrid.isProgramComplete()) { // Else if the program is
													// complete, run the
													// program
			// Set the states on buttons to reflect the change that the program
			// is
			// now running
			runButtonManager.onProgramRunning();
			hintButtonManager.onProgramRunning();
			achieveButtonManager.onProgramRunning();
			roundButtonManager.onProgramRunning();

			roboGrid.setRunSpeed(determineRunSpeed());

			// Run the program
			roboGrid.runProgram();
		}
	}

	private float determineRunSpeed() {
		// Earlier levels run faster: indices 0..3 get 2.5, 2, 1.5 and 1.25; every later level runs
		// at 1.
		float runSpeed = 1f;
		switch (currentLevel) {
		case 0:
			runSpeed = 2.5f;
			break;
		case 1:
			runSpeed = 2f;
			break;
		case 2:
			runSpeed = 1.5f;
			break;
		case 3:
			runSpeed = 1.25f;
			break;
		default:
			runSpeed = 1f;
		}
		return runSpeed;
	}

	/**
	 * Called when the robot has very little power and a sound should be played.
	 */
	@Override
	public void playBatteryLowSound() {
		soundManager.playSound(BATTERY_LOW_SOUND, 1.0f);
	}

	/**
	 * Called when the robot consumes a powerup
	 */
	@Override
	public void playPowerUpSound() {
		soundManager.playSound(POWER_UP_SOUND, 1.0f);
	}

	/**
	 * Called when the Santa robot lands on the Bomb or Target
	 */
	@Override
	public void playHoHoHoSound() {
		soundManager.playSound(HOHOHO_SOUND, 1.0f);
	}

	/**
	 * Called when the Santa robot lands on a sleigh bell
	 */
	@Override
	public void playJingleBellSound() {
		if (isVibrationEnabled) {
			mVibrator.vibrate(50);
		}

		soundManager.playSound(JINGLE_BELL_SOUND, 1.0f);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}

		// Tell the billing service to stop listening for purchase events
		purchasingEngine.onDestroy();
		super.onDestroy();

		try {
			unbindDrawables(findViewById(R.id.mainLayout));
			// Runs after super.onDestroy; any failure while unbinding is swallowed.
			System.gc();
		} catch (Exception e) {
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void programEndedWithSuccess(int numberOfBombsUsed,
			boolean gotAchievementSquare) {
		// Set the states on buttons to reflect the change that the program
		// is now stopped
		runButtonManager.onProgramEndedWithSuccess();
		hintButtonManager.onProgramEndedWithSuccess();
		achieveButtonManager.onProgramEndedWithSuccess();

		final SharedPreferences sharedPref = getSharedPreferences(STR_ROBOMAZE,
				MODE_PRIVATE);

		if (isHintUsedOnThisProgram
				&& !sharedPref
						.getBoolean(
								PrefKeys.isUsedFirstHintAchievementAlreadyAwarded.name(),
								false)) {
			achieveButtonManager.onNewAchievementObtained();
			unlockAchievement(STR_USED_FIRST_HINT);
			final SharedPreferences.Editor prefEditor = sharedPref.edit();
			prefEditor.putBoolean(
					PrefKeys.isUsedFirstHintAchievementAlreadyAwarded.name(), true);
			prefEditor.commit();
		}

		if (gotAchievementSquare) {
			boolean gotToolkitLevelFive = sharedPref.getBoolean(
					PrefKeys.isAwardedAchievementIconLevelFive.name(), false);
			boolean gotToolkitLevelSix = sharedPref
					.getBoolean(PrefKeys.isAwardedAchievementIconLevelSix.name(), false);
			boolean gotToolkitLevelTen = sharedPref
					.getBoolean(PrefKeys.isAwardedAchievementIconLevelTen.name(), false);
			boolean gotToolkitLevelTwelve = sharedPref
					.getBoolean(PrefKeys.isAwardedAchievementIconLevelTwelve.name(), false);
			boolean gotToolkitLevelFifteen = sharedPref
					.getBoolean(PrefKeys.isAwardedAchievementIconLevelFifteen.name(), false);

			// Check to make sure we have not already obtained this level five
			// toolkit
			if (atLevelFive() && !gotToolkitLevelFive) {
				achieveButtonManager.onNewAchievementObtained();
				unlockAchievement(STR_TOOLKIT_ONE_ACQUIRED);

				final SharedPreferences.Editor prefEditor = sharedPref.edit();
				prefEditor.putBoolean(PrefKeys.isAwardedAchievementIconLevelFive.name(), true);
				prefEditor.commit();
			}

			if (atLevelSix() && !gotToolkitLevelSix) {
				achieveButtonManager.onNewAchievementObtained();
				unlockAchievement(STR_TOOLKIT_TWO_ACQUIRED);

				final SharedPreferences.Editor prefEditor = sharedPref.edit();
				prefEditor.putBoolean(PrefKeys.isAwardedAchievementIconLevelSix.name(), true);
				prefEditor.commit();
			}

			if (atLevelTen() && !gotToolkitLevelTen) {
				achieveButtonManager.onNewAchievementObtained();
				unlockAchievement(STR_TOOLKIT_THREE_ACQUIRED);

				final SharedPreferences.Editor prefEditor = sharedPref.edit();
				prefEditor.putBoolean(PrefKeys.isAwardedAchievementIconLevelTen.name(), true);
				prefEditor.commit();
			}

			if (atLevelTwelve() && !gotToolkitLevelTwelve) {
				achieveButtonManager.onNewAchievementObtained();
				unlockAchievement(STR_TOOLKIT_FOUR_ACQUIRED);

				final SharedPreferences.Editor prefEditor = sharedPref.edit();
				prefEditor.putBoolean(PrefKeys.isAwardedAchievementIconLevelTwelve.name(), true);
				prefEditor.commit();
			}

			if (atLevelFifteen() && !gotToolkitLevelFifteen) {
				achieveButtonManager.onNewAchievementObtained();
				unlockAchievement(STR_TOOLKIT_FIVE_ACQUIRED);

				final SharedPreferences.Editor prefEditor = sharedPref.edit();
				prefEditor.putBoolean(PrefKeys.isAwardedAchievementIconLevelFifteen.name(), true);
				prefEditor.commit();
			}
		}

		// The program finished without error, we now go to the next round
		goToNextRound(100);
	}

	/**
	 * Level indices are 0-based, so level fifteen is index 14; the same shift applies to the
	 * helpers below.
	 */
	private boolean atLevelFifteen() {
		return (currentLevel == 14);
	}

	private boolean atLevelTwelve() {
		return (currentLevel == 11);
	}

	private boolean atLevelTen() {
		return (currentLevel == 9);
	}

	private boolean atLevelSix() {
		return (currentLevel == 5);
	}

	private boolean atLevelFive() {
		return (currentLevel == 4);
	}

	/**
	 * Call when we have finished a round. This resets the grid board and
	 * buttons. Essentially starts the next round identified by currentRound
	 * 
	 * @param batteryLevel
	 *            the starting battery level
	 */
	private void goToNextRound(int batteryLevel) {
		// Only continue if the round was incremented to a new
		// round
		if (incrementRound()) {
			List<Board> rounds = level.getRounds();

			// A new board starts with the given battery: 100 after success, or the reduced power
			// when skipping.
			roboGrid.initBoard(rounds.get(currentRound), batteryLevel);
			isHintUsedOnThisProgram = false;

			// Set any squares
			setAchievementSquares();
		}
	}

	/**
	 * This is used to set a different background drawable for this layout based
	 * on the level the user is on
	 */
	private void setBackgroundDrawableOfLayout() {
		// Set the background image for this layout
		LinearLayout layout = (LinearLayout) findViewById(R.id.mainLayout);

		// Levels 1 to 5
		if (currentLevel < 5) {
			layout.setBackgroundResource(R.drawable.texture);
		}
		// Levels 6 to 10
		else if (currentLevel < 10) {
			layout.setBackgroundResource(R.drawable.texture2);

		} else {
			layout.setBackgroundResource(R.drawable.texture3);
		}

		// Force redraw
		layout.invalidate();
	}

	/**
	 * Goes back to the previous round. This resets the grid board and
	 * buttons for the round identified by currentRound
	 * 
	 * @param batteryLevel
	 *            the starting battery level
	 */
	private void goToPreviousRound(int batteryLevel) {
		// Callers must ensure currentRound is above 0, or rounds.get below receives -1.
		currentRound--;

		setLevelAndRoundProgress();
		List<Board> rounds = level.getRounds();

		roboGrid.initBoard(rounds.get(currentRound), batteryLevel);
		isHintUsedOnThisProgram = false;

		// Set any square
		setAchievementSquares();
	}

	/**
	 * Called when grid view detects that the robot has been moving for awhile
	 * and is getting stuck.
	 */
	@Override
	public void warnUserProgramIsStalled() {
		// Set the states on buttons to reflect the change that the robot
		// is stuck
		runButtonManager.onRobotStuck();
		hintButtonManager.onRobotStuck();
		achieveButtonManager.onRobotStuck();

		showTemporaryToast("Robot Stuck", "Quick, press Stop!");
	}

	/**
	 * Method which increments the round and returns a boolean value indicating
	 * if the increment was performed successfully. This may not be performed if
	 * the last round of the last level was finished
	 * 
	 * @return a boolean value indicating if incrementing the round was
	 *         successful
	 */
	private boolean incrementRound() {
		boolean areMoreLevels = true;

		// There are five rounds per level
		if (currentRound == MAX_ROUNDS - 1) {
			LevelInfo li = LevelInfoSerializer.edit(getApplicationContext(),
					currentLevel);
			li.setHighestRound(currentRound + 1);
			LevelInfoSerializer.commit(getApplicationContext(), li);

			currentRound = 0;
			// currentRound is reset to 0 before incrementLevel so a new level starts at its first
			// round.
			areMoreLevels = incrementLevel();
		} else {
			currentRound++;

		}
		// Only set this if we are successful in incrementing the round
		if (areMoreLevels) {
			setLevelAndRoundProgress();
		}
		return areMoreLevels;

	}

	/**
	 * Records the highest level reached in the preferences
	 */
	private void saveHighestLevel() {
		// Get a reference to the shared preferences store for roboMaze.
		final SharedPreferences sharedPref = getSharedPreferences(STR_ROBOMAZE,
				MODE_PRIVATE);
		final SharedPreferences.Editor prefEditor = sharedPref.edit();
		// Stored 1-based; currentLevel 3 saves highestLevel 4.
		prefEditor.putInt("highestLevel", currentLevel + 1);
		prefEditor.commit();
	}

	/**
	 * Method which increments the level and returns a boolean value indicating
	 * if the increment was performed successfully. This may not be performed if
	 * the number of levels is exceeded
	 * 
	 * @return a boolean value indicating if incrementing the level was
	 *         successful
	 */
	private boolean incrementLevel() {
		boolean areMoreLevels = true;
		final SharedPreferences sharedPref = getSharedPreferences(STR_ROBOMAZE,
				MODE_PRIVATE);
		final SharedPreferences.Editor prefEditor = sharedPref.edit();

		// We've just completed the training station
		if (currentLevel == 4) {
			// Check if the achievement has already been triggered
			if (!sharedPref.getBoolean(
					PrefKeys.isTrainingStationAchievementAlreadyAwarded.name(),
					false)) {
				achieveButtonManager.onNewAchievementObtained();

				unlockAchievement(STR_TRAINING_STATION_COMPLETE);

				prefEditor
						.putBoolean(
								PrefKeys.isTrainingStationAchievementAlreadyAwarded.name(),
								true);
				prefEditor.commit();
			}
		}

		// We've just completed alpha station
		if (currentLevel == 9) {
			if (!sharedPref
					.getBoolean(
							PrefKeys.isAlphaStationAchievementAlreadyAwarded.name(),
							false)) {
				achieveButtonManager.onNewAchievementObtained();

				unlockAchievement(STR_ALPHA_STATION_COMPLETE);

				prefEditor
						.putBoolean(
								PrefKeys.isAlphaStationAchievementAlreadyAwarded.name(),
								true);
				prefEditor.commit();
			}
		}

		// We've just completed gamma station
		if (currentLevel == 14) {
			if (!sharedPref
					.getBoolean(
							PrefKeys.isGammaStationAchievementAlreadyAwarded.name(),
							false)) {

				achieveButtonManager.onNewAchievementObtained();

				unlockAchievement(STR_GAMMA_STATION_COMPLETE);

				prefEditor
						.putBoolean(
								PrefKeys.isGammaStationAchievementAlreadyAwarded.name(),
								true);
				prefEditor.commit();
			}
		}

		// Checked before currentLevel is incremented, so it is false only after finishing level
		// index 14.
		if (!areMoreLevels()) {
			areMoreLevels = false;
			roboGrid.setLevelCompleteCelebration();
			soundManager.playSound(GAME_COMPLETE_SOUND, 1.0f);
			showNoMoreLevelsDialog();
		} else {
			// Both checks use currentLevel + 1 because the increment happens below; the academy
			// dialog takes precedence over the next-base dialog at level index 4.
			if (isFirstTimeFinishingAcademy()) {
				showFinishedAcademyDialog();
			} else if (isLastLevelOfBase()) {
				showNextBaseDialog();
			}

			// Must happen before saveHighestLevel and doNextLevel, which both read the new level.
			currentLevel++;

			roboGrid.setLevelCompleteCelebration();
			// Do the new level
			// Note we only save the level information when there are more levels
			saveHighestLevel();
			doNextLevel();
		}

		return areMoreLevels;

	}

	private void showLevelOneRoundOneDialog() {
		roboGrid.pause();
		isDialogUp = true;
		DialogFragment frag = LevelOneRoundOneStartDlgFrag.newInstance();
		frag.show(getSupportFragmentManager(), "Round One");
	}

	private void showLevelOneRoundTwoDialog() {
		roboGrid.pause();
		isDialogUp = true;
		DialogFragment frag = LevelOneRoundTwoStartDlgFrag.newInstance();
		frag.show(getSupportFragmentManager(), "Round Two");
	}

	private void showLevelOneRoundThreeDialog() {
		roboGrid.pause();
		isDialogUp = true;
		DialogFragment frag = LevelOneRoundThreeStartDlgFrag.newInstance();
		frag.show(getSupportFragmentManager(), "Round Three");
	}

	private void showFinishedAcademyDialog() {
		isDialogUp = true;
		DialogFragment newFragment = AcademyCompleteDlgFrag.newInstance();
		newFragment.show(getSupportFragmentManager(), "Academy Complete");
	}

	private void showNoMoreLevelsDialog() {
		isDialogUp = true;
		DialogFragment newFragment = NoMoreLevelsDlgFrag.newInstance();
		newFragment.show(getSupportFragmentManager(), "Game Complete");
	}

	private void showEndOfAlphaStationDialog() {
		isDialogUp = true;
		DialogFragment newFragment = EndOfAlphaStationDlgFrag.newInstance();
		newFragment.show(getSupportFragmentManager(), "Alpha Station Complete");
	}

	private void showNextBaseDialog() {
		isDialogUp = true;
		DialogFragment newFragment = NextBaseDlgFrag.newInstance();
		newFragment.show(getSupportFragmentManager(), "Next Base");
	}

	/**
	 * Displays the settings dialog that allows user to pause the game
	 */
	private void showSettingsDialog() {
		isDialogUp = true;
		DialogFragment newFragment = new SettingsDlgFrag();

		// Stop the music while the settings are shown
		music.stop();

		newFragment.show(getSupportFragmentManager(), "Settings");
	}

	/**
	 * Returns a boolean value indicating if there are more levels.
	 * 
	 * @return a boolean indicating if there are more levels
	 */
	private boolean areMoreLevels() {
		return ((currentLevel + 1) < MAX_LEVELS);
	}

	private boolean isLastLevelOfBase() {
		// True at level indices 4, 9 and 14, the last level of each group of five.
		return ((currentLevel + 1) % 5 == 0);
	}

	/**
	 * Returns a boolean indicating if the user has just finished the academy
	 * for the first time. This will only return true once; the result is
	 * stored in the shared preferences.
	 * 
	 * @return true if the academy was just finished for the first time
	 */
	private boolean isFirstTimeFinishingAcademy() {
		// Returns true only once: the first time level index 4 is completed, the flag is stored so
		// later calls return false.
		boolean hasJustFinished = true;

		final SharedPreferences sharedPref = getSharedPreferences(STR_ROBOMAZE,
				MODE_PRIVATE);
		boolean hasFinishedAcademy = sharedPref.getBoolean(
				"hasFinishedAcademy", false);

		// currentLevel doesn't get incremented until a little after this method
		// is called. we add one onto the currentLevel variable
		if ((((currentLevel + 1) == 5)) && !hasFinishedAcademy) {
			final SharedPreferences.Editor prefEditor = sharedPref.edit();
			prefEditor.putBoolean("hasFinishedAcademy", true);
			prefEditor.commit();
		} else {
			hasJustFinished = false;
		}
		return hasJustFinished;
	}

	/**
	 * Begins the next level
	 */
	public void doNextLevel() {
		try {
			// Loads the new level and grants one hint the first time it is reached; the LevelInfo
			// flag keeps a hint from being granted twice for the same level.
			if (currentLevel < MAX_LEVELS) {
				level = LevelLoader.loadLevel(currentLevel, getAssets());

				LevelInfo levelInfo = LevelInfoSerializer.edit(
						getApplicationContext(), currentLevel);

				if (levelInfo.getHintEarned()) {
					// Only show the toast if no dialog is up
					if (!isDialogUp) {
						showTemporaryToast(
								getResources().getString(R.string.level_complete),
								getResources().getString(R.string.ready_for_more),
								Toast.LENGTH_LONG);
					}
				} else {
					// Only show the toast if no dialog is up
					if (!isDialogUp) {
						showTemporaryToast(
								getResources().getString(R.string.level_complete),
								getResources().getString(R.string.you_earned_a_hint),
								Toast.LENGTH_LONG);
					}

					// Award a hint for this level and remember it was earned
					hintButtonManager.onNewHintObtained(1);
					levelInfo.setHintEarned(true);

					LevelInfoSerializer.commit(getApplicationContext(),
							levelInfo);

				}
			}
		} catch (LevelLoadingException e) {
		}
	}

	/**
	 * Used to perform a transition back to the SelectionActivity
	 */
	public void returnToMenu() {
		saveState();
		Intent intent = new Intent(this, SelectionActivity.class);
		// Clear level selection activity from the stack because we want if the
		// user returns from game to arrive at level selection screen
		intent.putExtra("is_back_button", true);

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(intent);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// app icon in action bar clicked; goto parent activity.
			saveState();
			// Calls the superclass pause directly, without the pause steps in this class's
			// onPause, before going to the selection screen.
			super.onPause();
			Intent intent = new Intent(this, SelectionActivity.class);
			// Clear level selection activity from the stack because we
			// want if the user returns from game to arrive at level selection
			// screen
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

	/**
	 * Stores the current round, level and game time in the shared
	 * preferences
	 */
	private void saveState() {
		hintButtonManager.onSaveState();
		final SharedPreferences sharedPref = getSharedPreferences(STR_ROBOMAZE,
				MODE_PRIVATE);
		final SharedPreferences.Editor prefEditor = sharedPref.edit();
		prefEditor.putInt("currentRound", currentRound);

		// The level is only written when it is beyond the one the intent started with, so
		// replaying an earlier level never overwrites a later saved level.
		if (determineLevel() < currentLevel) {
			prefEditor.putInt("currentLevel", currentLevel);
		}

		// Marks that there is a saved game
		prefEditor.putBoolean("isGameSaved", true);

		// Elapsed time since onCreate is added to the stored total; for example 300 s stored plus
		// 120 s now saves 420 s in nanoseconds.
		long currentInGameTime = System.nanoTime() - inGameTime;
		prefEditor.putLong("cumulativeGameTime", cumulativeGameTime
				+ currentInGameTime);

		prefEditor.commit();
	}

	/**
	 * Method used to get the level passed in the starting intent
	 * 
	 * @return the level from the intent, or 0 if none was passed
	 */
	private Integer determineLevel() {
		// Defaults to level index 0 when the intent carries no level.
		return getIntent().getIntExtra("currentLevel", 0);
	}

	/**
	 * Shows the power drained dialog to the user.
	 */
	private void showEndOfGameDialog() {
		roboGrid.pauseRendering();

		try {
			DialogFragment newFragment = PowerDrainedDlgFrag.newInstance(
					R.string.game_over, currentLevel);
			newFragment.show(getSupportFragmentManager(), "Game Over");
		} catch (Exception e) {
		}
	}

	/**
	 * Call this when our power is drained
	 */
	@Override
	public void robotRanOutOfPower() {
		if (stuckToast != null) {
			stuckToast.cancel();
		}
		// Call this to stop the program
		roboGrid.pause();

		runButtonManager.onRobotOutOfPower();
		hintButtonManager.onRobotOutOfPower();
		achieveButtonManager.onRobotOutOfPower();

		// Set the states on buttons to reflect that the program is halted
		runButtonManager.onProgramHalted();
		hintButtonManager.onProgramHalted();
		achieveButtonManager.onProgramHalted();
		roundButtonManager.onProgramHalted();

		music.stop();
		soundManager.playSound(GAME_OVER_SOUND, 1.0f);
		showEndOfGameDialog();
	}

	/**
	 * Returns the user to the level selection screen
	 */
	public void goBackToSelectionScreen() {
		Intent intent = new Intent(this, SelectionActivity.class);

		// Clear level selection activity from the stack because we want if the
		// user returns from game to arrive at level selection screen
		intent.putExtra("is_back_button", true);

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(intent);
	}

	/**
	 * Restarts the current level from its first round
	 */
	public void goBackToRoundOne() {
		// Pause rendering will just stop the draw code from being called,
		// resume later will start it again
		roboGrid.pauseRendering();

		currentRound = 0;

		final SharedPreferences sharedPref = getSharedPreferences(STR_ROBOMAZE, MODE_PRIVATE);

		// Check if we need to play the background music
		if (sharedPref.getBoolean(PrefKeys.isMusicEnabled.name(), true)) {
			music.play();
		}

		isDialogUp = false;

		setLevelAndRoundProgress();

		try {
			level = LevelLoader.loadLevel(currentLevel, getAssets());
		} catch (LevelLoadingException e) {
		}
		List<Board> rounds = level.getRounds();

		// Restarts round one with a full battery of 100 after reloading the level.
		roboGrid.initBoard(rounds.get(currentRound), 100);
		isHintUsedOnThisProgram = false;

		// Set any achievements
		setAchievementSquares();

		roboGrid.resume();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void postToastMessage(String message, String extraMessage) {
		showTemporaryToast(message, extraMessage, Toast.LENGTH_LONG);
	}

	/**
	 * Synchronized so cancelling and clearing the list cannot interleave with another call to this
	 * method.
	 */
	public synchronized void cancelQueuedToasts() {
		Iterator<Toast> toastIterator = queuedToasts.iterator();
		while (toastIterator.hasNext()) {
			Toast t = toastIterator.next();
			t.cancel();
			toastIterator.remove();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onRobotHitWall() {
		// Used to play sound when robot hits wall.
		if (isVibrationEnabled) {
			mVibrator.vibrate(50);
		}

		soundManager.playSound(BOUNCE_SOUND, 1.0f);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onPurchaseUpdate() {
	}

	/**
	 * Play the click sound used to notify the user the button press has been
	 * registered
	 */
	public void onPlayClickSound() {
		soundManager.playSound(CLICK_SOUND, 1.0f);
		if (isVibrationEnabled) {
			mVibrator.vibrate(30);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onPurchaseSuccess(String skuPurchased) {
		// Call the AnalyticsManager class to record this event
		if (skuPurchased
				.equals(getResources().getString(R.string.ten_hints_sku))) {
			AnalyticsReceiver am = AnalyticsManager.getInstance(
					getApplicationContext(), getApplication());
			am.onPurchaseEvent(skuPurchased);

			// Add the purchased hints to the hint button
			hintButtonManager.onNewHintObtained(10);

			// Also notify the achievement manager that the
			// purchase flow has ended
			achieveButtonManager.onPurchaseFlowCancelled();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onAlreadyOwned(String sku) {
		// No-Op for main activity
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onUseRedRobot() {
		roboGrid.setRobotType(RobotType.DEFAULT);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onUseSantaRobot() {
		roboGrid.setRobotType(RobotType.SANTA);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onUseBlueRobot() {
		roboGrid.setRobotType(RobotType.BLUE);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onUsePinkRobot() {
		roboGrid.setRobotType(RobotType.PINK);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onUseOrangeRobot() {
		roboGrid.setRobotType(RobotType.ORANGE);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onMusicEnabled() {
		cancelQueuedToasts();
		showTemporaryToast("Music Enabled", "during gameplay");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onMusicDisabled() {
		cancelQueuedToasts();
		showTemporaryToast("Music Disabled", "during gameplay");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onSoundsEnabled() {
		cancelQueuedToasts();
		showTemporaryToast("Sound Effects Enabled", "during gameplay");
		soundManager.enableSounds(true);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onSoundsDisabled() {
		cancelQueuedToasts();
		showTemporaryToast("Sound Effects Disabled", "during gameplay");
		soundManager.enableSounds(false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onInventorySuccess(ArrayList<String> skusAvailable) {
	}

	/**
	 * Override onActivityResult to handle purchase flows properly
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// If the dialog is shown, send the result to the dialog's
		// purchasing engine first
		if (!isDialogUp
				|| (dialogPurchasingEngine == null)
				|| !dialogPurchasingEngine.handleActivityResult(requestCode,
						resultCode, data)) {

			// Otherwise let the main purchasing engine handle it
			if (!purchasingEngine.handleActivityResult(requestCode, resultCode,
					data)) {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onSettingsDlgDismissed() {
		isDialogUp = false;
		roboGrid.resume();
		startPlayingMusic();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onSignInFailed() {
		killConnection();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onSignInSucceeded() {
	}

	/**
	 * Called if the user taps the skip forward button
	 * 
	 * @param v
	 *            - the skip button view
	 */
	public void skipForward(View v) {
		// Round 4 is the last of a level, so there is nothing to skip to.
		if (currentRound != 4) {
			LevelInfo li = LevelInfoSerializer.edit(getApplicationContext(),
					currentLevel);

			// Forward skipping is allowed only up to the highest round already reached in this
			// level, and costs 10 power.
			if (currentRound != li.getHighestRound()) {
				goToNextRound((int) (roboGrid.getCurrentPower() - 10.0));
				roundButtonManager.refreshButtons(currentRound, li);
			}
		}
	}

	public void skipBack(View v) {
		// Going back keeps the current power rather than refilling the battery.
		if (currentRound != 0) {
			goToPreviousRound((int) roboGrid.getCurrentPower());
			LevelInfo li = LevelInfoSerializer.edit(getApplicationContext(),
					currentLevel);
			roundButtonManager.refreshButtons(currentRound, li);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void playClickSound() {
		soundManager.playSound(CLICK_SOUND, 1.0f);
		if (isVibrationEnabled) {
			// Vibration is 30 ms for clicks, 50 ms for wall bumps and bells.
			mVibrator.vibrate(30);
		}
	}

	/**
	 * Returns the player to the Enter Code Activity
	 */
	public void goBackToFeedbackScreen() {
		Intent intent = new Intent(this, EnterCodeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);

		// Finish this activity
		finish();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onVibrationEnabled() {
		cancelQueuedToasts();
		showTemporaryToast("Vibration Enabled", "during gameplay");
		isVibrationEnabled = true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onVibrationDisabled() {
		cancelQueuedToasts();
		showTemporaryToast("Vibration Disabled", "during gameplay");
		isVibrationEnabled = false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onScreenTimeoutEnabled() {
		cancelQueuedToasts();
		showTemporaryToast("Screen Timeout Enabled", "during gameplay");
		enableScreenTimeout();
	}

	private void enableScreenTimeout() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onScreenTimeoutDisabled() {
		cancelQueuedToasts();
		showTemporaryToast("Screen Timeout Disabled", "during gameplay");
		disableScreenTimeout();
	}

	private void disableScreenTimeout() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onRobotSpeedChanged(int newSpeedVal) {
		cancelQueuedToasts();
		// Speeds outside 0..10 have no label and give a null toast text.
		String speedValStr = roboSpeedValues.get(newSpeedVal);
		showTemporaryToast("Robot Speed", speedValStr);
		setRobotSpeed(newSpeedVal);
	}

	/**
	 * Set the RoboGrid object's speed
	 * 
	 * @param robotSpeedValue
	 *            - the speed at which the robot will operate
	 */
	private void setRobotSpeed(int robotSpeedValue) {
		if (roboGrid != null) {
			roboGrid.setRobotSpeed(robotSpeedValue);
		}
	}

}
