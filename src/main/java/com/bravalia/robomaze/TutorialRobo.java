/*
 * Draws and animates a scripted robot-maze tutorial. A robot sprite crosses a board drawn as 4
 * columns by 1 row, from column 0 to the battery icon at column 3, under a fixed two-step program
 * of right moves, while a 20-segment power meter drains beside it. runProgram loads that program
 * and starts the run. After that, two RefreshHandler timers drive the view: the redraw timer sets
 * isUpdate and invalidates, so onDraw advances one tick and moveRobot commits a cell step every
 * tenth tick, while the 300 ms heartbeat flips the two-frame sprite and drains a little power. On
 * reaching the target the view refills power for 31 frames, then calls stopProgram and runProgram
 * again, so the demonstration loops; power loss, a stalled loop and a fully entered program are
 * reported through the Callbacks set by setMainActivity.
 */
package com.bravalia.robomaze;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.bravalia.robomaze.model.Barrier;
import com.bravalia.robomaze.model.Square;

import java.util.ArrayList;
import java.util.List;

public class TutorialRobo extends View {
	/**
	 * boxSizeBoxes is half an instruction box's side, because boxes span their center plus or
	 * minus this value; scale is the display density read in onSizeChanged.
	 */
	private float boxSizeBoxes, centerYBoxes, centerXBoxes, scale;
	private int spaceBetweenBoxes;
	/**
	 * myWidth is the view width minus the part taken by the power meter. widthEdge and heightEdge
	 * bound the board drawing. currentAnimationFrame cycles from 0 to numAnimationFrames-1 and
	 * selects a sprite column.
	 */
	private int myHeight, widthEdge, heightEdge, myWidth, numberOfInstructions, gridSize, currentAnimationFrame = 0, numAnimationFrames = 2;

	private List<rectangle> instructionInputBoxes = new ArrayList<rectangle>(), moveDirectionButtons = new ArrayList<rectangle>();
	private Bitmap scaledEndIcon, scaledRobot;
	private Canvas canvas;
	private List<Barrier> boardBarriers = new ArrayList<Barrier>(), programBarriers = new ArrayList<Barrier>();
	/**
	 * robotTargetPosition is the cell the robot logically occupies; previousRobotPosition is where
	 * drawing starts, and the sprite slides from there along currentRobotDirection as
	 * moveRobotCounter grows.
	 */
	private Square robotStartPosition, robotTargetPosition, robotEndPosition, previousRobotPosition, loopStartPosition;
	private int activeInstructionBox = 0;
	private boolean isDirectionalMenuShowing = false, isRunningProgram = false;
	/**
	 * waitForProgramEndFlag rests at -1 and is one counter shared by the out-of-power delay and
	 * the win celebration.
	 */
	private int programIndex = 0, waitForProgramEndFlag = -1;
	private boolean isBombGray = true, redrawInstructionalBoxes = false, youWonTheProgram = false;
	private int powerMeterWidth = 10, powerMeterHeight = 100;
	private double currentPower = 100;

	private boolean isTimerPaused = false;
	/**
	 * moveRobotCounter counts redraw ticks within one cell step (0 to 10); runProgram sets it to
	 * 20 so the first tick steps at once.
	 */
	private int minBoxSize = 120, animationSpeed = 50, moveRobotCounter = 0;
	private MoveDirection currentRobotDirection = MoveDirection.NONE;
	private boolean isHittingMazeWall = false;
	private int drawArrowCounter = 0;
	private boolean isRoundOneTutorial = false;
	/**
	 * Static, so it is shared by every instance. The redraw timer and touches set it, and onDraw
	 * consumes it, so an invalidate without it redraws without advancing the animation.
	 */
	private static boolean isUpdate = false;

	private enum MoveDirection {
		NONE, U, D, L, R, B,
	};

	private static final int INSTRUCTION_BOX_COLOR = 0xFF9DE4E9;
	private static final int BOX_LINE_COLOR = 0xFF0ED1D5;
	private enum refreshType { REDRAW, ANIMATION };
	/**
	 * Each handler keeps at most one pending message; REDRAW paces movement and ANIMATION paces
	 * sprite frames and idle drain.
	 */
	private RefreshHandler mRedrawHandler = new RefreshHandler(this, refreshType.REDRAW);
	private RefreshHandler animationHeartbeat = new RefreshHandler(this, refreshType.ANIMATION);
	private Callbacks mainActivity;
	
