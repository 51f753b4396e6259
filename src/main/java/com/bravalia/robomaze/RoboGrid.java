/*
 * Draws a maze game on a transparent SurfaceView: a square grid with barriers, the robot sprite, a
 * goal battery icon, an optional achievement icon, a segmented power meter on the right, and a row
 * of instruction boxes below the grid that the player fills with moves through a pop-up direction
 * menu. initBoard loads a Board and resets play state, onSizeChanged derives every layout size and
 * creates the paints, and render draws one frame on the canvas it is handed while also advancing
 * the robot. runProgram copies the board barriers and starts a run; during the run render turns
 * elapsed nanoseconds into ticks, executes the boxes in a repeating loop through moveRobot, drains
 * power, and ends the run at the goal or when power runs out. A heartbeat handler advances the
 * sprite frame and drains power every 300 ms, and events for the host are posted through
 * sendThisMessage to a main-looper handler that calls the Callbacks object.
 */
package com.bravalia.robomaze;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.bravalia.robomaze.model.Barrier;
import com.bravalia.robomaze.model.Board;
import com.bravalia.robomaze.model.Direction;
import com.bravalia.robomaze.model.InvalidBarrier;
import com.bravalia.robomaze.model.Solution;
import com.bravalia.robomaze.model.Square;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class RoboGrid extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Base tick length in nanoseconds (48 ms), compared against robotMoveTime, which gathers
	 * System.nanoTime differences. The running tick is RUNSPEED * runSpeed * roboAnimSpeed; with
	 * runSpeed 1 and roboAnimSpeed 0.5 that is 24 ms.
	 */
	private final static long RUNSPEED = 48000000L;
	private static final int GRID_COLOR_OTHERS = 0xFF666666;
	private static final int GRID_COLOR_TUTORIAL = 0xFF444444;
	private static final int INSTRUCTION_BOX_COLOR = 0xFF9DE4E9;
	private static final int BOX_LINE_COLOR = 0xFF0ED1D5;
	private static final int GOLD_COLOR = 0xFFD4A017;
	private static final int OVERLAY_COLOR = 0xaa000000;
	private static final int BACKGROUND_COLOR = 0x66ffffff;
	private static final int BARRIER_COLOR = 0xFF5BD2DA;
	private static final int WALL_BOUNCE_COLOR = 0xFF020280;
	private static final int DIRECTION_BOX_COLOR = 0xFF5BD2DA;

	/**
	 * U, D, L and R move the robot one square, B removes the barriers touching the robot's square,
	 * and NONE marks an empty instruction box. The char overload maps only the four letters; any
	 * other character, 'B' included, gives NONE.
	 */
	private enum MoveDirection {
		NONE, U, D, L, R, B;
		public static MoveDirection valueOf(char c) {
			switch (c) {
			case 'U':
				return U;
			case 'D':
				return D;
			case 'L':
				return L;
			case 'R':
				return R;
			}
			return NONE;
		}
	};

	private GameThread thread;

	private int gridSize;
	private int numberOfInstructions;
	/**
	 * boardBarriers is the layout taken from the Board; programBarriers is the per-run copy built
	 * by runProgram, which bombs shrink and which moveRobot and drawBarriers use while a program
	 * runs.
	 */
	private List<Barrier> boardBarriers = new ArrayList<Barrier>();
	private List<Barrier> programBarriers = new ArrayList<Barrier>();
	private Square robotStartPosition;
	/**
	 * robotTargetPosition is the square the game logic has the robot on; previousRobotPosition is
	 * the square drawRobot animates away from, so the two differ while a step is being drawn.
	 */
	private Square robotTargetPosition;
	private Square robotEndPosition;

	private int myWidth;
	private int myHeight;
	/**
	 * Index of the selected instruction box; -1 once nextAvailableInstructionBox finds no empty
	 * box.
	 */
	private int activeInstructionBox = 0;

	private Canvas canvas;
	private int spaceBetweenBoxes;
	/**
	 * Index of the next instruction moveRobot will execute; the box being animated is therefore
	 * programIndex - 1, wrapping to the last box.
	 */
	private int programIndex = 0;
	private Bitmap robotFrame;
	private Bitmap endFrame;
	private Bitmap pressPlayBitmap;

	/**
	 * Multiplier on the tick length, set by setRobotSpeed; larger values give longer ticks and a
	 * slower robot.
	 */
	private float roboAnimSpeed = 0.5f;
	private boolean isUpdate = false;
	private Bitmap grayRobot;
	private int marchingAntsOffset = 0;

	/**
	 * Cycles between 0 and numAnimationFrames - 1 on each heartbeat; it picks the horizontal slice
	 * of the robotFrame sprite sheet and whether the pointing hand is drawn up or down.
	 */
	private int currentAnimationFrame = 0;
	private int numAnimationFrames = 2;

	private Bitmap pointyHand;
	/**
	 * Direction-menu buttons, saved on the first drawDirectionalMenu call and hit-tested by
	 * getSelectedMoveDirection afterwards.
	 */
	private List<rectangle> moveDirectionButtons = new ArrayList<rectangle>();

	private boolean isDirectionalMenuShowing = false;
	private float centerXBoxes;
	private float centerYBoxes;
	private float scale;

	private Paint generalBitmapPaint;
	private boolean isRunningProgram = false;
	/**
	 * -1 when idle; a menu pick sets it to 1, each non-running frame adds one, and at 3 the
	 * selection moves on to the next empty box, so the pressed letter stays visible for two frames
	 * first.
	 */
	private int moveInstructionBoxOnThirdTick = -1;
	private int powerMeterWidth = 10;
	private int powerMeterHeight = 100;
	/**
	 * Battery level as a percentage, clamped to 0 at the bottom by powerDecrease and to 100 at the
	 * top by powerIncrease.
	 */
	private double currentPower = 100;
	private int widthEdge;
	private int heightEdge;
	private boolean isTimerPaused = false;
	private Callbacks mainActivity;
	private float boxSizeBoxes;
	private Paint textPaint;
	/**
	 * Shared counter: while power is at zero it counts frames toward the out-of-power stop, and
	 * after a win it counts RUNSPEED ticks toward the success message while also setting the gold
	 * glow radius (value * 5 px). -1 means neither is in progress.
	 */
	private int waitForProgramEndFlag = -1;
	/**
	 * True while the bomb (B) choice is disabled: no bombs are available or a B is already in a
	 * box.
	 */
	private boolean isBombGray = true;

	private Paint goldGlowPaint;

	private int numberOfBombsAvailable = 0;
	private boolean redrawInstructionalBoxes = false;
	private boolean youWonTheProgram = false;
	private Context context;
	private int numberOfBombsUsed = 0;
	private Bitmap backgroundImage = null;
	private int minBoxSize = 120;
	private Bitmap pointyHandDown;
	/**
	 * The program barrier the robot last bumped into; drawBarriers draws it in WALL_BOUNCE_COLOR.
	 */
	private Barrier drawThisBarrierRed = null;

	/**
	 * Cell and orientation of the outer grid edge the robot last bumped, used when isRedMazeWall
	 * is set; an index of -1 stands for the bottom or left border.
	 */
	private int redMazeWallX;
	private int redMazeWallY;
	private Direction redMazeWallDirection;
	private boolean isTutorial = true;
	private int tutorialIdleCounter = 0;
	private int animationSpeed = 5;

	private boolean isRedMazeWall = false;
	/**
	 * Square the robot reached after the first instruction of the previous pass; render compares
	 * it with the next pass to detect a program that makes no progress.
	 */
	private Square loopStartPosition;
	private int moveRobotCounter = 0;
	private MoveDirection currentRobotDirection = MoveDirection.NONE;
	private Square previousRobotPosition = new Square(0, 0);
	/**
	 * True while the robot is bouncing off a barrier or the grid edge instead of completing a
	 * step; it shortens the step and shrinks the drawn motion.
	 */
	private boolean isHittingMazeWall = false;

	/**
	 * Loop-back arrow state: 0 idle, 1 after a full pass of the program, then 2 to 24 while
	 * drawArrow grows the green arrow frame by frame.
	 */
	private int drawArrowCounter = 0;
	private boolean isRoundOneTutorial = false;
	/**
	 * Boolean objects, so each element is null until resetAllHints fills them during initBoard; a
	 * true entry marks a box filled and locked by a hint.
	 */
	private Boolean[] isProgramBoxHinted = new Boolean[10];
	/**
	 * Ten fixed slots created in setupGame and replaced with laid-out rectangles by
	 * drawInstructionBoxes; only the first numberOfInstructions are used.
	 */
	private rectangle[] instructionInputBoxes = new rectangle[10];
	private long starMoveTime;

	/**
	 * Static, so it is shared by every RoboGrid instance; render returns without drawing while it
	 * is true.
	 */
	private static boolean pauseRender = false;
	/**
	 * Per-star state for the level-complete celebration: start position, speed factor and one of
	 * four bitmap sizes.
	 */
	private int[] starsX = new int[50];
	private int[] starsY = new int[50];
	private int[] starType = new int[50];
	private float[] starSpeed = new float[50];

	private Bitmap starBitmap10;
	private Bitmap starBitmap20;
	private Bitmap starBitmap30;
	private Bitmap starBitmap40;
	/**
	 * -1 means no celebration, 0 means drawStars spawns the stars on its next call, 1 means they
	 * are rising.
	 */
	private int starPlacementCounter = -1;

	/**
	 * Move letters read by setUsedHintForThisSpace, one character per instruction box; initBoard
	 * replaces it with the board's first solution.
	 */
	private String mazeSolution = "UR";
	private boolean isFirstRoundBeenTouched = false;

	private long lastUpdateTime = System.nanoTime();
	private long lastMarchingAntTime = System.nanoTime();
	/**
	 * Scales both the tick length and the number of ticks a step takes, so a step lasts in
	 * proportion to runSpeed squared.
	 */
	private float runSpeed = 1.0f;
	private RobotType myRobotType = RobotType.DEFAULT;
	private Bitmap achievementIcon;
	private Square achievementSquare = null;
	private boolean gotAchievementSquare = false;
	private Bitmap lockIconBitmap;
	private boolean isFirstTimePlayBatteryLowSound = true;
	private Bitmap lightbulbBitmap;
	/**
	 * Counts frames that a pressed menu button stays gray; -1 when no button is highlighted.
	 */
	private int buttonPressCounter = -1;
	private int usedLockCounter = -1;
	private MoveDirection highlightThisButton = MoveDirection.NONE;
	private Random randomNumbers = new Random();

	/**
	 * Built from code: setupGame runs with minBoxSize left at 120 px.
	 */
	public RoboGrid(Context context) {
		super(context);
		setupGame(context);
	}

	/**
	 * Built from layout: the minBoxSize attribute is read before setupGame.
	 */
	public RoboGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		setAttributes(context, attrs);
	}

	public RoboGrid(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setAttributes(context, attrs);
	}

	/**
	 * initBoard clears achievementSquare, so this must be called after initBoard for the icon to
	 * show.
	 */
	public void setAchievementIconSquare(int x, int y) {
		achievementSquare = new Square(x, y);
	}

	/**
	 * The default robot gets a meter 80% of the space beside the grid, the others the full height;
	 * resizeBitmaps then loads the sprite sheet for the new type.
	 */
	public void setRobotType(RobotType robotType) {
		myRobotType = robotType;
		if (robotType == RobotType.DEFAULT) {
			powerMeterHeight = (int) ((heightEdge - getPixels(6)) * 0.8);
		} else {
			powerMeterHeight = heightEdge - getPixels(6);
		}
		resizeBitmaps();
	}

	public RobotType getRobotType() {
		return myRobotType;
	}

	/**
	 * Stays in effect until initBoard or resizeBitmaps clears the flag again.
	 */
	public void pauseRendering() {
		pauseRender = true;
	}

	public void setRunSpeed(float speed) {
		runSpeed = speed;
	}

	public void setRoundOneTutorial(boolean isRoundOneTutorial) {
		this.isRoundOneTutorial = isRoundOneTutorial;
	}

	public void setIsTutorial(boolean isTutorial) {
		this.isTutorial = isTutorial;
	}

	public void setAnimationSpeed(int animationSpeed) {
		this.animationSpeed = animationSpeed;
	}

	/**
	 * B stays disabled when the count is zero.
	 */
	public void setNumberOfBombsAvailable(int numberOfBombsAvailable) {
		this.numberOfBombsAvailable = numberOfBombsAvailable;
		isBombGray = numberOfBombsAvailable == 0 ? true : false;
	}

	/**
	 * Order matters here: gridSize and numberOfInstructions must be set before resizeBitmaps and
	 * setBoxesSizes, which divide by them, and rendering is paused while fields are half updated.
	 * setupGame must already have created the ten instruction boxes.
	 */
	public void initBoard(Board board, int batteryLevel) {
		pauseRender = true;
		this.isRunningProgram = false;
		gridSize = board.getSize();
		numberOfInstructions = board.getInstructionCount();
		boardBarriers = board.getBarriers();
		robotStartPosition = board.getStartPos();
		// Start, previous and target squares begin on the same Square object, so the robot is
		// drawn on the start square.
		previousRobotPosition = robotStartPosition;
		robotTargetPosition = board.getStartPos();
		robotEndPosition = board.getEndPos();
		// Clears all ten boxes, not only the ones this board uses.
		for (int i = 0; i < 10; ++i) {
			instructionInputBoxes[i].moveDirection = MoveDirection.NONE;
		}
		drawThisBarrierRed = null;
		activeInstructionBox = 0;
		usedLockCounter = -1;
		numberOfBombsUsed = 0;
		resizeBitmaps();
		setBoxesSizes();

		redrawInstructionalBoxes = true;
		isBombGray = numberOfBombsAvailable == 0 ? true : false;
		tutorialIdleCounter = 0;
		// The battery level carries over from the caller as is; powerDecrease and powerIncrease
		// are the only clamps.
		currentPower = batteryLevel;
		isRedMazeWall = false;
		moveRobotCounter = 0;
		robotMoveTime = 0;
		downArrowY = 0;
		currentRobotDirection = MoveDirection.NONE;
		isHittingMazeWall = false;

		// Only the first solution feeds hints; with no solutions mazeSolution keeps its previous
		// value.
		List<Solution> solutions = board.getSolutions();
		if (solutions != null && solutions.size() > 0) {
			Solution firstSolution = solutions.get(0);
			if (firstSolution != null) {
				mazeSolution = firstSolution.getVal();
			}
		}

		resetAllHints();
		isFirstRoundBeenTouched = false;

		youWonTheProgram = false;
		// Rendering resumes only after every field above is set.
		pauseRender = false;
		achievementSquare = null;
		gotAchievementSquare = false;
		isFirstTimePlayBatteryLowSound = true;
	}

	/**
	 * Pausing stops the power drain in powerDecrease and the idle prompts in drawMarchingAnts
	 * until resume.
	 */
	public void pause() {
		isTimerPaused = true;
	}

	public void pauseThread() {
		thread.setRunning(false);
	}

	public void resume() {
		isTimerPaused = false;
	}

	/**
	 * A fresh GameThread is built on the same holder and the main-looper handler rebuilt; the new
	 * thread is started later, in surfaceCreated.
	 */
	public void resumeThread() {
		thread.setRunning(true);
		thread = new GameThread(getHolder(), this);
		setupHandler();
	}

	public void setMainActivity(Callbacks c) {
		mainActivity = c;
	}

	/**
	 * Maps U to D, L to R and R to L; D, NONE and B all map to U. render uses it to reverse the
	 * drawn motion halfway through a bounce.
	 */
	private MoveDirection oppositeDirection(MoveDirection direction) {
		return direction == MoveDirection.U ? MoveDirection.D : (direction == MoveDirection.L ? MoveDirection.R
				: (direction == MoveDirection.R ? MoveDirection.L
						: MoveDirection.U));
	}

	/**
	 * @return True if the robot is running the program
	 */
	public boolean isProgramRunning() {
		return isRunningProgram;
	}

	/**
	 * Creates placeholder boxes so initBoard and touch handling can index all ten before the first
	 * layout, registers this view for surface callbacks, and keeps the surface transparent and
	 * above the window so only what render draws shows.
	 */
	private void setupGame(Context context) {
		for (int i = 0; i < 10; ++i) {
			instructionInputBoxes[i] = new rectangle(0, 0, 0, 0, 0);
		}
		getHolder().addCallback(this);
		thread = new GameThread(getHolder(), this);
		setFocusable(true);
		setZOrderOnTop(true);
		getHolder().setFormat(PixelFormat.TRANSPARENT);
		this.context = context;
		setupHandler();
	}

	/**
	 * The handler is bound to the main looper, so the host's callbacks run on the UI thread
	 * whichever thread posts; messages are dropped while mainActivity is null and each callback's
	 * Throwable is swallowed.
	 */
	private void setupHandler() {
		mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message message) {
				// mHandler is static, so the handler built last serves every instance.
				if (mainActivity != null) {
					switch (RoboGridMessageType.fromInt(message.what)) {
					case STUCK_TOAST:
						try {
							mainActivity.warnUserProgramIsStalled();
						} catch (Throwable e) {
						}
						break;
					case TIME_TO_START:
						try {
							mainActivity.onTimeToClickRun();
						} catch (Throwable e) {
						}
						break;
					case SHOW_POINTY_HAND:
						try {
							mainActivity.onShowPointyHand();
						} catch (Throwable e) {
						}
						break;
					case PROGRAM_ENDED_WITH_SUCCESS:
						try {
							mainActivity.programEndedWithSuccess(
									numberOfBombsUsed, gotAchievementSquare);
						} catch (Throwable e) {
						}
						break;
					case CLICK_THE_BOX_TO_CONTINUE:
						try {
							mainActivity.postToastMessage("Program your robot.",
									"To begin, click the box below.");
						} catch (Throwable e) {
						}
						break;
					case COMPLETE_PROGRAM_ENTERED:
						try {
							mainActivity.onCompleteProgramEntered();
						} catch (Throwable e) {
						}
						break;
					case OUT_OF_POWER:
						try {
							mainActivity.robotRanOutOfPower();
						} catch (Throwable e) {
						}
						break;
					case BATTERY_LOW:
						try {
							mainActivity.playBatteryLowSound();
						} catch (Throwable e) {
						}
						break;
					case PLAY_POWER_UP:
						try {
							mainActivity.playPowerUpSound();
						} catch (Throwable e) {
						}
						break;
					case PLAY_POWER_UP_SANTA:
						try {
							mainActivity.playHoHoHoSound();
						} catch (Throwable e) {
						}
						break;
					case INSTRUCTION_BOX_CLICK:
						try {
							mainActivity.onInstructionBoxClick();
						} catch (Throwable e) {
						}
						break;
					case PLAY_CLICK_SOUND:
						try {
							mainActivity.playClickSound();
						} catch (Throwable e) {
						}
						break;
					case PLAY_JINGLE_BELLS:
						try {
							mainActivity.playJingleBellSound();
						} catch (Throwable e) {
						}
						break;
					}
				}
			}
		};
	}

	/**
	 * minBoxSize falls back to 120 px when the attribute is absent; the TypedArray is recycled
	 * before setupGame runs.
	 */
	private void setAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.RoboGrid);
		minBoxSize = a.getDimensionPixelSize(R.styleable.RoboGrid_minBoxSize,
				120);
		a.recycle();

		setupGame(context);

	}

	/**
	 * boxSizeBoxes is half a box's width, as boxes span centerX ± boxSizeBoxes. With myWidth 1000
	 * and five instructions, spacing is 200 and the half-size 83.3 before the caps below.
	 */
	private void setBoxesSizes() {
		if (numberOfInstructions == 5) {
			spaceBetweenBoxes = myWidth / 5;
			boxSizeBoxes = (float) (spaceBetweenBoxes / 2.4);
		} else {
			spaceBetweenBoxes = myWidth / 4;
			boxSizeBoxes = (float) (spaceBetweenBoxes / 2.5);
		}

		// Caps the half-size at 40 dp.
		if (getDpsF((int) boxSizeBoxes) > 40.0f) {
			boxSizeBoxes = getPixelsF(40);
		}
		// Integer floor: minBoxSize 120 gives 120 / 4 - 20 = 10 px.
		if (boxSizeBoxes < minBoxSize / 4 - 20) {
			boxSizeBoxes = minBoxSize / 4 - 20;
		}

		// Shrinks the boxes to fit below the grid: with myHeight 1200 and heightEdge 1100 the
		// strip is 100 px, so the half-size becomes (100 - 30) / 2 = 35.
		if ((boxSizeBoxes * 2 + 30) > (myHeight - heightEdge)) { // no overlap on
																	// short
																	// screens
			boxSizeBoxes = (myHeight - heightEdge - 30) / 2;
		}
		// Vertical middle of the strip between the grid bottom and the view bottom.
		centerYBoxes = (float) (myHeight - (myHeight - heightEdge) / 2.0);

		float factor = 0;

		// centerXBoxes is the first box's center. numberOfInstructions / 2 is integer division, so
		// with myWidth 1000: four boxes spaced 250 give 500 - 2 * 187.5 = 125 (boxes at 125, 375,
		// 625, 875), three give 500 - 250 = 250, five spaced 200 give 100, and one box stays at
		// 500.
		switch (numberOfInstructions) {
		case 5:
			factor = spaceBetweenBoxes;
			break;
		case 4:
			factor = (float) (spaceBetweenBoxes * 0.75);
			break;
		case 3:
			factor = spaceBetweenBoxes;
			break;
		case 2:
			factor = (float) (spaceBetweenBoxes * 0.5);
			break;
		case 1:
		default:
			break;
		}
		this.centerXBoxes = myWidth / 2 - numberOfInstructions / 2 * factor;

	}

	@Override
	protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
		super.onSizeChanged(xNew, yNew, xOld, yOld);

		myHeight = yNew;
		myWidth = xNew;

		// The meter takes 10% of the width; myTrueWidth keeps the full width for the full-screen
		// overlay.
		powerMeterWidth = (int) (myWidth * 0.1);
		myTrueWidth = xNew;

		// Subtracts the meter width less 10 dp, so myWidth is the area the grid and boxes are
		// centered in.
		myWidth -= powerMeterWidth - getPixels(10);

		// The grid is square: the smaller of height and width, less 6 dp for the side borders.
		widthEdge = Math.min(myHeight, myWidth);
		widthEdge -= getPixels(6); // for borders on sides
		heightEdge = widthEdge;
		// If less than minBoxSize would remain below the grid, the grid shrinks to leave exactly
		// minBoxSize for the instruction boxes.
		if (myHeight - widthEdge < minBoxSize) { // don't allow the boxes to get
													// too close to
													// edge
			heightEdge = myHeight - minBoxSize;
			widthEdge = heightEdge;
		}

		if (myRobotType == RobotType.DEFAULT) {
			powerMeterHeight = (int) ((heightEdge - getPixels(6)) * 0.8);
		} else {
			powerMeterHeight = (heightEdge - getPixels(6));
		}
		redrawInstructionalBoxes = true;

		// Screen density, the factor getPixels and getPixelsF multiply dp values by.
		scale = getContext().getResources().getDisplayMetrics().density;
		resizeBitmaps();
		setBoxesSizes();

		setupPaints();

		// Starts the 300 ms heartbeat chain; each ANIMATION tick re-arms it in handleRedraw, and
		// sleep drops any pending tick so repeated size changes never run two chains.
		animationHeartbeat.sleep(300);
	}

	/**
	 * Full view width, including the power meter, used by drawGrayOverlay.
	 */
	private int myTrueWidth;

	@SuppressWarnings("deprecation")
	private synchronized void resizeBitmaps() {
		if (widthEdge == 0 || heightEdge == 0) {
			return;
		}
		
		// Rendering is paused, and render waits for this method's lock, while bitmaps are recycled
		// and rebuilt, so the render thread never draws a recycled bitmap.
		pauseRender = true;
		recycleBitmaps();

		// The sprite sheet holds two frames side by side, each widthEdge / (gridSize + 1) wide, so
		// the robot is smaller than a cell (widthEdge / gridSize): with widthEdge 900 and gridSize
		// 5 a cell is 180 px and each frame 150 px.
		if (myRobotType == RobotType.DEFAULT) {
			robotFrame = getImage(R.drawable.robot_anim, widthEdge
					/ (gridSize + 1) * 2, heightEdge / (gridSize + 1));
		} else if (myRobotType == RobotType.BLUE) {
			robotFrame = getImage(R.drawable.robot_anim_blue, widthEdge
					/ (gridSize + 1) * 2, heightEdge / (gridSize + 1));
		} else if (myRobotType == RobotType.PINK) {
			robotFrame = getImage(R.drawable.robot_anim_pink, widthEdge
					/ (gridSize + 1) * 2, heightEdge / (gridSize + 1));
		} else if (myRobotType == RobotType.ORANGE) {
			robotFrame = getImage(R.drawable.robot_anim_orange, widthEdge
					/ (gridSize + 1) * 2, heightEdge / (gridSize + 1));
		} else if (myRobotType == RobotType.SANTA) {
			robotFrame = getImage(R.drawable.robot_santa_anim, widthEdge
					/ (gridSize + 1) * 2, heightEdge / (gridSize + 1));
		}

		// The battery icon's width is the robot cell width times this factor, while its height is
		// the full robot cell height.
		double safeSize = 0.6291390728476821;

		endFrame = getImage(R.drawable.battery_full, (int) (widthEdge
				/ (gridSize + 1) * safeSize), heightEdge / (gridSize + 1));
		grayRobot = getImage(R.drawable.gray_robot, widthEdge / (gridSize + 1),
				heightEdge / (gridSize + 1));

		// Hands, the press-play arrow and the bulb use a sixth of the grid; the lock a tenth.
		pointyHand = getImage(R.drawable.pointy_hand, widthEdge / 6,
				heightEdge / 6);

		pressPlayBitmap = getImage(R.drawable.press_play, widthEdge / 6,
				heightEdge / 6);
		pointyHandDown = getImage(R.drawable.pointy_hand_down, widthEdge / 6,
				heightEdge / 6);
		lightbulbBitmap = getImage(R.drawable.bulb_actionbar, widthEdge / 6,
				heightEdge / 6);
		lockIconBitmap = getImage(R.drawable.lock, widthEdge / 10,
				heightEdge / 10);
		achievementIcon = getImage(R.drawable.achievement_icon_color,
				widthEdge / (gridSize + 3), heightEdge / (gridSize + 3));


		// recycleBitmaps nulls every star bitmap just before this point, so these checks always
		// pass here and the stars are decoded again at their natural size.
		if (starBitmap40 == null) {
			starBitmap40 = BitmapFactory.decodeResource(getResources(),
					R.drawable.star40);
		}
		if (starBitmap30 == null) {
			starBitmap30 = BitmapFactory.decodeResource(getResources(),
					R.drawable.star30);
		}
		if (starBitmap20 == null) {
			starBitmap20 = BitmapFactory.decodeResource(getResources(),
					R.drawable.star20);
		}
		if (starBitmap10 == null) {
			starBitmap10 = BitmapFactory.decodeResource(getResources(),
					R.drawable.star10);
		}
		
		pauseRender = false;
	}

	/**
	 * Frees and nulls every bitmap. It sets the static pauseRender flag but never clears it; when
	 * called on its own, as from onDetachedFromWindow, rendering stays paused until resizeBitmaps
	 * or initBoard runs.
	 */
	private void recycleBitmaps() {
		pauseRender = true;
		if (robotFrame != null) {
			robotFrame.recycle();
			robotFrame = null;
		}
		if (endFrame != null) {
			endFrame.recycle();
			endFrame = null;
		}
		if (pressPlayBitmap != null) {
			pressPlayBitmap.recycle();
			pressPlayBitmap = null;
		}
		if (grayRobot != null) {
			grayRobot.recycle();
			grayRobot = null;
		}
		if (pointyHand != null) {
			pointyHand.recycle();
			pointyHand = null;
		}
		if (pointyHandDown != null) {
			pointyHandDown.recycle();
			pointyHandDown = null;
		}
		if (achievementIcon != null) {
			achievementIcon.recycle();
			achievementIcon = null;
		}
		if (starBitmap10 != null) {
			starBitmap10.recycle();
			starBitmap10 = null;
		}
		if (starBitmap20 != null) {
			starBitmap20.recycle();
			starBitmap20 = null;
		}
		if (starBitmap30 != null) {
			starBitmap30.recycle();
			starBitmap30 = null;
		}
		if (starBitmap40 != null) {
			starBitmap40.recycle();
			starBitmap40 = null;
		}
		if (lockIconBitmap != null) {
			lockIconBitmap.recycle();
			lockIconBitmap = null;
		}
		if (lightbulbBitmap != null) {
			lightbulbBitmap.recycle();
			lightbulbBitmap = null;
		}
	}

	/**
	 * Decodes the resource and returns a scaled copy; the full-size decode is recycled right away,
	 * unless the scaling returned it as it is.
	 */
	public Bitmap getImage(int id, int width, int height) {
		final Bitmap bmp = BitmapFactory.decodeResource(getResources(), id);
		final Bitmap img = Bitmap.createScaledBitmap(bmp, width, height, true);
		if (img != bmp) {
			bmp.recycle();
		}
		return img;
	}

	public double getCurrentPower() {
		return currentPower;
	}

	/**
	 * Synchronized with render. Once power reaches zero, the call that drained it moves the flag
	 * from -1 to 0 and three more calls take it to 3; only then does the run stop and OUT_OF_POWER
	 * go out, giving a short grace before the stop.
	 */
	private synchronized void powerDecrease(double decrease) {
		if (!isTimerPaused) {
			currentPower -= decrease;

			if (currentPower <= 0) {
				++waitForProgramEndFlag;
				currentPower = 0;
				if (waitForProgramEndFlag == 3) {
					waitForProgramEndFlag = -1;
					// Pausing the timer stops further drain until resume or runProgram clears it.
					isTimerPaused = true;
					stopProgram();
					sendThisMessage(RoboGridMessageType.OUT_OF_POWER);
				}
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		recycleBitmaps();
		animationHeartbeat.removeMessages(0);
	}

	Paint grayBackgroundPaint = new Paint();

	/**
	 * Centers the grid within myWidth, 2 dp further right, with its top at y 0.
	 */
	private void drawBackgroundRect() {
		if (canvas == null) {
			return;
		}
		int leftAdjustment = (myWidth - widthEdge) / 2 + getPixels(2);

		grayBackgroundPaint.setColor(BACKGROUND_COLOR);
		grayBackgroundPaint.setStyle(Paint.Style.FILL);
		grayBackgroundPaint.setStrokeWidth(0);
		canvas.drawRect(leftAdjustment, 0, leftAdjustment + widthEdge,
				heightEdge, grayBackgroundPaint);
	}

	/**
	 * Searches forward from the box after the selected one, then wraps from box 0, so the selected
	 * box itself is never returned. With four boxes, box 2 selected and boxes 0 and 3 empty, it
	 * returns 3; with only box 0 empty, 0. When the selection is -1 the first loop scans all
	 * boxes.
	 */
	private int nextAvailableInstructionBox() {
		for (int i = activeInstructionBox + 1; i < numberOfInstructions; ++i) {
			if (instructionInputBoxes[i].moveDirection == MoveDirection.NONE) {
				return i;
			}
		}
		for (int i = 0; i < activeInstructionBox; ++i) {
			if (instructionInputBoxes[i].moveDirection == MoveDirection.NONE) {
				return i;
			}
		}
		// no input box is available
		return -1;
	}

	/**
	 * Static and reassigned by every setupHandler call.
	 */
	private static Handler mHandler;
	Paint instructionLinePaint = new Paint();
	Paint instructionFillPaint = new Paint();
	RectF instructionRect = new RectF();

	/**
	 * Safe to call from any thread since delivery goes through the main-looper handler, but
	 * setupHandler must have run first.
	 */
	private void sendThisMessage(RoboGridMessageType message) {
		Message msg = new Message();
		msg.what = RoboGridMessageType.toInt(message);
		mHandler.sendMessage(msg);
	}

	@SuppressWarnings("deprecation")
	public synchronized void render(Canvas canvas) {

		if (canvas == null || pauseRender) {
			return;
		}

		// Nanoseconds since the previous frame feed both accumulators, so robot and star speeds
		// follow elapsed time rather than frame rate.
		long diffTime = System.nanoTime() - lastUpdateTime;
		lastUpdateTime = System.nanoTime();
		robotMoveTime += diffTime;
		starMoveTime += diffTime;
		this.canvas = canvas;
		// Clears to transparent because the surface sits on top of the window.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		// Back-to-front order; an exception in any draw is swallowed so the robot is still drawn.
		try {
			drawBackgroundRect();
			drawLines();
			if (isTutorial) {
				drawGrayArrow();
			}
			drawBarriers();
			drawEndIcon();
			drawAchievementIcon();
			drawPowerMeter();
			drawInstructionBoxes();
			drawStars();
		} catch (Exception e) {

		}

		// While running: a win counts down to the success message, zero power freezes the robot,
		// and otherwise the step logic runs.
		if (isRunningProgram) {
			if (youWonTheProgram) {
				powerIncrease(5);
				isUpdate = false;
				// The flag is -1 only on the first winning frame, as it is set to 0 here, so the
				// power-up sound is requested once.
				if (waitForProgramEndFlag == -1) {
					if (myRobotType == RobotType.SANTA) {
						sendThisMessage(RoboGridMessageType.PLAY_POWER_UP_SANTA);
					} else {
						sendThisMessage(RoboGridMessageType.PLAY_POWER_UP);
					}
					waitForProgramEndFlag = 0;
				}

				// Each full RUNSPEED interval adds one to the flag, so success is reported after
				// 30 intervals, about 1.44 s, while power rises by 5 each frame up to 100 and the
				// gold glow grows to 150 px.
				if (robotMoveTime >= RUNSPEED) {
					int elapsedTicks = (int) (robotMoveTime / RUNSPEED);
					waitForProgramEndFlag += elapsedTicks;
					robotMoveTime -= RUNSPEED * (elapsedTicks);
				}

				if (waitForProgramEndFlag >= 30) {
					waitForProgramEndFlag = -1;
					youWonTheProgram = true;
					isRunningProgram = false;
					sendThisMessage(RoboGridMessageType.PROGRAM_ENDED_WITH_SUCCESS);
				}
			}
			isUpdate = false;
			if (youWonTheProgram) {
				drawRobot();
			} else if (currentPower <= 0) {
				drawRobot();
			} else {
				// After a full pass the next completed step sets the counter to 2; for the
				// following 23 frames the arrow grows and the step clock stands still, and
				// robotMoveTime is then zeroed so the held time doesn't turn into a burst of
				// ticks.
				if (isTutorial && drawArrowCounter > 1) {
					drawArrow();
					++drawArrowCounter;
					if (drawArrowCounter > 24) {
						drawArrowCounter = 0;
						robotMoveTime = 0;
					}
					drawRobot();
				} else {
					float speed = runSpeed;
					lastRunningMoveTime = System.nanoTime();

					// Converts accumulated time into whole ticks and keeps the remainder: with a
					// 24 ms tick and 60 ms pending, the counter gains 2, power drops 0.1 and 12 ms
					// carries over.
					if (robotMoveTime >= RUNSPEED * runSpeed * roboAnimSpeed) {
						int elapsedTicks = (int) (robotMoveTime / (RUNSPEED * runSpeed * roboAnimSpeed));
						moveRobotCounter += elapsedTicks;
						powerDecrease(0.05 * elapsedTicks);
						robotMoveTime -= RUNSPEED * runSpeed * roboAnimSpeed
								* elapsedTicks;
					}

					// A bounce ends after 7 ticks instead of 10 * runSpeed, and at tick 6 the
					// drawn direction flips so the robot appears to come back.
					if (isHittingMazeWall) {
						// force a faster speed if hammering the wall
						speed = 0.7f;

						if (moveRobotCounter == 6) {
							currentRobotDirection = oppositeDirection(currentRobotDirection);
						}
					}

					// A step completes. previousRobotPosition catches up so drawing restarts from
					// the landed square, and the goal is checked before moveRobot so the robot
					// never steps off it.
					if (moveRobotCounter >= 10 * speed) {
						isHittingMazeWall = false;
						previousRobotPosition = robotTargetPosition;
						checkIfYouWonProgram();
						if (!youWonTheProgram) {
							moveRobot();
						}
						moveRobotCounter = 0;
						robotMoveTime = 0;

						if (drawArrowCounter == 1) {
							drawArrowCounter = 2;
						}

					}
					// Runs on the same frame as a completed step, since both counters were just
					// zeroed there.
					if (moveRobotCounter == 0 && robotMoveTime == 0) {

						// At the start of each pass the square after the first instruction is
						// compared with the previous pass; a repeat sends STUCK_TOAST.
						if (programIndex == 0) {
							if (loopStartPosition.equals(robotTargetPosition)) {
								sendThisMessage(RoboGridMessageType.STUCK_TOAST);
							} else {
								loopStartPosition = robotTargetPosition;
							}
						}

						// programIndex moves past the instruction just issued; wrapping to 0 marks
						// the end of a pass and arms the loop-back arrow.
						++programIndex;
						if (programIndex == numberOfInstructions) {
							programIndex = 0;
							drawArrowCounter = 1;
						}

					}
					drawProgramBox();
					drawRobot();
				}
			}
		} else {
			// Not running: the robot stands still, the selected box is outlined, and the menu or
			// tutorial prompts are drawn.
			drawRobot();
			isUpdate = false;
			drawMarchingAnts();

			if (moveInstructionBoxOnThirdTick > 0) {
				++moveInstructionBoxOnThirdTick;
				if (moveInstructionBoxOnThirdTick == 3) {
					moveInstructionBoxOnThirdTick = -1;
					activeInstructionBox = nextAvailableInstructionBox();

					// Every box is filled, so the menu closes and the highlight clears.
					if (activeInstructionBox == -1) {
						highlightThisButton = MoveDirection.NONE;
						isDirectionalMenuShowing = false;
					}
				}
			}
			if (isDirectionalMenuShowing) {
				drawDirectionalMenu();
			} else if (isRoundOneTutorial) {
				if (isFirstRoundSolutionCorrect()) {
					downArrowTime += diffTime;
					drawRoundOneDownArrow();
				} else {
					downArrowTime = 0;
				}
			}
		}
	}

	/**
	 * A static gray path from the right of the last box, up above the row, left past the first box
	 * and back down into it, showing that the program repeats.
	 */
	private void drawGrayArrow() {

		if (canvas == null) {
			return;
		}
		Paint linePaint = new Paint();

		linePaint.setColor(Color.GRAY);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(getPixelsF(4));
		linePaint.setStrokeCap(Paint.Cap.ROUND);
		linePaint.setShadowLayer(10.0f, 0.0f, 2.0f, Color.BLACK);

		float leftX = centerXBoxes + (numberOfInstructions - 1)
				* spaceBetweenBoxes - boxSizeBoxes + getPixelsF(5);

		float rightX = leftX + boxSizeBoxes + boxSizeBoxes;
		// Arguments are evaluated left to right, so the line starts at the old rightX, and rightX
		// keeps the 20 dp added for the segments below.
		canvas.drawLine(rightX, centerYBoxes,
				(rightX += getPixelsF(20)), centerYBoxes, linePaint);

		canvas.drawLine(rightX - getPixelsF(5), centerYBoxes, rightX
				- getPixelsF(10), centerYBoxes - getPixelsF(5), linePaint);

		canvas.drawLine(rightX - getPixelsF(5), centerYBoxes, rightX
				- getPixelsF(10), centerYBoxes + getPixelsF(5), linePaint);
		
		// 10 dp above the top of the boxes.
		float topY = centerYBoxes - boxSizeBoxes - getPixelsF(10);
		
		canvas.drawLine(rightX, centerYBoxes, rightX,
				topY, linePaint);
		
		// Midpoint of the row, where the top segment is split so drawArrow can grow it in two
		// parts.
		float centerX = centerXBoxes + (numberOfInstructions - 1) / 2.0f
				* spaceBetweenBoxes - boxSizeBoxes + getPixelsF(25);

		canvas.drawLine(rightX, topY, centerX, topY,
				linePaint);
		
		leftX = centerXBoxes - boxSizeBoxes + getPixelsF(5) - getPixelsF(20);
		
		canvas.drawLine(centerX, topY, leftX,
				topY,
						linePaint);
		
		canvas.drawLine(leftX, topY, leftX,
			centerYBoxes,
					linePaint);
		
		canvas.drawLine(leftX, centerYBoxes, leftX + getPixelsF(20),
				centerYBoxes,
						linePaint);

	}

	/**
	 * Grid and button-outline color; setAcademy switches between the tutorial and regular shades.
	 */
	private int gridColor = GRID_COLOR_TUTORIAL;

	public void setAcademy(boolean isAcademy) {
		if (isAcademy) {
			gridColor = GRID_COLOR_TUTORIAL;
		} else {
			gridColor = GRID_COLOR_OTHERS;
		}
	}

	/**
	 * Same path as drawGrayArrow in green, grown by drawArrowCounter: the right and first top
	 * segments always, the left half of the top after frame 8, and the descent into the first box
	 * after frame 16.
	 */
	private void drawArrow() {
		if (!isTutorial || canvas == null) {
			return;
		}
		Paint linePaint = new Paint();

		linePaint.setColor(Color.GREEN);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(getPixelsF(4));
		linePaint.setStrokeCap(Paint.Cap.ROUND);
		linePaint.setShadowLayer(10.0f, 0.0f, 2.0f, Color.BLACK);

		float leftX = centerXBoxes + (numberOfInstructions - 1)
				* spaceBetweenBoxes - boxSizeBoxes + getPixelsF(5);

		float rightX = leftX + boxSizeBoxes + boxSizeBoxes;
		canvas.drawLine(rightX, centerYBoxes,
				(rightX += getPixelsF(20)), centerYBoxes, linePaint);

		canvas.drawLine(rightX - getPixelsF(5), centerYBoxes, rightX
				- getPixelsF(10), centerYBoxes - getPixelsF(5), linePaint);

		canvas.drawLine(rightX - getPixelsF(5), centerYBoxes, rightX
				- getPixelsF(10), centerYBoxes + getPixelsF(5), linePaint);
		
		float topY = centerYBoxes - boxSizeBoxes - getPixelsF(10);
		
		canvas.drawLine(rightX, centerYBoxes, rightX,
				topY, linePaint);
		
		float centerX = centerXBoxes + (numberOfInstructions - 1) / 2.0f
				* spaceBetweenBoxes - boxSizeBoxes + getPixelsF(25);
		canvas.drawLine(rightX, topY, centerX, topY,
				linePaint);
		if (drawArrowCounter > 8) {
			leftX = centerXBoxes - boxSizeBoxes + getPixelsF(5) - getPixelsF(20);
			canvas.drawLine(centerX, topY, leftX,
					topY,
							linePaint);
			if (drawArrowCounter > 16) {
				canvas.drawLine(leftX, topY, leftX,
						centerYBoxes,
						linePaint);
				
				canvas.drawLine(leftX, centerYBoxes, 
						(rightX = leftX + getPixelsF(20)), centerYBoxes,
						linePaint);
			}
		}
	}

	/**
	 * Power never exceeds 100.
	 */
	private void powerIncrease(double increase) {
		currentPower += increase;
		if (currentPower > 100) {
			currentPower = 100;
		}
	}

	/**
	 * Treats anything below 0.001 as empty, as power is a double drained in fractional steps.
	 */
	public boolean isOutOfPower() {
		return currentPower < 0.001;
	}

	/**
	 * Santa's sound goes through the handler; other robot types call the host directly on the
	 * calling thread.
	 */
	public void playRobotHitWallSound() {
		if (myRobotType == RobotType.SANTA) {
			sendThisMessage(RoboGridMessageType.PLAY_JINGLE_BELLS);
		} else {
			mainActivity.onRobotHitWall();
		}
	}

	/**
	 * Rows are counted from the bottom: row y spans heightEdge - (y + 1) * ySpacing to heightEdge
	 * - y * ySpacing. With heightEdge 900 and gridSize 5, a horizontal barrier at y 1 is drawn at
	 * 900 - 360 = 540, along the top of its cell; a vertical barrier runs along the right side of
	 * its cell.
	 */
	private void drawBarriers() {
		if (canvas == null) {
			return;
		}
		Paint linePaint = new Paint();
		linePaint.setColor(BARRIER_COLOR);
		linePaint.setStyle(Paint.Style.STROKE);
		float strokeWidth = (float) (widthEdge * 0.02);
		linePaint.setStrokeWidth(strokeWidth);
		linePaint.setShadowLayer(10.0f, 0.0f, 2.0f, Color.BLACK);
		int xSpacing = widthEdge / gridSize;
		int ySpacing = heightEdge / gridSize;

		float padding = getPixelsF(4);
		float paddingVert = strokeWidth / 2 - getPixelsF(2);
		int leftPadding = (int) ((myWidth - widthEdge - padding) / 2.0f);
		leftPadding += getPixels(4);

		// During a run the per-run copy is drawn, so bombed barriers vanish from view.
		List<Barrier> myBarrierList = isRunningProgram ? programBarriers
				: boardBarriers;

		for (Barrier r : myBarrierList) {
			Square start = r.getStart();

			int x = start.getX();
			int y = start.getY();

			if (drawThisBarrierRed != null && r.equals(drawThisBarrierRed)) {
				linePaint.setColor(WALL_BOUNCE_COLOR);
				// moveRobotCounter is 1 only on the first tick after a bounce begins, so the hit
				// sound plays once per bump.
				if (moveRobotCounter == 1) {
					playRobotHitWallSound();
				}
			} else {
				linePaint.setColor(BARRIER_COLOR);
			}

			if (r.getDirection() == Direction.HORIZONTAL) {

				float stopX = leftPadding + padding + (x + 1) * xSpacing;
				if (stopX > widthEdge + leftPadding) {
					stopX = widthEdge + leftPadding;
				}
				float lineY = heightEdge - (y + 1) * ySpacing;
				canvas.drawLine(x * xSpacing + leftPadding, lineY,
						stopX, lineY, linePaint);
			} else {

				// Clamped to heightEdge so a barrier on the bottom row does not extend below the
				// grid.
				float stopY = heightEdge - (y * ySpacing) + paddingVert
						+ getPixelsF(2);

				if (stopY > heightEdge) {
					stopY = heightEdge;
				}

				float startY = heightEdge - (y + 1) * ySpacing - paddingVert;

				canvas.drawLine(leftPadding + getPixelsF(2) + (x + 1) * xSpacing,
						startY, leftPadding + getPixelsF(2) + (x + 1) * xSpacing,
						stopY, linePaint);
			}
		}

		// An outer edge hit; a bottom wall uses row -1, so lineY is heightEdge, the bottom border,
		// and a left wall uses column -1, so the line sits on the left border.
		if (isRedMazeWall) {
			if (moveRobotCounter == 1) {
				playRobotHitWallSound();
			}
			linePaint.setColor(WALL_BOUNCE_COLOR);
			if (redMazeWallDirection == Direction.HORIZONTAL) {

				float stopX = leftPadding + padding + (redMazeWallX + 1)
						* xSpacing;

				if (stopX > widthEdge + leftPadding) {
					stopX = widthEdge + leftPadding;
				}

				float lineY = heightEdge - (redMazeWallY + 1) * ySpacing;

				if (redMazeWallY == 2) {
					lineY += getPixelsF(2);
				}
				canvas.drawLine(redMazeWallX * xSpacing + leftPadding, lineY,
						stopX, lineY, linePaint);
			} else {

				float stopY = heightEdge - (redMazeWallY * ySpacing)
						+ paddingVert + getPixelsF(2);
				if (stopY > heightEdge) {
					stopY = heightEdge;
				}
				float startY = heightEdge - (redMazeWallY + 1) * ySpacing
						- paddingVert;

				float startX = leftPadding + getPixelsF(2) + (redMazeWallX + 1)
						* xSpacing;

				// In the rightmost column the line lies on the outer border and is pulled 2 dp
				// left.
				if (redMazeWallX == gridSize - 1) {
					startX -= getPixelsF(2);
				}

				canvas.drawLine(startX, startY, startX, stopY, linePaint);

			}
		}
	}

	/**
	 * Removes every program barrier with either end on the given square. Matches are gathered
	 * first and removed after the loop, as removing while iterating a list with a for-each loop
	 * throws ConcurrentModificationException.
	 */
	private void removeBarriersAtThisSquare(Square squareToRemoveBarriers) {
		List<Barrier> barriersToRemove = new ArrayList<Barrier>();
		for (Barrier r : programBarriers) {
			if (r.getStart().getX() == squareToRemoveBarriers.getX()
					&& r.getStart().getY() == squareToRemoveBarriers.getY()) {
				barriersToRemove.add(r);
			}

			if (r.getEnd().getX() == squareToRemoveBarriers.getX()
					&& r.getEnd().getY() == squareToRemoveBarriers.getY()) {
				barriersToRemove.add(r);
			}
		}
		if (barriersToRemove.size() > 0) {
			for (Barrier r : barriersToRemove) {
				programBarriers.remove(r);
			}
		}
	}

	/**
	 * Executes the instruction at programIndex against robotTargetPosition. A move off the grid or
	 * through a program barrier is cancelled and turned into a bounce; otherwise the target
	 * advances and the achievement square is checked.
	 */
	private void moveRobot() {
		MoveDirection move = instructionInputBoxes[programIndex].moveDirection;
		currentRobotDirection = move;
		boolean cancel = false;

		int robotX = robotTargetPosition.getX();
		int robotY = robotTargetPosition.getY();

		int newRobotX = robotTargetPosition.getX();
		int newRobotY = robotTargetPosition.getY();

		isRedMazeWall = false;
		isHittingMazeWall = false;
		drawThisBarrierRed = null;

		// Stepping up from the top row is cancelled, and the red wall is the top edge of the
		// robot's cell.
		if (move == MoveDirection.U) {

			if (robotY < gridSize - 1) {
				++newRobotY;
			} else {
				cancel = true;
				redMazeWallX = robotX;
				redMazeWallY = robotY;
				redMazeWallDirection = Direction.HORIZONTAL;
			}
		} else if (move == MoveDirection.D) {
			if (robotY > 0) {
				--newRobotY;
			} else {
				cancel = true;
				redMazeWallX = robotX;
				// Row -1 stands for the bottom border.
				redMazeWallY = (robotY - 1);
				redMazeWallDirection = Direction.HORIZONTAL;
			}
		} else if (move == MoveDirection.L) {
			if (robotX > 0) {
				--newRobotX;
			} else {
				cancel = true;
				// Column -1 stands for the left border.
				redMazeWallX = (robotX - 1);
				redMazeWallY = robotY;
				redMazeWallDirection = Direction.VERTICAL;
			}
		} else if (move == MoveDirection.R) {
			if (robotX < gridSize - 1) {
				++newRobotX;
			} else {
				cancel = true;
				redMazeWallX = robotX;
				redMazeWallY = robotY;
				redMazeWallDirection = Direction.VERTICAL;
			}
		} else if (move == MoveDirection.B) {
			// B does not move the robot; newRobotX and newRobotY stay on the current square.
			removeBarriersAtThisSquare(new Square(robotX, robotY));
		}

		// The label sits on the if statement, so break loop leaves the whole block once a blocking
		// barrier is found.
		loop: if (!cancel) {
			for (Barrier r : programBarriers) {

				Square start = r.getStart();

				int x1 = start.getX();
				int y1 = start.getY();

				Square end = r.getEnd();

				int x2 = end.getX();
				int y2 = end.getY();

				// A barrier blocks when it joins the current and the new square in either order.
				if (x1 == robotX && y1 == robotY && x2 == newRobotX && y2 == newRobotY) {
					drawThisBarrierRed = r;
					cancel = true;
					break loop;
				}
				if (x2 == robotX && y2 == robotY && x1 == newRobotX && y1 == newRobotY) {
					drawThisBarrierRed = r;
					cancel = true;
					break loop;
				}
			}
		} else {
			isRedMazeWall = true;
			isHittingMazeWall = true;
		}

		// A cancelled step leaves robotTargetPosition unchanged, so the robot finishes the bounce
		// where it was.
		if (cancel) {
			isHittingMazeWall = true;
		} else {
			robotTargetPosition = new Square(newRobotX, newRobotY);
			if (achievementSquare != null
					&& achievementSquare.getX() == newRobotX
					&& achievementSquare.getY() == newRobotY) {
				gotAchievementSquare = true;
			}
		}
	}

	/**
	 * Compares coordinates, so different Square objects on the same cell still count as reaching
	 * the goal.
	 */
	private void checkIfYouWonProgram() {
		if (robotTargetPosition.getX() == robotEndPosition.getX()
				&& robotTargetPosition.getY() == robotEndPosition.getY()) {
			this.youWonTheProgram = true;
		}
	}

	/**
	 * Axis-aligned box used for both instruction boxes and menu buttons. The constructor orders
	 * the corners so x1 <= x2 and y1 <= y2, which the strict hit tests depend on, so a touch
	 * exactly on an edge misses. For instruction boxes id indexes isProgramBoxHinted.
	 */
	private class rectangle {

		public float x1;
		public float x2;
		public float y1;
		public float y2;
		public int id;
		public MoveDirection moveDirection = MoveDirection.NONE;

		public rectangle(float x1, float y1, float x2, float y2, int id) {
			if (x1 < x2) {
				this.x1 = x1;
				this.x2 = x2;
			} else {
				this.x1 = x2;
				this.x2 = x1;
			}

			if (y1 < y2) {
				this.y1 = y1;
				this.y2 = y2;
			} else {
				this.y1 = y2;
				this.y2 = y1;
			}
			this.id = id;
		}
	}

	/**
	 * Closes the menu from outside this view and requests a redraw.
	 */
	public void closeDirectionalMenu() {
		isDirectionalMenuShowing = false;
		highlightThisButton = MoveDirection.NONE;
		isUpdate = true;
		invalidate();
	}

	/**
	 * True only when every used box holds a move; with zero instructions it is false.
	 */
	public boolean isProgramComplete() {
		boolean result = false;
		if (!isInputBoxesEmpty()) {
			int count = 0;
			for (int i = 0; i < numberOfInstructions; ++i) {
				if (instructionInputBoxes[i].moveDirection != MoveDirection.NONE) {
					++count;
				}
			}
			if (count == numberOfInstructions) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Starts a run from the start square with a fresh copy of the board barriers.
	 */
	public void runProgram() {
		// build temp barriers
		programBarriers.clear();

		// Copies the board barriers so bombs can remove them during a run without changing
		// boardBarriers; a restart begins from the full set again.
		for (Barrier barrier : boardBarriers) {
			// A barrier the Barrier constructor rejects is skipped and only its stack trace
			// printed.
			try {
				programBarriers.add(new Barrier(new Square(barrier.getStart()
						.getX(), barrier.getStart().getY()), new Square(
						barrier.getEnd().getX(), barrier.getEnd().getY())));
			} catch (InvalidBarrier e) {
				e.printStackTrace();
			}
		}
		// Stops any running star celebration.
		starPlacementCounter = -1;
		isDirectionalMenuShowing = false;
		programIndex = 0;
		drawArrowCounter = 0;
		drawThisBarrierRed = null;
		// Starts at 20 * runSpeed, which meets the 10 * runSpeed threshold for any non-negative
		// runSpeed, so the first instruction executes on the first running frame.
		moveRobotCounter = (int) (20 * runSpeed);
		robotMoveTime = 0;
		currentRobotDirection = MoveDirection.NONE;
		// (10, 10) seeds the stall check so that the first pass normally just records its square.
		loopStartPosition = new Square(10, 10);
		robotTargetPosition = robotStartPosition;
		previousRobotPosition = robotStartPosition;
		isRunningProgram = true;

		isUpdate = false;
		isHittingMazeWall = false;
		isTimerPaused = false;
		lastRunningMoveTime = System.nanoTime();
	}

	private long downArrowTime;
	private float downArrowY = 0;
	Path directionalPath = new Path();

	/**
	 * An overlay panel above the selected box with U on top, L and R in the middle and D below,
	 * joined to the box by a triangle. It reads centerXOfSelectedSquare, which drawMarchingAnts
	 * sets earlier in the same frame.
	 */
	private void drawDirectionalMenu() {
		if (canvas == null) {
			return;
		}
		Paint linePaint = new Paint();

		linePaint.setColor(OVERLAY_COLOR);
		linePaint.setStyle(Paint.Style.FILL);
		linePaint.setStrokeWidth(0);

		RectF rect = new RectF();
		float centerX = (float) (myWidth / 2.0);
		// Each button is a sixth of the grid width, with 10 px between rows.
		int boxSize = widthEdge / 6;
		int boxSizePadding = boxSize + 10;
		int halfBoxSize = boxSize / 2;
		// The panel's bottom is heightEdge + 20, so it overlaps the top of the instruction row.
		int boxTop = heightEdge - boxSizePadding * 2 - boxSize;

		float leftX = centerX - halfBoxSize - boxSizePadding - 25;
		float rightX = centerX + boxSize + halfBoxSize + 30;

		int boxBottom = heightEdge + 20;

		rect.set(leftX, boxTop, rightX, boxBottom);

		boxTop += 10;

		float centerXPath = centerX;

		// With more than three boxes, choosing the first or last box moves the triangle base
		// toward that side.
		if (numberOfInstructions > 3) {
			if (activeInstructionBox == 0) {
				centerXPath = leftX + boxSize + 10;
			} else if (activeInstructionBox == numberOfInstructions - 1) {
				centerXPath = rightX - boxSize - 10;
			}
		}

		// triangle pointing from the selected box to the menu
		directionalPath.reset();
		directionalPath.moveTo(centerXOfSelectedSquare, centerYBoxes);
		directionalPath.lineTo(centerXPath - (boxSize), boxBottom);
		directionalPath.lineTo(centerXPath + boxSize, boxBottom);
		directionalPath.lineTo(centerXOfSelectedSquare, centerYBoxes);
		canvas.drawPath(directionalPath, linePaint);
		canvas.drawRoundRect(rect, 8, 8, linePaint);
		linePaint.setColor(Color.BLACK);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(getPixelsF(4));
		canvas.drawRoundRect(rect, 8, 8, linePaint);

		// Button rectangles are saved on the first draw only; later frames redraw from the saved
		// list, so the layout is fixed by that first draw. Ids: U 0, D 1, L 2, R 3.
		if (moveDirectionButtons.isEmpty()) {
			drawButtonRect(centerX - halfBoxSize, boxTop, centerX + halfBoxSize, boxTop
					+ boxSize, rect, linePaint, 0, MoveDirection.U, true);

			boxTop += boxSizePadding;

			drawButtonRect(centerX - halfBoxSize - boxSizePadding, boxTop, centerX
					- halfBoxSize - 10, boxTop + boxSize,
					rect, linePaint, 2, MoveDirection.L, true);

			drawButtonRect(centerX + boxSizePadding / 2 + 5, boxTop, centerX
					+ boxSize + halfBoxSize + 5, boxTop
					+ boxSize, rect, linePaint, 3, MoveDirection.R, true);

			boxTop += boxSizePadding;

			drawButtonRect(centerX - halfBoxSize, boxTop,
					centerX + halfBoxSize, boxTop + boxSize, rect, linePaint, 1,
					MoveDirection.D, true);
		} else {
			for (rectangle r : moveDirectionButtons) {
				drawButtonRect(r.x1, r.y1, r.x2, r.y2, rect,
						linePaint, r.id, r.moveDirection, false);
			}
		}
		// After 10 idle menu frames in round one, a hand points at U for the first box and at R
		// otherwise.
		if (isRoundOneTutorial) {
			++tutorialIdleCounter;

			if (tutorialIdleCounter > 10) {
				if (activeInstructionBox == 0) {
					rectangle r = getThisDirection(MoveDirection.U);
					showPointyHand(
							(float) (r.x1 + ((r.x2 - r.x1) * 0.5)),
							(float) (r.y1 + ((r.y2 - r.y1) * 0.5)));
				} else {
					rectangle r = getThisDirection(MoveDirection.R);
					showPointyHand(
							(float) (r.x1 + ((r.x2 - r.x1) * 0.5)),
							(float) (r.y1 + ((r.y2 - r.y1) * 0.5)));
				}
			}
		}
	}

	/**
	 * Reads boxes 0 and 1 whatever numberOfInstructions is.
	 */
	private boolean isFirstRoundSolutionCorrect() {
		if ((instructionInputBoxes[0].moveDirection == MoveDirection.U && instructionInputBoxes[1].moveDirection == MoveDirection.R)
				|| (instructionInputBoxes[0].moveDirection == MoveDirection.R && instructionInputBoxes[1].moveDirection == MoveDirection.U)) {
			return true;
		}

		return false;
	}

	/**
	 * The press-play bitmap falls over a gray overlay and restarts at the top once past the
	 * bottom.
	 */
	private void drawRoundOneDownArrow() {
		if (pressPlayBitmap == null || pressPlayBitmap.isRecycled()
				|| generalBitmapPaint == null || canvas == null) {
			return;
		}
		if (!isFirstRoundSolutionCorrect()) {
			return;
		}

		float x = myWidth / 2 - getPixelsF(40);
		// Falls 20 dp per 96 ms: after 480 ms, downArrowY is 100 dp.
		downArrowY = getPixelsF(20) * (downArrowTime / 9.6E07f);
		if (downArrowY > myHeight) {
			downArrowY = 0;
			downArrowTime = 0;
		}

		drawGrayOverlay();

		try {
			canvas.drawBitmap(pressPlayBitmap, x, downArrowY, generalBitmapPaint);
		} catch (Throwable t) {
		}
	}

	/**
	 * Draws one menu button, records it when save is true, and prints its letter centered half a
	 * button from the left edge using the shared textPaint, which setupPaints creates.
	 */
	private void drawButtonRect(float x1, float y1, float x2, float y2,
			RectF rect, Paint linePaint, int id, MoveDirection md, boolean save) {
		if (canvas == null) {
			return;
		}
		rect.set(x1, y1, x2, y2);
		Paint fillPaint = new Paint();
		fillPaint.setColor(Color.WHITE);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setStrokeWidth(0);

		// The pressed button is gray while buttonPressCounter climbs from the 1 set on touch:
		// draws raise it to 2, 3 and then 4, which clears the highlight, so it stays gray for
		// three frames.
		if (md == highlightThisButton) {
			fillPaint.setColor(Color.GRAY);
			textPaint.setColor(gridColor);
			++buttonPressCounter;
			if (buttonPressCounter > 3) {
				highlightThisButton = MoveDirection.NONE;
				buttonPressCounter = -1;
			}
		} else {
			fillPaint.setColor(DIRECTION_BOX_COLOR);
			textPaint.setColor(Color.BLACK);
		}
		canvas.drawRect(rect, fillPaint);

		// In round one the expected button gets a yellow outline: U for box 0, R for box 1.
		if ((isRoundOneTutorial)
				&& ((md == MoveDirection.U && activeInstructionBox == 0) || (md == MoveDirection.R && activeInstructionBox == 1))) {
			linePaint.setColor(Color.YELLOW);
		} else {
			linePaint.setColor(gridColor);
		}
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(getPixelsF(4));
		canvas.drawRect(rect, linePaint);

		rectangle rectangle = new rectangle(x1, y1, x2, y2, id);
		rectangle.moveDirection = md;
		if (save) {
			moveDirectionButtons.add(rectangle);
		}

		int boxSize = widthEdge / 6;

		// Letter size and baseline are fixed fractions of the button size.
		textPaint.setTextSize((float) (boxSize * 0.85));

		canvas.drawText(md.toString(), boxSize / 2 + x1,
				(float) (y1 + (boxSize * 0.88)), textPaint);
	}

	/**
	 * Grid lines every spacing step starting 2 px in, then a thicker border in the barrier color
	 * with a shadow.
	 */
	private void drawLines() {
		if (canvas == null) {
			return;
		}
		Paint linePaint = new Paint();
		linePaint.setColor(gridColor);
		linePaint.setStyle(Paint.Style.STROKE);
		float lineSize = getPixelsF(3);
		linePaint.setStrokeWidth(lineSize);

		int leftAdjustment = (myWidth - widthEdge) / 2 + getPixels(2);

		int xSpacing = widthEdge / gridSize;
		int ySpacing = heightEdge / gridSize;

		int x;
		// Starting at 2 with integer spacing, one line falls on each cell edge short of widthEdge.
		for (x = 2; x < widthEdge; x += xSpacing) {
			canvas.drawLine(x + leftAdjustment, 2, x + leftAdjustment,
					heightEdge, linePaint);
		}
		int y;
		for (y = 2; y < heightEdge; y += ySpacing) {
			canvas.drawLine(2 + leftAdjustment, y, widthEdge + leftAdjustment,
					y, linePaint);
		}
		// The border uses the same stroke as barriers so outer walls match inner ones.
		float strokeWidth = (float) (widthEdge * 0.02);
		linePaint.setStrokeWidth(strokeWidth);
		linePaint.setShadowLayer(10.0f, 0.0f, 2.0f, Color.BLACK);
		linePaint.setColor(BARRIER_COLOR);

		canvas.drawRect(leftAdjustment, getPixelsF(2),
				widthEdge + leftAdjustment, heightEdge, linePaint);
	}

	/**
	 * True when no used box holds a move; with zero instructions it stays true.
	 */
	private boolean isInputBoxesEmpty() {
		boolean result = true;
		for (int i = 0; i < numberOfInstructions; ++i) {
			if (instructionInputBoxes[i].moveDirection != MoveDirection.NONE) {
				result = false;
				break;
			}
		}
		return result;
	}

	/**
	 * On a layout frame (after initBoard or a size change) box rectangles are rebuilt at the new
	 * positions while the letters are kept, and drawn plain without letters. Later frames color
	 * each box: green for the box being executed or after a win, then yellow for hinted boxes,
	 * otherwise normal.
	 */
	private void drawInstructionBoxes() {
		if (canvas == null) {
			return;
		}
		instructionLinePaint.setColor(BOX_LINE_COLOR);
		instructionLinePaint.setStyle(Paint.Style.STROKE);
		instructionLinePaint.setStrokeWidth(getPixelsF(4));

		instructionFillPaint.setColor(INSTRUCTION_BOX_COLOR);
		instructionFillPaint.setStyle(Paint.Style.FILL);
		// The box being executed is programIndex - 1, since programIndex was already advanced when
		// the step was issued.
		int index = programIndex - 1;
		if (index < 0) {
			index = numberOfInstructions - 1;
		}

		if (redrawInstructionalBoxes) {
			redrawInstructionalBoxes = false;

			// Letters are saved before the rectangles are replaced, as the new rectangles start
			// empty.
			List<MoveDirection> previousLetters = new ArrayList<MoveDirection>();
			for (int i = 0; i < numberOfInstructions; ++i) {
				previousLetters.add(instructionInputBoxes[i].moveDirection);
			}

			float y1 = centerYBoxes - boxSizeBoxes;
			float y2 = centerYBoxes + boxSizeBoxes;

			float leftX = centerXBoxes + getPixelsF(5);

			for (int i = 0; i < numberOfInstructions; ++i) {
				float x1 = leftX - boxSizeBoxes;
				float x2 = leftX + boxSizeBoxes;

				instructionInputBoxes[i] = new rectangle(x1, y1, x2, y2, i);
				instructionInputBoxes[i].moveDirection = previousLetters.get(i);

				instructionRect.set(x1, y1, x2, y2);
				canvas.drawRect(instructionRect, instructionFillPaint);
				canvas.drawRect(instructionRect, instructionLinePaint);

				leftX += spaceBetweenBoxes;
			}
		} else {
			for (int i = 0; i < numberOfInstructions; ++i) {

				rectangle r = instructionInputBoxes[i];

				instructionRect.set(r.x1, r.y1, r.x2, r.y2);

				// Green outranks the hint color, so a locked box still shows while it executes.
				if ((isRunningProgram && i == index) || youWonTheProgram) {
					instructionLinePaint.setColor(Color.GREEN);
					instructionFillPaint.setColor(Color.GREEN);
				} else if (isProgramBoxHinted[r.id]) {
					instructionLinePaint.setColor(Color.YELLOW);
					instructionFillPaint.setColor(Color.YELLOW);
				} else {
					instructionLinePaint.setColor(BOX_LINE_COLOR);
					instructionFillPaint.setColor(INSTRUCTION_BOX_COLOR);
				}
				canvas.drawRect(instructionRect, instructionFillPaint);
				canvas.drawRect(instructionRect, instructionLinePaint);
				drawLetter(r.x1, r.y1, r.moveDirection, boxSizeBoxes);
				// Locked boxes carry the lock icon, offset an eighth of the grid from the box's
				// corner.
				if (isProgramBoxHinted[r.id]) {
					canvas.drawBitmap(lockIconBitmap, r.x1 + widthEdge / 8, r.y1 + heightEdge / 8, generalBitmapPaint);
				}
			}
		}
	}

	/**
	 * Centers the letter at x + boxSize, the middle of a box spanning x to x + 2 * boxSize, with
	 * the baseline 1.75 box-halves below the top.
	 */
	private void drawLetter(float x, float y, MoveDirection moveDirection,
			float boxSize) {

		if (canvas == null) {
			return;
		}
		Paint linePaint = new Paint();

		linePaint.setColor(Color.BLACK);
		linePaint.setStyle(Paint.Style.FILL);
		linePaint.setTextSize((float) (boxSize * 1.7));
		linePaint.setStrokeWidth(getPixelsF(1));
		linePaint.setTextAlign(Paint.Align.CENTER);

		Typeface font = Typeface.createFromAsset(getContext().getAssets(),
				"fonts/robomaze.ttf");

		linePaint.setTypeface(font);
		linePaint.setAntiAlias(true);

		// Empty boxes draw an empty string.
		String s = moveDirection == MoveDirection.NONE ? "" : moveDirection
				.toString();

		// The typeface is loaded from assets on every call.
		canvas.drawText(s, x + boxSize,
				(float) (y + boxSize + (0.75 * boxSize)), linePaint);
	}

	/**
	 * Twenty segments of 5% each, index 0 at the top (95–100%) down to 19 at the bottom (0–5%),
	 * plus an orange line at the current level and a gray frame.
	 */
	private void drawPowerMeter() {
		if (canvas == null) {
			return;
		}
		// Integer division makes this powerMeterHeight % 20: a 730 px meter gives 36 px segments
		// and a 10 px shift that aligns the stack with the bottom.
		int difference = powerMeterHeight - Math.round(powerMeterHeight / 20)
				* 20;

		boolean isFirstSpace = true;
		int trueTop = 0;
		// The first segment with any fill is the topmost one, so its top is the level line. At
		// power 72.5, segment 5 (70–75%) holds 2.5, and its top is 5 * 36 + 2.5 * 36 / 5 + 10 =
		// 208. At power 0 no segment has fill and the line is drawn at the top.
		for (int i = 0; i < 20; ++i) {
			double partial = partialRectangle(i);
			int segmentTop = drawRectangles(i, getColor(i), partialRectangle(i),
					difference);
			if (partial > 0 && isFirstSpace) {
				isFirstSpace = false;
				trueTop = segmentTop;
			}
		}

		drawTopPowerMeterLine(trueTop);

		RectF rect = new RectF();
		rect.set(myWidth + getPixelsF(8), 1, myWidth + (powerMeterWidth - getPixelsF(2)),
				powerMeterHeight + getPixelsF(1));

		Paint linePaint = new Paint();
		linePaint.setColor(Color.GRAY);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(getPixelsF(4));
		canvas.drawRect(rect, linePaint);
	}

	/**
	 * Every segment gets the same color, chosen by current power rather than by index: red below
	 * 20, yellow below 50, else green. The low-battery message goes out once per board, as
	 * initBoard re-arms the flag.
	 */
	private int getColor(int index) {
		int color;
		if (currentPower < 20) {
			if (isFirstTimePlayBatteryLowSound) {
				isFirstTimePlayBatteryLowSound = false;
				sendThisMessage(RoboGridMessageType.BATTERY_LOW);
			}
			color = Color.RED;
		} else if (currentPower < 50) {
			color = Color.YELLOW;
		} else {
			color = Color.GREEN;
		}
		return color;
	}

	/**
	 * Spans the meter's width at the level of the highest filled segment.
	 */
	private void drawTopPowerMeterLine(int top) {
		if (canvas == null) {
			return;
		}
		Paint linePaint = new Paint();
		linePaint.setColor(Color.rgb(255, 51, 0));
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(getPixelsF(4));
		canvas.drawLine(myWidth + getPixelsF(8), top, myWidth
				+ powerMeterWidth, top, linePaint);
	}

	/**
	 * How many of a segment's 5 percentage points are filled, from 0 to 5.
	 */
	private double partialRectangle(int index) {
		if (currentPower < (95 - (index * 5))) {
			return 0;
		} else if (currentPower >= (95 - (index * 5))
				&& currentPower < (100 - (index * 5))) {
			return (currentPower - (95 - (index * 5)));
		} else {
			return 5;
		}
	}

	/**
	 * Draws the filled part of one segment, aligned to its bottom, and returns its top, or 0 when
	 * nothing is drawn.
	 */
	private int drawRectangles(float segmentIndex, int color, double partial, int difference) {
		if (partial == 0) {
			return 0;
		}
		if (canvas == null) {
			return 0;
		}
		RectF rect = new RectF();

		// Integer division: a 730 px meter gives 36 px segments.
		float height = (powerMeterHeight / 20);
		// An empty top portion of (5 - partial) / 5 of the segment pushes the top down.
		int top = (int) (segmentIndex * height + (5.0 - partial) * height / 5.0);
		top += difference;

		rect.set(myWidth + getPixelsF(8), top, myWidth + powerMeterWidth, (1 + segmentIndex) * height
				- 1 + difference);

		Paint linePaint = new Paint();

		Paint fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setStrokeWidth(0);
		fillPaint.setColor(color);
		canvas.drawRect(rect, fillPaint);

		linePaint.setColor(0);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(getPixelsF(4));
		canvas.drawRect(rect, linePaint);
		return top;
	}

	private long lastRunningMoveTime;
	private long robotMoveTime = 0;

	/**
	 * Outlines the selected box with a pulsing yellow and runs the idle prompts: TIME_TO_START
	 * once the program is complete, and in tutorials the dimmed overlay, pointing hand and click
	 * hint while it isn't.
	 */
	private void drawMarchingAnts() {
		if (canvas == null) {
			return;
		}
		boolean isProgramComplete = isProgramComplete();
		// The idle counter rises once per frame in only one of the two blocks, as they require
		// opposite completeness.
		if (isProgramComplete && !isRunningProgram && !isTimerPaused) {
			++tutorialIdleCounter;

			// Prompts at idle frame 30 and then every 200 frames.
			if (((tutorialIdleCounter == 30)) || ((tutorialIdleCounter % 200 == 0) && tutorialIdleCounter > 30)) {
				sendThisMessage(RoboGridMessageType.TIME_TO_START);
			}
			if (isTutorial && tutorialIdleCounter == 90) {
				sendThisMessage(RoboGridMessageType.SHOW_POINTY_HAND);
			}
		}
		// With no box selected there is nothing to outline, and drawGrayOverlayPlusInstruction
		// below can rely on a valid index.
		if (activeInstructionBox == -1) {
			return;
		}

		// Every 50 ms the offset steps by 2 through 0 to 8, taking red and green from 255 down to
		// 175.
		if (System.nanoTime() - lastMarchingAntTime > 50000000L) {
			marchingAntsOffset += 2;
			if (marchingAntsOffset > 8) {
				marchingAntsOffset = 0;
			}
			lastMarchingAntTime = System.nanoTime();
		}

		float leftX = centerXBoxes + (activeInstructionBox)
				* spaceBetweenBoxes - boxSizeBoxes + getPixelsF(5);

		float rightX = leftX + boxSizeBoxes + boxSizeBoxes;

		float topY = centerYBoxes - boxSizeBoxes;
		float bottomY = centerYBoxes + boxSizeBoxes;

		// Read by drawDirectionalMenu later in the same frame as the triangle's apex.
		centerXOfSelectedSquare = (leftX + rightX) / 2;

		Paint linePaint = new Paint();

		linePaint.setStyle(Paint.Style.FILL);
		linePaint.setStrokeWidth(getPixelsF(6));

		if (isDirectionalMenuShowing) {
			linePaint.setColor(Color.YELLOW);
		} else {
			linePaint.setColor(Color.rgb(255 - marchingAntsOffset * 10,
					255 - marchingAntsOffset * 10, 0));
		}

		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(getPixelsF(6));

		RectF rect = new RectF(leftX, topY, rightX, bottomY);

		canvas.drawRect(rect, linePaint);
		// After 20 idle frames the screen dims except for the selected box, and a hand points at
		// it.
		if (isTutorial && !isProgramComplete && !isDirectionalMenuShowing
				&& !isTimerPaused) {
			++tutorialIdleCounter;

			if (tutorialIdleCounter > 20) {
				drawGrayOverlayPlusInstruction();
				showPointyHand((float) (leftX + (boxSizeBoxes * 0.8)),
						(float) (centerYBoxes * 0.95));

				if (isRoundOneTutorial && ((tutorialIdleCounter == 30) || ((tutorialIdleCounter % 200 == 0) && tutorialIdleCounter > 30))) {
					sendThisMessage(RoboGridMessageType.CLICK_THE_BOX_TO_CONTINUE);
				}
			}

		}

	}

	/**
	 * Falls back to the first saved button when no button has that direction; the list must not be
	 * empty.
	 */
	private rectangle getThisDirection(MoveDirection md) {
		for (rectangle r : moveDirectionButtons) {
			if (r.moveDirection == md) {
				return r;
			}
		}
		return moveDirectionButtons.get(0);
	}

	private float centerXOfSelectedSquare;

	/**
	 * The hand alternates between up and down with each 300 ms heartbeat.
	 */
	private void showPointyHand(float x, float y) {
		if (pointyHand == null || pointyHandDown == null || canvas == null
				|| pointyHand.isRecycled() || pointyHandDown.isRecycled()) {
			return;
		}
		if (generalBitmapPaint != null) {
			if (currentAnimationFrame == 0) {
				canvas.drawBitmap(pointyHand, x, y, generalBitmapPaint);
			} else {
				canvas.drawBitmap(pointyHandDown, x, y, generalBitmapPaint);
			}
		}
	}

	/**
	 * Rounds to the nearest pixel: at density 2.75, 10 dp is 27.5 + 0.5 → 28 px.
	 */
	private int getPixels(int dps) {
		return (int) (dps * scale + 0.5f);
	}

	private float getPixelsF(int dps) {
		return dps * scale;
	}

	private float getDpsF(int pixels) {
		return pixels / scale;
	}

	/**
	 * Outlines in green the box whose instruction is being animated, programIndex - 1 wrapping to
	 * the last box.
	 */
	private void drawProgramBox() {
		if (canvas == null) {
			return;
		}
		Paint linePaint = new Paint();
		linePaint.setColor(Color.GREEN);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(getPixelsF(4));

		int index = programIndex - 1;
		if (index < 0) {
			index = numberOfInstructions - 1;
		}

		float leftX = centerXBoxes + (index) * spaceBetweenBoxes
				- boxSizeBoxes + getPixelsF(5);

		float rightX = leftX + boxSizeBoxes + boxSizeBoxes;

		float topY = centerYBoxes - boxSizeBoxes;
		float bottomY = centerYBoxes + boxSizeBoxes;

		RectF rect = new RectF(leftX, topY, rightX, bottomY);
		canvas.drawRect(rect, linePaint);
	}

	/**
	 * Draws the achievement icon in its cell using the same bottom-up row mapping as the barriers;
	 * achievementIcon must already be loaded by resizeBitmaps.
	 */
	private void drawAchievementIcon() {
		if (achievementSquare != null && canvas != null) {
			Paint p = new Paint();
			p.setAntiAlias(true);
			p.setFilterBitmap(true);
			p.setDither(true);

			int iconWidth = achievementIcon.getWidth();
			int iconHeight = achievementIcon.getHeight();
			int leftPadding = (myWidth - widthEdge - 4 + iconWidth) / 2;

			int leftCoord = (int) (achievementSquare.getX()
					* (widthEdge / gridSize) + leftPadding + (iconWidth * 0.1));

			int topCoord = (int) (heightEdge
					- (achievementSquare.getY() + 1)
					* (heightEdge / gridSize) + (iconHeight * 0.3));

			canvas.drawBitmap(achievementIcon, leftCoord, topCoord,
					p);
		}

	}

	/**
	 * Draws the battery goal icon in the end square's cell, bottom-up like the barriers.
	 */
	private void drawEndIcon() {
		if (endFrame != null && canvas != null) {
			Paint p = new Paint();
			p.setAntiAlias(true);
			p.setFilterBitmap(true);
			p.setDither(true);

			int iconWidth = endFrame.getWidth();
			int iconHeight = endFrame.getHeight();
			int leftPadding = (myWidth - widthEdge - 4 + iconWidth) / 2;

			int leftCoord = (int) (robotEndPosition.getX()
					* (widthEdge / gridSize) + leftPadding + (iconWidth * 0.1));

			int topCoord = (int) (heightEdge
					- (robotEndPosition.getY() + 1)
					* (heightEdge / gridSize) + (iconHeight * 0.2));

			canvas.drawBitmap(endFrame, leftCoord, topCoord,
					p);
		}

	}

	/**
	 * Places the robot on previousRobotPosition and offsets it toward the current direction by the
	 * fraction of the step done; at 0.1 power or below it draws the gray robot instead.
	 */
	private void drawRobot() {
		if (robotFrame == null || previousRobotPosition == null || canvas == null) {
			return;
		}
		int leftPadding = (myWidth - widthEdge - 4) / 2;
		Rect source;
		Rect destination = new Rect();
		// Frame size matches resizeBitmaps, smaller than the cell spacing leftTick/topTick.
		int width = widthEdge / (gridSize + 1);
		int roboWidth = robotFrame.getWidth();
		int height = heightEdge / (gridSize + 1);
		int roboHeight = robotFrame.getHeight();
		double leftTick = widthEdge / gridSize;
		double topTick = heightEdge / gridSize;

		int leftCoord = (int) (leftPadding
				+ previousRobotPosition.getX() * leftTick + (roboWidth * 0.1));
		int topCoord = (int) (heightEdge
				- (previousRobotPosition.getY() + 1) * topTick + (roboHeight * 1.15));

		// A step takes 10 * runSpeed ticks; during a bounce the divisor is multiplied by gridSize
		// so the robot only nudges toward the wall.
		double divisor = 10 * runSpeed;
		double speed = RUNSPEED * runSpeed * roboAnimSpeed;

		if (isHittingMazeWall) {

			divisor *= gridSize;
		}

		if (moveRobotCounter > 0) {

			// Whole ticks plus the fraction of the current tick, over the ticks a step takes: with
			// runSpeed 1, counter 4 and half a tick pending, (0.5 + 4) / 10 = 0.45 of a cell.
			// Capped at 1 so the robot never overshoots.
			double stepFraction = ((robotMoveTime / speed) / divisor)
					+ (moveRobotCounter / divisor);

			if (stepFraction > 1) { // animating the last frame of movement
				stepFraction = 1;
			}
			if (currentRobotDirection == MoveDirection.U) {
				topCoord -= (topTick * stepFraction);
			} else if (currentRobotDirection == MoveDirection.D) {
				topCoord += (topTick * stepFraction);
			} else if (currentRobotDirection == MoveDirection.L) {
				leftCoord -= (leftTick * stepFraction);
			} else if (currentRobotDirection == MoveDirection.R) {
				leftCoord += (leftTick * stepFraction);
			}
		}

		if (currentPower <= 0.1) {
			try {
				canvas.drawBitmap(grayRobot, leftCoord, topCoord - height,
						generalBitmapPaint);
			} catch (Exception e) {

			}
		} else {
			destination.set(leftCoord, topCoord - height, leftCoord + width,
					topCoord);

			// Selects the current frame from the two-frame sprite sheet.
			source = new Rect(currentAnimationFrame * width, 0,
					currentAnimationFrame * width + width, 0 + height);
			try {
				// The flag is at least 0 after a win, so a gold glow of radius flag * 5 grows
				// behind the robot; at zero power the gray branch above is taken instead.
				if (waitForProgramEndFlag >= 0) {
					canvas.drawCircle(width / 2 + leftCoord, topCoord - height
							/ 2, waitForProgramEndFlag * 5,
							goldGlowPaint);
				}
				canvas.drawBitmap(robotFrame, source, destination,
						generalBitmapPaint);
			} catch (Exception e) {

			}
		}
	}

	/**
	 * ANIMATION ticks advance the sprite frame, drain power and re-arm themselves for 300 ms; at
	 * 0.25 per tick a default robot idles from 100 to 0 in 400 ticks, 120 s, and other types in
	 * 240 s.
	 */
	public void handleRedraw(refreshType id) {
		switch (id) {
		case ANIMATION:

			++currentAnimationFrame;
			currentAnimationFrame %= numAnimationFrames;

			if (myRobotType == RobotType.DEFAULT) {
				powerDecrease(0.25);
			} else {
				powerDecrease(0.125);
			}
			animationHeartbeat.sleep(300);

			break;
		case REDRAW:
			isUpdate = true;
			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isRunningProgram) {
			return true;
		}
		float touchX = event.getX();
		float touchY = event.getY();

		// With the menu open, a press on a button writes its direction into the selected box
		// unless that box is locked by a hint; a press elsewhere closes the menu and falls through
		// to box selection.
		if (isDirectionalMenuShowing && event.getAction() == MotionEvent.ACTION_DOWN) {
			MoveDirection moveDirection = getSelectedMoveDirection(
					touchX, touchY);
			
			// A disabled bomb press is swallowed without closing the menu.
			if(moveDirection == MoveDirection.B && isBombGray) {
				return true;
			}

			if (moveDirection != MoveDirection.NONE
					&& activeInstructionBox >= 0
					&& !isProgramBoxHinted[activeInstructionBox]) {
				if (moveDirection == MoveDirection.B) {
					// Only one bomb per program.
					numberOfBombsUsed = 1;
					isBombGray = true;
				}
				instructionInputBoxes[activeInstructionBox].moveDirection = moveDirection;
				// Recomputed after the write, so replacing the box holding B with another move
				// enables B again.
				isBombGray = isThereABombAlreadyBeingUsed() || numberOfBombsAvailable == 0;
				isUpdate = true;
				// Moves the selection to the next empty box two frames later, so the chosen letter
				// is seen first.
				moveInstructionBoxOnThirdTick = 1;

				buttonPressCounter = 1;
				highlightThisButton = moveDirection;

				sendThisMessage(RoboGridMessageType.PLAY_CLICK_SOUND);
				tutorialIdleCounter = 0;
				if (isProgramComplete()) {
					sendThisMessage(RoboGridMessageType.COMPLETE_PROGRAM_ENTERED);
					tutorialIdleCounter = 0;
				}
				return true;
			} else {
				highlightThisButton = MoveDirection.NONE;
				isDirectionalMenuShowing = false;
			}
		}

		// Box selection is not limited to ACTION_DOWN, so a move or release over a box also
		// counts.
		int instructionBoxId = getInstructionBoxId(touchX, touchY);

		if (instructionBoxId >= 0
				&& !isProgramBoxHinted[instructionBoxId]) {
			tutorialIdleCounter = 0;
			// Tapping the selected box opens the menu; tapping another box only selects it.
			if (activeInstructionBox == instructionBoxId) {
				isDirectionalMenuShowing = true;
				sendThisMessage(RoboGridMessageType.INSTRUCTION_BOX_CLICK);
			} else {
				highlightThisButton = MoveDirection.NONE;
				isDirectionalMenuShowing = false;
				activeInstructionBox = instructionBoxId;
				isUpdate = true;
			}
		} else {

			isUpdate = true;
			invalidate();

		}

		return true;
	}

	/**
	 * Also resets numberOfBombsUsed to 0 when no box holds B, keeping the count sent with the
	 * success message in step with the boxes.
	 */
	private boolean isThereABombAlreadyBeingUsed() {
		boolean result = false;
		for(int i = 0; i < numberOfInstructions; ++i) {
			if(instructionInputBoxes[i].moveDirection == MoveDirection.B) {
				result = true;
				break;
			}
		}
		if(!result) {
			numberOfBombsUsed = 0;
		}
		return result;
	}

	/**
	 * Returns the id of the box strictly containing the point, or -1.
	 */
	private int getInstructionBoxId(float x, float y) {
		rectangle r;

		for (int i = 0; i < numberOfInstructions; ++i) {

			r = instructionInputBoxes[i];

			if (r.x1 < x && x < r.x2 && r.y1 < y && y < r.y2) {
				return r.id;
			}
		}
		return -1;
	}

	private MoveDirection getSelectedMoveDirection(float x, float y) {
		for (rectangle r : moveDirectionButtons) {

			if (r.x1 < x && x < r.x2 && r.y1 < y && y < r.y2) {
				return r.moveDirection;
			}
		}
		return MoveDirection.NONE;
	}

	/**
	 * Ends the run and returns the robot to the start square; programBarriers is left as is and
	 * rebuilt by the next runProgram.
	 */
	public void stopProgram() {
		this.isRunningProgram = false;
		this.drawThisBarrierRed = null;
		isRedMazeWall = false;
		robotTargetPosition = robotStartPosition;
		previousRobotPosition = robotStartPosition;
		currentRobotDirection = MoveDirection.NONE;
		moveRobotCounter = 0;
		robotMoveTime = 0;
		drawArrowCounter = 0;

		isHittingMazeWall = false;
		invalidate();
	}

	/**
	 * Clears all ten slots, which also replaces the initial nulls.
	 */
	private void resetAllHints() {
		for (int i = 0; i < 10; ++i) {
			isProgramBoxHinted[i] = false;
		}
	}

	/**
	 * Hints the lowest box not yet hinted and returns true, or false once every used box is
	 * hinted.
	 */
	public boolean onUseHint() {
		for (int i = 0; i < numberOfInstructions; ++i) {
			if (!isProgramBoxHinted[i]) {
				setUsedHintForThisSpace(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * Overwrites any player move with the solution letter and locks the box; mazeSolution must be
	 * at least i + 1 characters long or charAt throws StringIndexOutOfBoundsException.
	 */
	private void setUsedHintForThisSpace(int i) {
		isProgramBoxHinted[i] = true;
		instructionInputBoxes[i].moveDirection = MoveDirection.valueOf(mazeSolution
				.charAt(i));
		isBombGray = isThereABombAlreadyBeingUsed() || numberOfBombsAvailable == 0;
		// The selection jumps to the next empty box, or -1 when the hint filled the last one.
		activeInstructionBox = nextAvailableInstructionBox();

		if (isProgramComplete()) {
			isDirectionalMenuShowing = false;
			sendThisMessage(RoboGridMessageType.COMPLETE_PROGRAM_ENTERED);
		}
	}

	/**
	 * True when every used box is hinted; with zero instructions it is true.
	 */
	public boolean isHintedEveryBox() {
		boolean result = true;

		for (int i = 0; i < numberOfInstructions; ++i) {
			if (!isProgramBoxHinted[i]) {
				result = false;
				break;
			}
		}

		return result;
	}

	/**
	 * One handler class for both refresh types: each instance remembers its type and forwards it
	 * to handleRedraw. Built without a looper, it runs on the looper of the thread that constructs
	 * the view.
	 */
	static class RefreshHandler extends Handler {

		private RoboGrid myView = null;
		private refreshType id;

		public RefreshHandler(RoboGrid thisView, refreshType id) {
			myView = thisView;
			this.id = id;
		}

		@Override
		public void handleMessage(Message msg) {
			myView.handleRedraw(id);
		}

		/**
		 * Drops any pending message first, so each handler has at most one tick scheduled.
		 */
		public void sleep(long delayMillis) {
			this.removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
	}

	private enum refreshType {
		REDRAW, ANIMATION
	}

	private RefreshHandler mRedrawHandler = new RefreshHandler(this,
			refreshType.REDRAW);

	/**
	 * Drives the 300 ms sprite and power-drain heartbeat started in onSizeChanged.
	 */
	private RefreshHandler animationHeartbeat = new RefreshHandler(this,
			refreshType.ANIMATION);

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (thread.getState() == Thread.State.TERMINATED) {
			thread = new GameThread(getHolder(), this);
			setupHandler();
		}
		thread.setRunning(true);
		thread.start();
	}

	/**
	 * Blocks until the render thread ends, retrying the join after an interrupt; surfaceDestroyed
	 * clears the running flag before calling it.
	 */
	public void shutDownThread() {

		boolean retry = true;
		while (retry) {
			try {
				thread.join();
				retry = false;
			} catch (InterruptedException e) {

			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		thread.setRunning(false);
		shutDownThread();

	}

	/**
	 * Called from onSizeChanged, so these paints exist only after the first layout.
	 */
	private void setupPaints() {
		generalBitmapPaint = new Paint();
		generalBitmapPaint.setAntiAlias(true);
		generalBitmapPaint.setFilterBitmap(true);
		generalBitmapPaint.setDither(true);

		goldGlowPaint = new Paint();
		goldGlowPaint.setColor(GOLD_COLOR);

		// An OUTER blur draws only the glow outside the circle, so the robot drawn over it stays
		// unobscured.
		goldGlowPaint.setMaskFilter(new BlurMaskFilter(30,
				BlurMaskFilter.Blur.OUTER)); // thickness of shadow
		goldGlowPaint.setAntiAlias(true);

		textPaint = new Paint();

		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setStrokeWidth(getPixelsF(1));
		textPaint.setTextAlign(Paint.Align.CENTER);

		Typeface font;
		font = Typeface.createFromAsset(getContext().getAssets(),
				"fonts/robomaze.ttf");

		textPaint.setTypeface(font);
		textPaint.setAntiAlias(true);
	}

	/**
	 * Starts the star celebration from now; drawStars spawns the stars on its next call.
	 */
	public void setLevelCompleteCelebration() {
		starPlacementCounter = 0;
		starMoveTime = 0;
	}

	/**
	 * Spawns 50 stars just below the view, then raises each at its own speed and ends the
	 * celebration once all have passed the top.
	 */
	private void drawStars() {
		if (canvas == null || starPlacementCounter == -1) {
			return;
		}
		if (starPlacementCounter == 0) { // create all the stars, x,y, speed,
											// and type
			int maxWidth = myWidth - powerMeterWidth;
			// x within the area left of the meter, y up to 199 px below the view, speed factor 0.5
			// to 0.99, size type 0 to 3.
			for (int i = 0; i < 50; ++i) {
				starsX[i] = randomNumbers.nextInt(maxWidth);
				starsY[i] = myHeight + randomNumbers.nextInt(200);
				starSpeed[i] = 0.5f + (randomNumbers.nextInt(50) / 100.0f);
				starType[i] = randomNumbers.nextInt(4);
			}

			++starPlacementCounter;
		}

		int negativeCount = 0;

		// Rise of 20 dp per 96 ms before the speed factor: at density 3, a star with factor 0.5
		// climbs 30 px per 96 ms and needs about 3.84 s to cross 1200 px.
		float frac = getPixelsF(20) * (starMoveTime / 9.6E07f);

		float newY;

		for (int i = 0; i < 50; ++i) {
			newY = starsY[i] - (starSpeed[i] * frac);
			if (newY < 0) {
				++negativeCount;
			}
			canvas.drawBitmap(getStarBitmap(starType[i]), starsX[i], newY,

			generalBitmapPaint);
		}

		if (negativeCount == 50) {
			starPlacementCounter = -1;
		}
	}

	/**
	 * Types 0, 1 and 2 select the 10, 20 and 30 bitmaps; anything else the 40 bitmap.
	 */
	public Bitmap getStarBitmap(int type) {
		Bitmap myBitMap;
		switch (type) {
		case 0:
			myBitMap = starBitmap10;
			break;
		case 1:
			myBitMap = starBitmap20;
			break;
		case 2:
			myBitMap = starBitmap30;
			break;
		default:
			myBitMap = starBitmap40;
		}
		return myBitMap;
	}

	/**
	 * Dims the whole view, then redraws the selected box above the overlay with the paint colors
	 * left by drawInstructionBoxes.
	 */
	public void drawGrayOverlayPlusInstruction() {
		if (canvas == null) {
			return;
		}
		drawGrayOverlay();

		// Needs a selected box; drawMarchingAnts calls this only when one exists.
		rectangle r = instructionInputBoxes[activeInstructionBox];

		instructionRect.set(r.x1, r.y1, r.x2, r.y2);

		canvas.drawRect(instructionRect, instructionFillPaint);
		canvas.drawRect(instructionRect, instructionLinePaint);
	}

	/**
	 * Covers the full view, meter included, with the overlay color, then restores the shared
	 * paint's background color.
	 */
	private void drawGrayOverlay() {
		if (canvas == null) {
			return;
		}
		instructionRect.set(0, 0, myTrueWidth,
				myHeight);

		grayBackgroundPaint.setColor(OVERLAY_COLOR);

		canvas.drawRect(instructionRect, grayBackgroundPaint);

		grayBackgroundPaint.setColor(BACKGROUND_COLOR);
	}

	/**
	 * roboAnimSpeed = 12 * e^(-0.4 * (value + 1)): value 0 gives about 8.04, 4 about 1.62 and 9
	 * about 0.22, so higher values shorten the tick and speed up the robot. At 1.62 and runSpeed
	 * 1, a tick is about 78 ms and a step about 0.78 s.
	 */
	public void setRobotSpeed(int robotSpeedValue) {
		roboAnimSpeed = (float) (12 * (Math.exp(-0.4 * (robotSpeedValue + 1))));
	}

}