	public TutorialRobo(Context context) {
		super(context);
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return myTouchListener(event);
			}
		});
	}
	
	public TutorialRobo(Context context, AttributeSet attributes) {
		super(context, attributes);
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return myTouchListener(event);
			}
		});
		setAttributes(context, attributes);
	}
	
	public TutorialRobo(Context context, AttributeSet attributes, int defStyle) {
		super(context, attributes, defStyle);
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return myTouchListener(event);
			}
		});
		setAttributes(context, attributes);
	}
	
	public void setAnimationSpeed(int speed) { animationSpeed = speed; }
	public void pause() { isTimerPaused = true; }
	public void resume() { isTimerPaused = false; }
	public void setMainActivity(Callbacks ma) { mainActivity = ma; }

	/**
	 * D, NONE and B all fall through to U.
	 */
	private MoveDirection oppositeDirection(MoveDirection md) {
		return( md == MoveDirection.U ? MoveDirection.D : md == MoveDirection.L ? MoveDirection.R : md == MoveDirection.R ? MoveDirection.L : MoveDirection.U);
	}
	
	public boolean isProgramRunning() { return isRunningProgram; }

	/**
	 * Reads the first RoboGrid attribute as a pixel dimension, defaulting to 120.
	 */
	private void setAttributes(Context context, AttributeSet attributes) {
		TypedArray a = context.obtainStyledAttributes(attributes, R.styleable.RoboGrid);
		minBoxSize = a.getDimensionPixelSize(0, 120);
		a.recycle();
	}

	/**
	 * Example: myWidth 800 gives spaceBetweenBoxes 200 and a half-size of 80; that is then capped
	 * at 40 dp, raised to minBoxSize/4-20 if smaller, and shrunk so two half-sizes plus 30 fit in
	 * the bottom strip below heightEdge.
	 */
	private void setBoxesSizes() {
		spaceBetweenBoxes = myWidth / 4;
		boxSizeBoxes = (float) (spaceBetweenBoxes / 2.5);

		if (getDpsF((int) boxSizeBoxes) > 40) boxSizeBoxes = getPixelsF(40);
		if (boxSizeBoxes < minBoxSize / 4 - 20) boxSizeBoxes = minBoxSize / 4 - 20;
		if (boxSizeBoxes * 2 + 30 > myHeight - heightEdge) boxSizeBoxes = (myHeight - heightEdge - 30) / 2;

		// Vertical center of the strip between heightEdge and the view bottom.
		centerYBoxes = (float) (myHeight - (myHeight - heightEdge) / 2.0);
		
		float centerMultiplier = 0.0f;		
		switch (numberOfInstructions) {
			case 2: centerMultiplier = (float) (spaceBetweenBoxes * .5); break;
			case 3: centerMultiplier = spaceBetweenBoxes; break;
			case 4: centerMultiplier = (float) (spaceBetweenBoxes * .75); break;
		}
		// numberOfInstructions/2 is integer division. With 2 boxes and width 800: 400 - 1*100 =
		// 300. For counts other than 2 to 4 the multiplier stays 0 and the first box sits at
		// mid-width.
		centerXBoxes = myWidth / 2 - numberOfInstructions / 2 * centerMultiplier;
	}

	@Override
	protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
		super.onSizeChanged(xNew, yNew, xOld, yOld);

		myHeight = yNew;
		myWidth = xNew;

		// The meter gets 10% of the width; myWidth shrinks by that less 10 dp, and the meter is
		// drawn from the reduced myWidth rightwards.
		powerMeterWidth = (int) (myWidth * .10); 
		myWidth -= (powerMeterWidth - getPixels(10));
		
		widthEdge = myWidth - getPixels(6);
		heightEdge = myHeight - getPixels(10);
		powerMeterHeight = heightEdge - getPixels(10);

		resizeBitmaps();
		
		redrawInstructionalBoxes = true;
		scale = getContext().getResources().getDisplayMetrics().density;

		setBoxesSizes();

		// Starts the self-rescheduling heartbeat; calling sleep again only restarts its delay.
		animationHeartbeat.sleep(300);
	}

	/**
	 * Skipped until sizes are known; old bitmaps are recycled before being replaced.
	 */
	private void resizeBitmaps() {
		if (widthEdge != 0 && heightEdge != 0) {
			if (scaledRobot != null) { scaledRobot.recycle(); scaledRobot = null; }
			if (scaledEndIcon != null) { scaledEndIcon.recycle(); scaledEndIcon = null; }

			float RATIO = 1.5f;
			int min = Math.min(widthEdge, heightEdge);
			// The robot image is two frames wide, matching numAnimationFrames: each frame is
			// min/2.5 pixels square.
			scaledRobot = getImage(R.drawable.robot_anim, (int) ((min / (RATIO + 1.0f)) * 2.0f), (int) (min / (RATIO + 1.0f)));
			scaledEndIcon = getImage(R.drawable.battery_full, (int) ((min / (RATIO + 1.0f)) * .6291390728476821), (int) (min / (RATIO + 1.0f)));
		}
	}

	public Bitmap getImage(int id, int newWidth, int newHeight) {
		Bitmap bitMapOrg = BitmapFactory.decodeResource(getResources(), id);
		Bitmap bm = (Bitmap.createScaledBitmap(bitMapOrg, newWidth, newHeight, true));
		// The unscaled decode is freed straight away, leaving only the scaled copy (unless the
		// scaling returned the decode itself).
		if (bm != bitMapOrg) { bitMapOrg.recycle(); }
		return bm;
	}

	/**
	 * Ignored while paused. Once power is 0, each further call bumps the shared counter, so from
	 * -1 the callback fires on the fourth call at zero, and the counter is re-armed to -1.
	 */
	private void powerDecrease(double powerChange) {
		if (!isTimerPaused) {
			currentPower -= powerChange;
		    if (currentPower <= 0) {
		    	waitForProgramEndFlag++;
		    	currentPower = 0;
		    	
		    	if (waitForProgramEndFlag == 3) {
		    		waitForProgramEndFlag = -1;
		    		mainActivity.robotRanOutOfPower();
		    	}
		    }
		}
	}

	/**
	 * Frees both bitmaps and cancels both timers, so no callback reaches a detached view.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scaledRobot != null) { scaledRobot.recycle(); scaledRobot = null; }
		if (scaledEndIcon != null) { scaledEndIcon.recycle(); scaledEndIcon = null; }
		mRedrawHandler.removeMessages(0);
		animationHeartbeat.removeMessages(0);
	}

	/**
	 * Each draw paints the icon and meter, then one of three states: the win celebration, a
	 * running step, or an idle robot. Only frames triggered through isUpdate advance a running
	 * program.
	 */
	@Override
	public void onDraw(Canvas canvas) {;
		this.canvas = canvas;
		
		drawEndIcon();
		drawPowerMeter();

		if (youWonTheProgram) {
			// Refills 3 per frame, capped at 100, while the shared counter climbs from -1 to 30:
			// 31 frames.
			powerIncrease(3);
			isUpdate = false;
			waitForProgramEndFlag++;

			if (waitForProgramEndFlag == 30) {
				waitForProgramEndFlag = -1;
				youWonTheProgram = false;
				isRunningProgram = false;
				stopProgram();
				// Clearing the flags first lets stopProgram reset positions before runProgram
				// rebuilds the scripted run, looping the tutorial.
				runProgram();
			}
			else {
				mRedrawHandler.sleep(animationSpeed);
				drawRobot();
			}
		}
		else if (isRunningProgram) {
			if (isUpdate) {
				isUpdate = false;

			moveRobotCounter++;
			
			// On a blocked step, the direction flips at tick 8, so ticks 8 and 9 draw the sprite
			// offset the other way before it snaps back at tick 10.
			if (isHittingMazeWall && moveRobotCounter == 8) {
				currentRobotDirection = oppositeDirection(currentRobotDirection);
			}

			if (moveRobotCounter >= 10) {
				isHittingMazeWall = false;
				// The commit point: drawing restarts from the cell just reached, and the win check
				// runs before any new step, so reaching (3,0) stops movement on the following step
				// boundary.
				previousRobotPosition = robotTargetPosition;
				checkIfYouWonProgram();
				if (!youWonTheProgram){
						moveRobot();
				}
				moveRobotCounter = 0;
				
				if (drawArrowCounter == 1) drawArrowCounter = 2;
			}
			// Each movement tick costs 2.7, so a 10-tick cell step costs 27 on top of the
			// heartbeat drain.
			powerDecrease(2.7);
			
			// Runs once per committed step. programIndex is advanced only after moveRobot has used
			// it.
			if (!youWonTheProgram && moveRobotCounter == 0) {
				if (programIndex == 0) {
						// At the start of each pass through the program, the robot's cell is
						// compared with the one from the previous pass; an unchanged cell means
						// the loop made no progress.
						if (loopStartPosition.equals(robotTargetPosition)) {
						mainActivity.warnUserProgramIsStalled();
					} else {
						loopStartPosition = robotTargetPosition;
					}
				}
				programIndex++;
				// Wrapping to step 0 marks a completed pass for the loop arrow.
				if (programIndex == numberOfInstructions) {
					programIndex = 0;
					drawArrowCounter = 1;
				}
			}

			mRedrawHandler.sleep(animationSpeed);
			} else {
				// Frames without isUpdate keep the timer alive without advancing.
				mRedrawHandler.sleep(animationSpeed);
			}
			drawRobot();
		}
		else {
			drawRobot();
		}
	}

	/**
	 * Capped at 100, the top of the meter scale.
	 */
	private void powerIncrease(double powerChange) {
		currentPower += powerChange;
		if (currentPower > 100) {
			currentPower = 100;
		}
	}
	
	/**
	 * Draws the green loop-back arrow from the right of the last box, up above the row and left to
	 * the row's middle; longer segments appear once drawArrowCounter passes 8 and then 16.
	 */
	private void drawArrow() {
		Paint linePaint = new Paint();
		linePaint.setColor(0xFF00FF00);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(getPixelsF(4));
		linePaint.setStrokeCap(Paint.Cap.ROUND);

		// Left edge of the last box: its center minus half-size, plus the same 5 dp shift
		// drawInstructionBoxes uses.
		float lastBoxLeft = centerXBoxes + spaceBetweenBoxes * (numberOfInstructions - 1) - boxSizeBoxes + getPixelsF(5);
		float startX = boxSizeBoxes + lastBoxLeft + boxSizeBoxes;
		float endX = boxSizeBoxes + lastBoxLeft + boxSizeBoxes + getPixelsF(20);

		canvas.drawLine(startX, centerYBoxes, endX, centerYBoxes, linePaint);
		
		canvas.drawLine(endX - getPixelsF(5), centerYBoxes, endX - getPixelsF(10), centerYBoxes - getPixelsF(5), linePaint);
		canvas.drawLine(endX - getPixelsF(5), centerYBoxes, endX - getPixelsF(10), centerYBoxes + getPixelsF(5), linePaint);

		float endY = centerYBoxes - boxSizeBoxes - getPixelsF(10);
		
		canvas.drawLine(endX, centerYBoxes, endX, endY, linePaint);

		// Midpoint of the box row, where the first stage of the arrow stops.
		float centerX = (float) (centerXBoxes + spaceBetweenBoxes * (numberOfInstructions-1)/(double)2 - boxSizeBoxes + getPixelsF(25));

		canvas.drawLine(endX, endY, centerX, endY, linePaint);
		if (drawArrowCounter > 8) {
			startX = centerX;
			endX = centerXBoxes - boxSizeBoxes + getPixelsF(5) - getPixelsF(20);
			canvas.drawLine(startX, endY, endX, endY, linePaint);
			canvas.drawLine(startX, endY, startX + getPixelsF(5), endY - getPixelsF(5), linePaint);
			canvas.drawLine(startX, endY, startX + getPixelsF(5), endY + getPixelsF(5), linePaint);
			if (drawArrowCounter > 16) canvas.drawLine(endX, endY, endX, centerYBoxes, linePaint);
			startX = endX;
			endX = startX + getPixelsF(20);
			if (drawArrowCounter > 16) canvas.drawLine(startX, centerYBoxes, endX, centerYBoxes, linePaint);
			if (drawArrowCounter > 16) {
				canvas.drawLine(startX + getPixelsF(10), centerYBoxes, startX + getPixelsF(5), centerYBoxes - getPixelsF(5), linePaint);
				canvas.drawLine(startX + getPixelsF(10), centerYBoxes, startX + getPixelsF(5), centerYBoxes + getPixelsF(5), linePaint);
			}
		}
	}

	public boolean isOutOfPower() {
		// Below 0.001 counts as empty, so tiny floating remainders from the 2.7 and 0.1 drains are
		// treated as zero.
		return (currentPower < .001) ? true : false;
	}

	/**
	 * Uses the instruction at programIndex. The step is blocked at the grid edge (0 to gridSize-1)
	 * or by a barrier between the two cells; when blocked, the target stays put and the wall
	 * bounce is flagged.
	 */
	private void moveRobot() {
		boolean blocked = false;

		MoveDirection currentDirection = instructionInputBoxes.get(programIndex).moveDirection;
		currentRobotDirection = currentDirection;
		int square1X = robotTargetPosition.getX(), square1Y = robotTargetPosition.getY();
		int square2X = robotTargetPosition.getX(), square2Y = robotTargetPosition.getY();

		isHittingMazeWall = false;

		// U increases y; drawRobot draws higher y further up the screen, so U moves the sprite up.
		if (currentDirection == MoveDirection.U) {
			if (square1Y < gridSize-1)
				square2Y++;
			else
				blocked = true;
		}
		else if (currentDirection == MoveDirection.D) {
			if (square1Y > 0)
				square2Y--;
			else
				blocked = true;
		}
		else if (currentDirection == MoveDirection.L) {
			if (square1X > 0)
				square2X--;
			else
				blocked = true;
		}
		else if (currentDirection == MoveDirection.R) {
			if (square1X < gridSize-1)
				square2X++;
			else
				blocked = true;
		}
		
		if (!blocked) {
			// A barrier matches in either orientation, start-to-end or end-to-start.
			for (Barrier b: programBarriers) {
				int b1X = b.getStart().getX(); int b1Y = b.getStart().getY();
				int b2X = b.getEnd().getX(); int b2Y = b.getEnd().getY();

				if (b1X == square1X && b1Y == square1Y && b2X == square2X && b2Y == square2Y) {
					blocked = true;
					break;
				}
				else if (b2X == square1X && b2Y == square1Y && b1X == square2X && b1Y == square2Y) {
					blocked = true;
					break;
				}
			}		
		}	
		else {
			isHittingMazeWall = true;
		}

		if (blocked) { isHittingMazeWall = true; }
		else {
			invalidate();
			robotTargetPosition = new Square(square2X, square2Y);
		}
	}

	/**
	 * Compares coordinates, not object identity.
	 */
	private void checkIfYouWonProgram() {
		if (robotTargetPosition.getX() == robotEndPosition.getX() && robotTargetPosition.getY() == robotEndPosition.getY()) {
			youWonTheProgram = true;
		}
	}

	/**
	 * True only when every box has a direction and the box count equals numberOfInstructions; an
	 * empty list is false.
	 */
	public boolean isProgramComplete() {
		if (instructionInputBoxes.size() == 0) { return false; }
		int moveCounter = 0;
		for (rectangle r: instructionInputBoxes) {
			if (r.moveDirection != MoveDirection.NONE) { moveCounter++; }
		}
		return (moveCounter == numberOfInstructions) ? true : false;
	}

	/**
	 * Resets run state and loads the fixed tutorial: a 4-wide grid, start (0,0), target (3,0) and
	 * two R steps. Three committed steps reach the target.
	 */
	public void runProgram() {
		programBarriers.clear();
		programIndex = 0;
		drawArrowCounter = 0;
		moveRobotCounter = 20;
		currentRobotDirection = MoveDirection.NONE;
		// moveRobot keeps x and y within 0 to 3, so this square differs from every reachable cell
		// on the first stall comparison.
		loopStartPosition = new Square(10,10);
		isRunningProgram = true;
		isUpdate = true;
		youWonTheProgram = false;
		isHittingMazeWall = false;

		gridSize = 4;
		numberOfInstructions = 2;
		boardBarriers.clear();

		robotStartPosition = new Square(0,0);
		previousRobotPosition = robotStartPosition;
		robotTargetPosition = new Square(0, 0);
		robotEndPosition = new Square(3, 0);

		{
			redrawInstructionalBoxes = true;
			instructionInputBoxes.clear();
			// Boxes start with zero geometry; redrawInstructionalBoxes makes drawInstructionBoxes
			// rebuild their positions while keeping their directions.
			instructionInputBoxes.add(new rectangle(0, 0, 0, 0, 0));
			instructionInputBoxes.get(0).moveDirection = MoveDirection.R;
			instructionInputBoxes.add(new rectangle(0, 0, 0, 0, 1));
			instructionInputBoxes.get(1).moveDirection = MoveDirection.R;
		}

		invalidate();
	}

	/**
	 * Rebuilds box geometry when the list is empty or flagged, carrying each direction over by
	 * index; otherwise it repaints the saved boxes with their letters.
	 */
	private void drawInstructionBoxes() {
		Paint linePaint = new Paint();
		linePaint.setColor(BOX_LINE_COLOR);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(getPixelsF(4));

		Paint fillPaint = new Paint();
		fillPaint.setColor(INSTRUCTION_BOX_COLOR);
		fillPaint.setStyle(Paint.Style.FILL);

		RectF rect = new RectF();
		float x1, y1, x2, y2;

		if (instructionInputBoxes.size() == 0 || redrawInstructionalBoxes) {
			redrawInstructionalBoxes = false;

			List<MoveDirection> previousLetters = new ArrayList<MoveDirection>();
			// The existing box count must not exceed numberOfInstructions, or set below goes out
			// of range.
			for (int i = 0; i < numberOfInstructions; i++) previousLetters.add(MoveDirection.NONE);

			int i = 0;
			for (rectangle r: instructionInputBoxes) { previousLetters.set(i++, r.moveDirection); }
			instructionInputBoxes.clear();

			y1 = centerYBoxes - boxSizeBoxes;
			y2 = centerYBoxes + boxSizeBoxes;
			// Box centers start 5 dp right of centerXBoxes and step by spaceBetweenBoxes.
			float centerX = centerXBoxes + getPixelsF(5);

			for (i = 0; i < numberOfInstructions; i++) {
				x1 = centerX - boxSizeBoxes;
				x2 = centerX + boxSizeBoxes;

				instructionInputBoxes.add(new rectangle(x1, y1, x2, y2, i));
				instructionInputBoxes.get(i).moveDirection = previousLetters.get(i);

				rect.set(x1, y1, x2, y2);
				canvas.drawRect(rect, fillPaint);
				canvas.drawRect(rect, linePaint);

				centerX += spaceBetweenBoxes;
			}
		}
		else { // redraw from saved boxes
			for (rectangle r: instructionInputBoxes) {
				rect.set(r.x1, r.y1, r.x2, r.y2);
				canvas.drawRect(rect, fillPaint);
				canvas.drawRect(rect, linePaint);
				drawLetter(r.x1, r.y1, r.moveDirection, boxSizeBoxes);
			}
		}
	}

	private void drawLetter(float x, float y, MoveDirection moveDirection, float boxSize) {
		Paint linePaint = new Paint();
		linePaint.setColor(Color.BLACK);
		linePaint.setStyle(Paint.Style.FILL);
		linePaint.setTextSize((float) (boxSize * 1.7));
		linePaint.setStrokeWidth(getPixelsF(1));
		linePaint.setTextAlign(Paint.Align.CENTER);
		Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/robomaze.ttf");
		linePaint.setTypeface(font);
		linePaint.setAntiAlias(true);
		String str = moveDirection == MoveDirection.NONE ?  "" : moveDirection.toString();
		// x + boxSize is the box's horizontal center; the baseline sits 1.75 half-sizes below the
		// top.
		canvas.drawText(str, x + boxSize, (float) (y + boxSize + boxSize * .75), linePaint);
	}

	/**
	 * Twenty segments, each worth 5 power, with segment 0 at the top, plus a level line and a gray
	 * frame.
	 */
	private void drawPowerMeter() {
		// The remainder of the height divided by 20: height 437 gives 437 - 420 = 17, which shifts
		// the 21-pixel segments down so they end at the bottom.
		int pmHeightAdjuster = powerMeterHeight - (Math.round(powerMeterHeight / 20) * 20);

		for (int i = 0; i < 20; ++i) {
			drawRectangles(i, getColor(i), partialRectangle(i), pmHeightAdjuster);
		}

		drawTopPowerMeterLine(pmHeightAdjuster);

		RectF rect = new RectF();
		rect.set(myWidth + getPixelsF(8), 1, myWidth + powerMeterWidth - getPixelsF(2), powerMeterHeight - getPixelsF(1));

		Paint linePaint = new Paint();
		linePaint.setColor(0xFF888888);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(getPixelsF(4));
		canvas.drawRect(rect, linePaint);
	}

	/**
	 * The index is not used: the whole meter takes one color, red below 20, yellow below 50, else
	 * green.
	 */
	private int getColor(int i) {
		return ((currentPower < 20) ? Color.RED : ((currentPower < 50) ? Color.YELLOW : Color.GREEN));
	}

	private void drawTopPowerMeterLine(int pmHeightAdjuster) {
		// Example: height 437 at power 72 puts the line at 437 - 314 = 123, less 2 dp, plus the
		// adjuster.
		int topLineHeight = (int) (powerMeterHeight - (powerMeterHeight * currentPower / 100)) - getPixels(2) + pmHeightAdjuster;

		Paint linePaint = new Paint();
		linePaint.setColor(Color.rgb(0xFF, 0x33, 0x00));
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(getPixelsF(3));
		canvas.drawLine(myWidth + getPixelsF(8), topLineHeight, myWidth + powerMeterWidth, topLineHeight, linePaint);
	}

	/**
	 * Segment i covers power 95-5i up to 100-5i. At power 72, segment 5 returns 2 (partly filled),
	 * segments 0 to 4 return 0, and segments 6 and up return the full 5.
	 */
	private double partialRectangle(int i) {
	    return ((currentPower < 95 - i*5 ) ? 0 : ((currentPower >= 95 - i*5 && currentPower < 100 - i*5) ? currentPower - (95 - i*5) : 5)); 
	}

	private void drawRectangles(float i, int color, double percent, int pmHeightAdjuster) {
		if (percent != 0) {
			RectF rect = new RectF();
			float powerIncrement = (powerMeterHeight / 20);
			// A partial segment fills from its bottom: the top moves down by the unfilled share of
			// the increment.
			int top = (int) (i * powerIncrement + ((5 - percent) * powerIncrement / 5));
			rect.set(myWidth + getPixelsF(8), top + pmHeightAdjuster, myWidth + powerMeterWidth, (1 + i) * powerIncrement - 1 + pmHeightAdjuster);

			Paint linePaint = new Paint();
			Paint fillPaint = new Paint();

			fillPaint.setStyle(Paint.Style.FILL);
			fillPaint.setStrokeWidth(0);
		    fillPaint.setColor(color);
			canvas.drawRect(rect, fillPaint);

			linePaint.setColor(Color.TRANSPARENT);
			linePaint.setStyle(Paint.Style.STROKE);
			linePaint.setStrokeWidth(getPixelsF(4));
			canvas.drawRect(rect, linePaint);
		}
	}

	/**
	 * Rounds to the nearest pixel: 10 dp at scale 1.5 gives 15.5, truncated to 15.
	 */
	private int getPixels(int dps) { return (int) (dps * scale + 0.5f); }
	private float getPixelsF(int dps) { return dps * scale; }
	private float getDpsF(int pixels) { return pixels / scale; }

	private void drawEndIcon() {
		final int GRID_COLS = 4, GRID_ROWS = 1;
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setFilterBitmap(true);
		p.setDither(true);

		int roboWidth = scaledEndIcon.getWidth();
		int roboHeight = scaledEndIcon.getHeight();
		int offset = (myWidth - widthEdge - 4 + roboWidth) / 2;
		int x = (int)(offset + robotEndPosition.getX() * (widthEdge / GRID_COLS) + roboWidth * .10);
		// With a single drawn row, y=0 maps to the top of the board plus 20% of the icon height
		// and 10 dp.
		int y = (int)(heightEdge - (robotEndPosition.getY() + 1) * (heightEdge / GRID_ROWS) + roboHeight * .2) + getPixels(10);
		canvas.drawBitmap(scaledEndIcon, x, y, p);
	}

	/**
	 * Draws from previousRobotPosition, offset by moveRobotCounter tenths of a cell (forty-fifths
	 * while bouncing) in the current direction, cropping one frame from the sprite sheet.
	 */
	private void drawRobot() {
		final int GRID_COLS = 4, GRID_ROWS = 1;
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setFilterBitmap(true);
		p.setDither(true);

		int offset = (myWidth - widthEdge - 4) / 2;

		int min = Math.min(widthEdge, heightEdge);
		// Frame width, matching half the min/2.5*2 width given to the robot image in
		// resizeBitmaps.
		int sourceWidth = (int) (min / 2.5);
		int roboWidth = scaledRobot.getWidth();
		int sourceHeight = heightEdge / 2;
		int roboHeight = scaledRobot.getHeight();

		double xTick = widthEdge / GRID_COLS;
		double yTick = heightEdge / GRID_ROWS;

		int topLeftX = (int) (offset + previousRobotPosition.getX() * xTick + roboWidth * .10);
		int topLeftY = (int) (heightEdge - (previousRobotPosition.getY() + 1) * yTick + roboHeight * 1.15) + getPixels(10);

		// slower step while bouncing off a wall
		double divisor = 10;
		if (isHittingMazeWall) divisor = 45;

		if (currentRobotDirection == MoveDirection.U) {
			topLeftY -= (yTick / divisor) * moveRobotCounter;
		}
		else if (currentRobotDirection == MoveDirection.D) {
			topLeftY += (yTick / divisor) * moveRobotCounter;
		}
		else if (currentRobotDirection == MoveDirection.L) {
			topLeftX -= (xTick / divisor) * moveRobotCounter;
		}
		else if (currentRobotDirection == MoveDirection.R)  {
			topLeftX += (xTick / divisor) * moveRobotCounter;
		}

		// With power at 0.1 or below, the robot is not drawn.
		if (currentPower <= .1) return;
			
		Rect destRect = new Rect(topLeftX, topLeftY - sourceHeight, topLeftX + sourceWidth, topLeftY);
		Rect srcRect = new Rect(	  currentAnimationFrame * sourceWidth, 0, 
									currentAnimationFrame * sourceWidth + sourceWidth, sourceHeight);
		// Any exception from the bitmap draw is ignored, so the frame still completes.
		try {
			canvas.drawBitmap(scaledRobot, srcRect, destRect, p);
		}
		catch (Exception e) {}
	}

	public void handleRedraw(refreshType ref) { 
		switch (ref) {
			case REDRAW: isUpdate = true; invalidate();	break;
			case ANIMATION:
				   // Alternates frames 0 and 1, drains 0.1 per beat, and reschedules itself every
				   // 300 ms until the view detaches.
				   currentAnimationFrame = (++currentAnimationFrame) % numAnimationFrames;
				   powerDecrease(.1);
				   animationHeartbeat.sleep(300);	break;
			default: break;
		}
	}
	
	/**
	 * Always consumes the event. The first tap on a box selects it; a second tap on the same box
	 * shows the direction menu; a down on a menu button then assigns that direction to the active
	 * box.
	 */
	public boolean myTouchListener(MotionEvent motion) {
		if (isRunningProgram || isRoundOneTutorial) return true;
		
		float x = motion.getX(), y = motion.getY();

		if (isDirectionalMenuShowing && motion.getAction() == MotionEvent.ACTION_DOWN) {
			MoveDirection md = getSelectedMoveDirection(x, y);
			
			// B is ignored while isBombGray; choosing B greys it again, so it is taken at most
			// once until something resets the flag.
			if (md == MoveDirection.B && isBombGray) return true;
			if (md != MoveDirection.NONE && activeInstructionBox >= 0) {
				if (md == MoveDirection.B) isBombGray = true;
				instructionInputBoxes.get(activeInstructionBox).moveDirection = md;
				isUpdate = true;
				invalidate();
				
				if (isProgramComplete()) {
					mainActivity.onCompleteProgramEntered();
				}

				return true;
			}
			else {
				// A down outside the buttons closes the menu, then falls through to box selection.
				isDirectionalMenuShowing = false;
			}
		}

		int id = getInstructionBoxId(x, y);
		if (id >= 0) {
			if (activeInstructionBox == id) {
				isDirectionalMenuShowing = true;
			}
			else {
				isDirectionalMenuShowing = false;
				activeInstructionBox = id;
				isUpdate = true;
				invalidate();
			}
		}
		else {
			isUpdate = true;
			invalidate();
		}		
		return true;
	}

	/**
	 * Strict bounds: a touch exactly on an edge matches nothing and returns -1.
	 */
	private int getInstructionBoxId(float x, float y) {
		for (rectangle r: instructionInputBoxes) {
			if (r.x1 < x && x < r.x2 && r.y1 < y && y < r.y2) return r.id;
		}
		return -1;
	}

	private MoveDirection getSelectedMoveDirection(float x, float y) {
		for (rectangle r: moveDirectionButtons) {
			if (r.x1 < x && x < r.x2 && r.y1 < y && y < r.y2) return r.moveDirection;
		}
		return MoveDirection.NONE;
	}

	/**
	 * Returns the robot to its start and clears motion state; power, instructions and programIndex
	 * are left as they are.
	 */
	public void stopProgram() {
		isRunningProgram = false;
		robotTargetPosition = robotStartPosition;
		previousRobotPosition = robotStartPosition;
		currentRobotDirection = MoveDirection.NONE;
		moveRobotCounter = 0;
		drawArrowCounter = 0;
		isHittingMazeWall = false;
		invalidate();
	}

	/**
	 * Holds the view and its refresh type, passing every message to handleRedraw.
	 */
	static class RefreshHandler extends Handler {
		private TutorialRobo myView = null;
		private refreshType id;
		
		public RefreshHandler(TutorialRobo tutorialRobo, refreshType id) {
			this.myView = tutorialRobo;
			this.id = id;
		}
		
		@Override
		public void handleMessage(Message message) {
			myView.handleRedraw(id);
		}

		/**
		 * Removing message 0 before posting keeps one pending message, and each call restarts the
		 * delay.
		 */
		public void sleep(long delayMillis) {
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
	};

	/**
	 * A hit box that also carries the direction assigned to one instruction slot or menu button.
	 */
	private class rectangle {
		public float x1, y1, x2, y2;
		public MoveDirection moveDirection = MoveDirection.NONE;
		public int id;

		public rectangle(float x1, float y1, float x2, float y2, int id) {
			// Corners are sorted so x1 ≤ x2 and y1 ≤ y2, as the strict hit tests require.
			if (x1 < x2) { this.x1 = x1; this.x2 = x2; }
			else { this.x1 = x2; this.x2 = x1; }
			if (y1 < y2) { this.y1 = y1; this.y2 = y2; }
			else { this.y1 = y2; this.y2 = y1; }

			this.id = id;
		}
	}
}
