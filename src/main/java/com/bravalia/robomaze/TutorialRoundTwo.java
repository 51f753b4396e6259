/*
 * Draws a tutorial maze screen as an Android View and lets the user program a robot to cross it.
 * The screen holds a square grid with walls, a target icon, a vertical power meter on the right, a
 * row of instruction boxes below the grid, and a robot sprite; the user fills the boxes by tapping
 * them and choosing U, D, L or R from a pop-up menu. Two RefreshHandler ticks drive it all: the
 * REDRAW tick sets the static isUpdate flag and invalidates, so onDraw advances one logic step,
 * and the ANIMATION heartbeat flips the sprite frame and drains power every 300 ms. A board comes
 * from setRoundTwoTutorial, setRoundThreeTutorial or initBoard, and runProgram copies
 * boardBarriers into programBarriers. moveRobot then reads the boxes in a cycle until the robot
 * lands on robotEndPosition or power runs out, and the outcome goes out through the Callbacks
 * object set by setMainActivity.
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
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.bravalia.robomaze.model.Barrier;
import com.bravalia.robomaze.model.Board;
import com.bravalia.robomaze.model.Direction;
import com.bravalia.robomaze.model.InvalidBarrier;
import com.bravalia.robomaze.model.Solution;
import com.bravalia.robomaze.model.Square;

import java.util.ArrayList;
import java.util.List;

/**
 * All drawing helpers paint onto the canvas field that onDraw stores first, so they are valid to
 * call only from within onDraw; layout fields are filled by onSizeChanged and game state by the
 * board setup methods and runProgram.
 */
public class TutorialRoundTwo extends View {
	
	//================ Robot Start

	private static final int DIRECTION_BOX_COLOR = 0xFF5BD2DA;
	/**
	 * Fill of the empty instruction boxes; GRID_COLOR below is used both for grid lines and for
	 * button outlines and grayed text.
	 */
	private static final int INSTRUCTION_BOX_COLOR = 0xFF9DE4E9;
	private static final int GRID_COLOR = 0xFF777777;
	private static final int BARRIER_COLOR = 0xFF5BD2DA;
	
	/**
	 * Replaces BARRIER_COLOR on the single wall the robot just bumped, whether an inner barrier or
	 * a border wall.
	 */
	private static final int WALL_BOUNCE_COLOR = 0xFF020280;
	
	private static final int BOX_LINE_COLOR = 0xFF0ED1D5;
	/**
	 * ARGB with alpha 0x66, so the rectangle behind the maze darkens whatever is drawn under the
	 * view instead of hiding it.
	 */
	private static final int BACKGROUND_COLOR = 0x66000000;
	/**
	 * Delay in ms passed to mRedrawHandler.sleep between run ticks; a step takes 10 ticks, so a
	 * value of 5 gives at least 50 ms per square plus drawing time.
	 */
	private int animationSpeed = 5;
	/**
	 * Enables the looping arrow after each program pass, the idle toasts and the pointy hand over
	 * the active box.
	 */
	private boolean isTutorial = true;
	
	/**
	 * Square each run starts from; runProgram and stopProgram put the robot back here.
	 */
	private Square robotStartPosition;
	/**
	 * Square the robot has logically reached; moveRobot replaces it after a successful step and
	 * checkIfYouWonProgram compares it with robotEndPosition.
	 */
	private Square robotTargetPosition; 
	/**
	 * Square the robot is drawn from; drawRobot adds the in-progress offset to it, and onDraw sets
	 * it to robotTargetPosition at each step boundary.
	 */
	private Square previousRobotPosition;
	private Square robotEndPosition; 
	
	/**
	 * Cells per side; row 0 is drawn at the bottom and y grows upward, so U increments y.
	 */
	private int gridSize;
	/**
	 * Width left for maze and boxes after onSizeChanged subtracts the power meter, not the full
	 * view width.
	 */
	private int myWidth;
	private int myHeight;
	/**
	 * Pixel side of the square maze area; heightEdge always equals it after onSizeChanged.
	 */
	private int widthEdge;
	private int heightEdge;
	
	
	/**
	 * Display density from onSizeChanged, used by getPixels, getPixelsF and getDpsF to convert dp
	 * and pixels.
	 */
	private float scale;

	/**
	 * Steps through 0, 2, 4, 6, 8 and back to 0, one step per idle tick; drawMarchingAnts dims the
	 * highlight by 10 per step, from rgb 255 down to 175.
	 */
	private int marchingAntsOffset = 0;
	
	/**
	 * Which horizontal slice of the robot sprite sheet is drawn; it cycles
	 * 0..numAnimationFrames-1, matching the sheet scaled to twice a frame's width.
	 */
	private int currentAnimationFrame = 0;
	/**
	 * Static, so it is shared by every instance of this view; the REDRAW tick and touch handlers
	 * set it and onDraw clears it, so extra invalidates do not advance the game.
	 */
	private static boolean isUpdate = false;
	private int numAnimationFrames = 2;
	private Bitmap scaledRobot;
	private Bitmap scaledEndIcon;
	private Bitmap grayRobot;
	private Bitmap pointyHand;
	
	/**
	 * Set at the top of onDraw; helpers called outside a draw would paint onto the previous
	 * frame's canvas.
	 */
	private Canvas canvas;
	
	/**
	 * One TouchBox per program step, with id equal to its index; drawInstructionBoxes rebuilds
	 * their screen rectangles whenever redrawInstructionalBoxes is true, keeping their directions.
	 */
	private List<TouchBox> instructionInputBoxes = new ArrayList<TouchBox>();
	/**
	 * Filled the first time the direction menu is drawn and reused afterwards, both for drawing
	 * and for hit-testing in getSelectedMoveDirection.
	 */
	private List<TouchBox> moveDirectionButtons = new ArrayList<TouchBox>();
	/**
	 * Walls of the loaded board; a run works on programBarriers, a fresh copy made by runProgram,
	 * so bombs in a run leave these intact.
	 */
	private List<Barrier> boardBarriers = new ArrayList<Barrier>();
	private List<Barrier> programBarriers = new ArrayList<Barrier>();
	/**
	 * Index of the box being edited, or -1 when none is, which hides the marching-ants highlight.
	 */
	private int activeInstructionBox = 0;
	private boolean isDirectionalMenuShowing = false;
	private boolean isRunningProgram = false;
	/**
	 * Index of the box the next move reads; it wraps to 0 after the last box, so the program
	 * repeats.
	 */
	private int programIndex = 0;
	/**
	 * -1 when idle; a direction choice sets it to 1, each idle tick adds 1, and at 3 the highlight
	 * moves to the next empty box.
	 */
	private int moveInstructionBoxOnThirdTick = -1;
	/**
	 * Shared end-sequence counter: it starts at -1, so an end is reported on its fourth increment,
	 * both in the win sequence of onDraw and in powerDecrease once power is zero.
	 */
	private int waitForProgramEndFlag = -1;
	/**
	 * Horizontal layout anchor for the box row: box i is centred at centerXBoxes plus 5dp plus i
	 * times spaceBetweenBoxes.
	 */
	private float centerXBoxes;
	private float centerYBoxes;
	/**
	 * Half the side of an instruction box; boxes span centre minus to centre plus this value.
	 */
	private float boxSizeBoxes;
	private int spaceBetweenBoxes;
	private int numberOfInstructions;
	/**
	 * True when the bomb (B) choice is disabled; drawn gray and ignored when touched.
	 */
	private boolean isBombGray = true;
	private boolean youWonTheProgram = false;
	
	/**
	 * Meter width in pixels, recomputed as 15% of the view width in onSizeChanged.
	 */
	private int powerMeterWidth = 10;
	private int powerMeterHeight = 100;
	/**
	 * Power from 0 to 100; the meter splits it into 20 segments of 5 each.
	 */
	private double currentPower = 100;
	private boolean isTimerPaused = false;
	private Bitmap backgroundImage = null;
	/**
	 * Pixel height kept free under the maze for the instruction boxes; 80 unless the XML attribute
	 * supplies one, with 120 as the attribute default.
	 */
	private int minBoxSize = 80;
	
	//Wall bounce
	private boolean isRedMazeWall = false;
	/**
	 * Grid coordinates of a bumped border wall, in the same system as barrier start squares, so -1
	 * selects the bottom or left border.
	 */
	private int redMazeWallX; 
	private int redMazeWallY;
	/**
	 * Whether the bumped border wall is drawn as a horizontal or a vertical line.
	 */
	private Direction redMazeWallDirection;
	/**
	 * Ticks into the current step, 0..9; drawRobot scales the sprite offset by it and onDraw moves
	 * the robot when it reaches 10.
	 */
	private int moveRobotCounter = 0;
	/**
	 * Direction used by drawRobot for the in-progress offset; reversed on tick 8 of a bounce.
	 */
	private MoveDirection currentRobotDirection = MoveDirection.NONE;
	/**
	 * True during a step that hit a wall; drawRobot then divides the cell by 45 instead of 10, so
	 * the sprite only nudges toward the wall.
	 */
	private boolean isHittingMazeWall = false;
	/**
	 * Program barrier the robot just bumped, drawn in WALL_BOUNCE_COLOR; null when none.
	 */
	private Barrier drawThisBarrierRed = null;
	
	/**
	 * Idle ticks since the last interaction; thresholds on it trigger the pointy hand and the
	 * tutorial toasts.
	 */
	private int tutorialIdleCounter = 0;
	
	/**
	 * 0 means no loop arrow; set to 1 when the program wraps, raised to 2 by the next completed
	 * step, then counted up each tick while the arrow is drawn and reset to 0 after 24.
	 */
	private int drawArrowCounter = 0;
	
	/**
	 * Enables the round-one guidance: yellow outline on the button to press and the pointy hand
	 * over it in the direction menu.
	 */
	private boolean isRoundOneTutorial = false;
	private boolean isRoundThreeTutorial = false;
	
	/**
	 * Boxed Booleans start null and are unboxed when read, so an index must be set by
	 * resetAllHints or a tutorial setup before use; the size caps hints at 10 boxes.
	 */
	private Boolean[] isProgramBoxHinted = new Boolean[10]; 
	/**
	 * One letter per box, turned into directions by MoveDirection.valueOf(char) when a hint is
	 * used; initBoard replaces it with the board's first solution.
	 */
	private String mazeSolution = "UR";
	private boolean isFirstRoundBeenTouched = false;
	
	/**
	 * Obtained in setMainActivity; drawBarriers buzzes it for 50 ms when a highlighted wall is
	 * drawn on tick 1 of a bounce.
	 */
	private Vibrator mVibrator;

	/**
	 * Receives run results, prompts and box events.
	 */
	private Callbacks mainActivity;
	
	
	//================ Threads and Timers

	//handlers for the redraw tick and the animation heartbeat
	private RefreshHandler mRedrawHandler = new RefreshHandler(this, refreshType.REDRAW);
	/**
	 * Self-rescheduling 300 ms tick for the sprite frame and the power drain, started by
	 * onSizeChanged.
	 */
	private RefreshHandler animationHeartbeat = new RefreshHandler(this, refreshType.ANIMATION);
		
	/**
	 * Tells handleRedraw which of the two ticks fired, since both handlers share one class.
	 */
	private enum refreshType {
		REDRAW, ANIMATION
	}


	/**
	 * NONE marks an empty box and B a bomb that clears the walls of the robot's square; toString
	 * gives the letter drawn in buttons and boxes.
	 */
	private enum MoveDirection {
		NONE, U, D, L, R, B;
		
		/**
		 * Overloads the enum's generated valueOf(String) to map a solution letter; 'R' gives R,
		 * while 'B' and any other character give NONE.
		 */
		public static MoveDirection valueOf(char c){
			MoveDirection md;
			switch(c){
			case 'D':
				md = D;
				break;
			case 'L': 
				md = L;
				break;
			case 'R':
				md = R;
				break;
			case 'U':
				md = U;
				break;
			default:
				md = NONE;
				break;
			}
			return md;
				 
		}

		
	}		

	/**
	 * Update (redraw) the view into a static handler
	 * 
	 */
	static class RefreshHandler extends Handler {
		
		/**
		 * Holding the view in a field lets the handler class be static; every message it receives
		 * calls back handleRedraw with this handler's id.
		 */
		private TutorialRoundTwo myView = null;  // view with which to send message

		private refreshType id;

		
		/**
		 * Set the refresh parameters to the given.
		 * 
		 * @param thisView View in which we're refreshing
		 */
		public RefreshHandler(TutorialRoundTwo thisView, refreshType id)
		{
			myView = thisView;
			this.id = id;
		}

		
		@Override
		public void handleMessage(Message msg) {
			myView.handleRedraw(id) ;
		}
		
		/**
		 * Removes any pending message 0 before posting a new one, so each handler keeps at most
		 * one queued tick; calling it twice in a frame keeps only the later delay.
		 */
		public void sleep(long delayMillis) {
			this.removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}		

	};		
	

	
	//================ Helper classes
	
	/**
	 * Simple box that has coordinates
	 *
	 */
	private class TouchBox {
		
		/**
		 * Corners are normalised by the constructor so x1 <= x2 and y1 <= y2; the hit tests depend
		 * on that. For example, TouchBox(10, 5, 2, 8, 0) stores x1=2, x2=10, y1=5, y2=8.
		 */
		public float x1;
		public float y1;
		
		public float x2;
		public float y2;
		
		/**
		 * For instruction boxes the box index; for direction buttons 0 for U, 1 for D, 2 for L and
		 * 3 for R.
		 */
		public int id;
		
		public MoveDirection moveDirection = MoveDirection.NONE;

		public TouchBox(float x1, float y1, float x2, float y2, int id) {
			
			if(x1<x2){
				this.x1 = x1;
				this.x2 = x2;
				
			}else {
				this.x1 = x2;
				this.x2 = x1;
				
			}
			
			if(y1<y2){
				this.y1 = y1;
				this.y2 = y2;
				
			}else {
				this.y1 = y2;
				this.y2 = y1;
				
			}
			
			this.id = id;
			
		}
		
		
	}	
	
	//================ Constructors

    public TutorialRoundTwo(Context context) {
    	// Every touch goes to myTouchListener; this constructor skips setAttributes, so minBoxSize
    	// keeps its field default of 80.
    	super(context);
    	
    	setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event){
                return myTouchListener(event);
            }
        });
    	
    }	
	
    public TutorialRoundTwo(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	
    	setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event){
                return myTouchListener(event);
            }
        });
    	// Reads minBoxSize from the XML attributes.
    	setAttributes(context, attrs);
    }	
    
    public TutorialRoundTwo(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    	
    	setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event){
                return myTouchListener(event);
            }
        });
    	setAttributes(context, attrs);
    }	    
	
    
	
	
	//================ Drawing 

	public void setRoundTwoTutorial(){
		// Builds a 3x3 board with no walls, start (0,0), goal (2,2) and boxes preset to U then R;
		// looping U,R goes (0,0), (0,1), (1,1), (1,2), (2,2), reaching the goal after four moves.
		this.gridSize = 3;
		this.numberOfInstructions = 2;
		
		this.boardBarriers.clear();
		
		this.robotStartPosition = new Square(0, 0);
		this.previousRobotPosition = this.robotStartPosition;
		
		this.robotTargetPosition = new Square(2, 2);
		this.robotEndPosition = new Square(2, 2);
		
		this.instructionInputBoxes.clear();
		// Zero-sized placeholders that carry only the preset directions; redrawInstructionalBoxes
		// makes the next draw give them real rectangles while keeping U and R.
		this.instructionInputBoxes.add(new TouchBox(0, 0, 0, 0, 0));
		this.instructionInputBoxes.get(0).moveDirection = MoveDirection.U;
		this.instructionInputBoxes.add(new TouchBox(0, 0, 0, 0, 1));
		this.instructionInputBoxes.get(1).moveDirection = MoveDirection.R;
		// Only the two slots this board uses are cleared.
		this.isProgramBoxHinted[0] = false;
		this.isProgramBoxHinted[1] = false;
		
		this.redrawInstructionalBoxes = true;
		this.drawThisBarrierRed = null;
		// Keeps the heartbeat from draining power until runProgram unpauses it.
		this.isTimerPaused = true;
		this.activeInstructionBox = -1;
		this.numberOfBombsUsed = 0; 
		// Both depend on gridSize and numberOfInstructions, which just changed; before the first
		// onSizeChanged they have no usable sizes and resizeBitmaps does nothing.
		resizeBitmaps();
		setBoxesSizes();
		
		this.isBombGray = (numberOfBombsAvailable != 0 ? false : true);
		this.tutorialIdleCounter = 0;		
		// 40 falls in the 20..50 band, so the meter starts yellow.
		this.currentPower = 40;
		this.isRedMazeWall = false;
		this.moveRobotCounter = 0;
		this.currentRobotDirection = MoveDirection.NONE;
		this.isHittingMazeWall = false;
		// Tells the win sequence in onDraw which tutorial setup to replay.
		this.isRoundThreeTutorial = false; 
		invalidate();
	}
	
	/**
	 * Same board as round two plus four walls around the centre cell (1,1). Looping U,R from
	 * (0,0): U to (0,1), R bumps the wall to (1,1), U to (0,2), R to (1,2), U bumps the top
	 * border, R to (2,2), reaching the goal.
	 */
	public void setRoundThreeTutorial(){
		this.gridSize = 3;
		this.numberOfInstructions = 2;
		
		this.boardBarriers.clear();
		
		// If a Barrier constructor throws InvalidBarrier, the remaining adds in this block are
		// skipped and the exception is swallowed.
		try {
			this.boardBarriers.add(new Barrier(new Square(1,0), new Square(1,1)));
			this.boardBarriers.add(new Barrier(new Square(0,1), new Square(1,1)));
			
			this.boardBarriers.add(new Barrier(new Square(1,1), new Square(2,1)));
			this.boardBarriers.add(new Barrier(new Square(1,1), new Square(1,2)));
		} catch (InvalidBarrier e) {
		}		
		
		this.robotStartPosition = new Square(0, 0);
		this.previousRobotPosition = this.robotStartPosition;
		
		this.robotTargetPosition = new Square(2, 2);
		this.robotEndPosition = new Square(2, 2);
		
		this.instructionInputBoxes.clear();
		this.instructionInputBoxes.add(new TouchBox(0, 0, 0, 0, 0));
		this.instructionInputBoxes.get(0).moveDirection = MoveDirection.U;
		this.instructionInputBoxes.add(new TouchBox(0, 0, 0, 0, 1));
		this.instructionInputBoxes.get(1).moveDirection = MoveDirection.R;
		this.isProgramBoxHinted[0] = false;
		this.isProgramBoxHinted[1] = false;

		this.redrawInstructionalBoxes = true;
		this.drawThisBarrierRed = null;
		this.isTimerPaused = true;
		this.activeInstructionBox = -1;
		this.numberOfBombsUsed = 0; 
		resizeBitmaps();
		setBoxesSizes();
		
		this.isBombGray = (numberOfBombsAvailable == 0 ? true : false);
		this.tutorialIdleCounter = 0;
		this.currentPower = 40;
		this.isRedMazeWall = false;
		this.moveRobotCounter = 0;
		this.currentRobotDirection = MoveDirection.NONE;
		this.isHittingMazeWall = false;
		this.isRoundThreeTutorial = true;
		invalidate();
	}
	
	
	public void setIsTutorial(boolean isTutorial){
		this.isTutorial = isTutorial;
	}
	
	public void setAnimationSpeed(int animationSpeed){
		this.animationSpeed = animationSpeed;
	}
	
	
	
	
	
	/**
	 * Also regrays the bomb choice: zero bombs disables it, any other count enables it.
	 */
	public void setNumberOfBombsAvailable(int newNumberOfBombs) {
		this.numberOfBombsAvailable = newNumberOfBombs;
		this.isBombGray = (numberOfBombsAvailable == 0 ? true : false);
		invalidate();
	}
	

	/**
	 * Loads a board for normal play: power starts at 100 and drains at once because the timer is
	 * unpaused, the first box is active, and the cleared box list is rebuilt empty on the next
	 * draw.
	 */
	public void initBoard(Board board) {
		this.gridSize = board.getSize();
		this.numberOfInstructions = board.getInstructionCount();
		
		this.boardBarriers = board.getBarriers();
			
		this.robotStartPosition = board.getStartPos();
		this.previousRobotPosition = this.robotStartPosition;
		
		// The robot starts at the start square; the tutorials instead park this on the goal until
		// a run resets it.
		this.robotTargetPosition = board.getStartPos();
		this.robotEndPosition = board.getEndPos();
		
		this.instructionInputBoxes.clear();
		this.redrawInstructionalBoxes = true;
		this.drawThisBarrierRed = null;
		this.isTimerPaused = false;
		this.activeInstructionBox = 0;
		this.numberOfBombsUsed = 0; 
		resizeBitmaps();
		setBoxesSizes();
		
		this.isBombGray = (numberOfBombsAvailable != 0 ? false : true);
		this.tutorialIdleCounter = 0;
		this.currentPower = 100;
		this.isRedMazeWall = false;
		this.moveRobotCounter = 0;
		this.currentRobotDirection = MoveDirection.NONE;
		this.isHittingMazeWall = false;
		
		// mazeSolution keeps its previous value when the board has no solutions or the first one
		// is null.
		List<Solution> solutions = board.getSolutions();
		if(solutions != null && solutions.size() > 0){
			
			Solution firstSolution = solutions.get(0);
			
			if(firstSolution != null){
				mazeSolution = firstSolution.getVal();
			}
		}
		resetAllHints();
		this.isFirstRoundBeenTouched = false;
	}


	/**
	 * Affects only powerDecrease; the ticks and drawing continue.
	 */
	public void pause(){
		isTimerPaused = true;
	}

	public void resume(){
		isTimerPaused = false;
		
	}

	/**
	 * The vibrator is fetched here, so this must run before a run bumps a wall.
	 */
	public void setMainActivity(Callbacks callbacks){
		this.mainActivity = callbacks;
		
		this.mVibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);	
	}

	/**
	 * Maps U to D, L to R and R to L; every other value, including D, gives U, which is still D's
	 * opposite.
	 */
	private MoveDirection oppositeDirection(MoveDirection direction) {
		MoveDirection oppositeDirection = MoveDirection.U;
		
		if (direction == MoveDirection.U){
			oppositeDirection = MoveDirection.D;
		} else if (direction == MoveDirection.L){
			oppositeDirection = MoveDirection.R;
		} else if (direction == MoveDirection.R){
			oppositeDirection = MoveDirection.L;
		} 
		return oppositeDirection;
	}



	public boolean isProgramRunning() {
		return this.isRunningProgram;
	}

	//read in custom attributes from the XML, and apply them
	private void setAttributes( Context context, AttributeSet attrs )
	{
		// Reads index 0 of the RoboGrid styleable as a pixel dimension with 120 as default, then
		// recycles the TypedArray as the API requires.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoboGrid);
		
		minBoxSize = a.getDimensionPixelSize(0, 120);

		a.recycle();
	}

	/**
	 * Use this to calculate the sizes of all the input boxes on the screen (based on number of boxes and space available).
	 * Sizes are different across devices.
	 */
	private void setBoxesSizes() {
	
		// Spacing is a quarter of myWidth, and the half-size is spacing/2.5 minus 8dp, capped at
		// 40dp and floored at minBoxSize/4. Example with myWidth 900 and density 2: spacing 225,
		// half-size 90-16=74 px (37dp, under the cap). For 2 boxes the multiplier is 112.5, giving
		// centerX 450-112.5=337.5 and boxes at 337.5 and 562.5, symmetric about 450. For 3 and 4
		// boxes the same formula also centres the row; other counts leave the multiplier 0, so the
		// first box starts at the middle.
		spaceBetweenBoxes = myWidth/4;
		boxSizeBoxes = (float) ((spaceBetweenBoxes/2.5)-getPixelsF(8));
		
		//cap the box size at 40dp
		if(getDpsF((int)boxSizeBoxes) > 40){
			boxSizeBoxes = getPixelsF(40);
		}
		
		if(boxSizeBoxes < minBoxSize/4){
			boxSizeBoxes = minBoxSize/4;
		}
		
		// Middle of the strip between the maze bottom and the view bottom, shifted 6dp down.
		centerYBoxes = (float) (myHeight-((myHeight-heightEdge)/2.0) + getPixelsF(6));
		
		float centerMultiplier = 0;
		switch (numberOfInstructions) {
		
		case 2:
			centerMultiplier = (float) (spaceBetweenBoxes * 0.5);
			break;
			
		case 3:
			centerMultiplier = spaceBetweenBoxes;
			break;
			
		case 4:
			centerMultiplier = (float) (spaceBetweenBoxes * 0.75);
			break;
		}
		// numberOfInstructions/2 is integer division, so 3 boxes shift by one spacing and 4 boxes
		// by two.
		centerXBoxes = ((myWidth/2) - ((numberOfInstructions/2)*centerMultiplier));
	}

	//when the size is first determined
	protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld)
	{
		// Lays out the screen: the meter takes 15% of the width, the maze is a square filling the
		// smaller remaining side, and the square shrinks if less than minBoxSize is left below it.
		// Example, leaving out the few dp margins: a 1000x1100 view gives a 150 px meter, myWidth
		// 850 and a widthEdge of 850, leaving 250 px below, which is more than 120.
		super.onSizeChanged(xNew, yNew, xOld, yOld);

		myHeight = yNew;
		myWidth = xNew;
		
		//a ratio to make borders for the power meter
		powerMeterWidth = (int)(myWidth*0.15);
		// From here on myWidth excludes the meter, which drawPowerMeter places just right of
		// myWidth.
		myWidth -= (powerMeterWidth - getPixels(4));
		
		widthEdge = Math.min(myHeight, myWidth) - getPixels(6); 
		heightEdge = widthEdge;
		
		//leave at least minBoxSize below the maze for the instruction boxes
		if((myHeight - widthEdge) < minBoxSize){
			heightEdge = myHeight - minBoxSize;
			widthEdge = heightEdge;
		}
		
		//assumes heightEdge is less than available space
		powerMeterHeight = heightEdge - getPixels(6);
		
		resizeBitmaps();
		redrawInstructionalBoxes = true;

		// The final setBoxesSizes call needs this density; the heartbeat started right after never
		// stacks, because sleep first removes any pending tick.
		scale = this.getContext().getResources().getDisplayMetrics().density;
		setBoxesSizes();
		
		//start the animations
		animationHeartbeat.sleep(300);		
	}

	/**
	 * Sprites are sized from the cell count plus one, so they are smaller than a cell. Example
	 * with widthEdge 600 and gridSize 3: the robot sheet is 300x150 (two 150 px frames), the gray
	 * robot 150x150 and the hand 100x100. Old bitmaps are recycled and nulled first, so drawing
	 * never reaches a recycled one.
	 */
	private void resizeBitmaps() {
		
		if(widthEdge != 0 && heightEdge != 0){
			
			//kill the other bitmaps
			if(this.scaledRobot != null){
				this.scaledRobot.recycle();
				this.scaledRobot = null;
			}
			
			if(this.scaledEndIcon != null){
				this.scaledEndIcon.recycle();
				this.scaledEndIcon = null;
			}
	
			if(this.grayRobot != null){
				this.grayRobot.recycle();
				this.grayRobot = null;
			}
			
			if(this.pointyHand != null){
				this.pointyHand.recycle();
				this.pointyHand = null;
			}	
			
			this.scaledRobot = getImage(R.drawable.robot_anim, (widthEdge/(gridSize+1))*2, heightEdge/(gridSize+1));
			this.scaledEndIcon = getImage(R.drawable.battery_full, (int)((widthEdge/(gridSize+1))*0.6291390728476821), heightEdge/(gridSize+1));
			this.grayRobot = getImage(R.drawable.gray_robot, widthEdge/(gridSize+1), heightEdge/(gridSize+1));
			this.pointyHand = getImage(R.drawable.pointy_hand, widthEdge/6, heightEdge/6);
		}
	}
	
	/**
	 * Decodes the resource at full size, then scales it with filtering enabled.
	 */
	public Bitmap getImage(int resID, int newWidth, int newHeight){
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), resID);
		
		// The decoded full-size bitmap is recycled once the scaled copy exists; only the scaled
		// one is kept. The scaling may return the decoded bitmap itself, which is kept then.
		Bitmap img = Bitmap.createScaledBitmap(bmp, newWidth, newHeight, true);
		
		if(img != bmp){
			bmp.recycle();
		}
		
		return img;
	}
	
	/**
	 * Ignored while paused. Once power hits zero, each further call advances
	 * waitForProgramEndFlag, and the fourth one resets it and reports robotRanOutOfPower. The
	 * heartbeat alone drains 0.1 every 300 ms, so 40 power lasts about 400 calls, roughly two
	 * minutes; each run tick drains another 0.1.
	 */
	private void powerDecrease(double amount){
		if(!isTimerPaused){
			
			currentPower -= amount;
			
			if(currentPower <= 0){
				waitForProgramEndFlag++;
				currentPower = 0;
				if(waitForProgramEndFlag == 3){
					waitForProgramEndFlag = -1;
					//end the game
					mainActivity.robotRanOutOfPower();
				}
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		//kill the bitmaps
		if(backgroundImage != null){
			backgroundImage.recycle();
			backgroundImage = null;
		}
		
		//kill the other bitmaps
		if(this.scaledRobot != null){
			this.scaledRobot.recycle();
			this.scaledRobot = null;
		}
		
		if(this.scaledEndIcon != null){
			this.scaledEndIcon.recycle();
			this.scaledEndIcon = null;
		}

		if(this.grayRobot != null){
			this.grayRobot.recycle();
			this.grayRobot = null;
		}
		
		//stop the redraw and animation ticks
		mRedrawHandler.removeMessages(0);
		animationHeartbeat.removeMessages(0);
	}

	private void drawBackgroundRect(){

		// Same horizontal centring as drawLines, so the dark fill sits under the grid.
		int leftPadding = ((myWidth - widthEdge)/2) + getPixels(2);

		Paint linePaint = new Paint();
		linePaint.setColor(BACKGROUND_COLOR);
		linePaint.setStyle(Paint.Style.FILL);
		linePaint.setStrokeWidth(0);

		canvas.drawRect(leftPadding, 0, leftPadding + widthEdge, heightEdge, linePaint);

	}

	/**
	 * Finds the next empty box after the active one, wrapping to the start, and never tests the
	 * active box itself. Example: directions [U, NONE, R, NONE] with active 2 give 3; [U, R, U,
	 * NONE] with active 3 give -1. With active -1 the first loop scans every box.
	 */
	private int nextAvailableInstructionBox()
	{
		for (int i=this.activeInstructionBox+1; i<this.numberOfInstructions; i++)
		{
			if (this.instructionInputBoxes.get(i).moveDirection==MoveDirection.NONE)
			{

				return i;
			}
		}

		for (int i=0; i<this.activeInstructionBox; i++)
		{
			if (this.instructionInputBoxes.get(i).moveDirection==MoveDirection.NONE)
			{
				return i;
			}
		}

		return -1;
	}


	/**
	 * Paints the static layers first and the robot afterwards, so the robot sits on top; while
	 * editing, the menu is painted after the robot and covers it.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		this.canvas = canvas; 

		drawBackgroundRect();
		
		drawLines();
		drawBarriers();
		drawEndIcon();

		//drawing the power meter
		drawPowerMeter();

		drawInstructionBoxes();

		if(this.isRunningProgram){



			// Win sequence: every frame here adds 33 power, capped at 100, and advances
			// waitForProgramEndFlag. On the fourth frame it reports success, rebuilds the matching
			// tutorial and starts the run again. Without a callbacks object the run simply stops.
			if(this.youWonTheProgram){
				powerIncrease(33);
				// Clearing the tick here makes the tick block below skip this frame, so the win
				// frames only redraw.
				isUpdate = false;

				waitForProgramEndFlag++;

				if(waitForProgramEndFlag == 3){
					//sequence is over, so reset the flag
					waitForProgramEndFlag = -1;
					this.youWonTheProgram = false;
					this.isRunningProgram = false;
					if(this.mainActivity != null){
						this.mainActivity.programEndedWithSuccess(this.numberOfBombsUsed,false);
						if(this.isRoundThreeTutorial){
							setRoundThreeTutorial();
						}else{
							setRoundTwoTutorial();
						}
						runProgram();
					}
				}else{
					//keep redrawing until the end sequence finishes
					mRedrawHandler.sleep(this.animationSpeed);
				}
			}

			if(isUpdate){

				// Consumes the tick so later invalidates in this frame, such as the one from
				// moveRobot, do not advance the run again.
				isUpdate = false;

				//kill the program here if there's success tick number
				if(this.youWonTheProgram){
					return;
				}

				// No redraw is scheduled here, so the run animation stops; the heartbeat's
				// powerDecrease then counts to robotRanOutOfPower.
				if(currentPower <= 0){
					drawRobot();
					return;
				}
				
				//tutorial animation of the loop arrow
			    if(this.isTutorial && this.drawArrowCounter > 1){
			    	drawArrow();
			    	this.drawArrowCounter++;
			    	
			    	if(this.drawArrowCounter > 24){
			    		this.drawArrowCounter=0;
			    	}

			    	drawRobot();
			    	mRedrawHandler.sleep(this.animationSpeed);
			    	return;
				}
				
				
			    
				// runProgram starts this at 20, so the first tick of a run moves at once; after
				// that a step happens every 10 ticks.
				moveRobotCounter++;
				
				//if they hit a wall, jump in the other direction for just a tiny bit
				if(this.isHittingMazeWall && moveRobotCounter == 8){
					this.currentRobotDirection = oppositeDirection(this.currentRobotDirection);
				}

				
				if(moveRobotCounter >= 10){ //move robot after 10 ticks
					this.isHittingMazeWall = false;
					// The drawing base jumps to the square just reached at the same moment
					// moveRobotCounter returns to 0, so the sprite does not jump visually.
					this.previousRobotPosition = this.robotTargetPosition;

					//check whether the robot reached the end
					checkIfYouWonProgram();

					if(!this.youWonTheProgram){
						moveRobot();
					}

					moveRobotCounter = 0;

					if(this.drawArrowCounter==1){
						this.drawArrowCounter=2;
					}
				}

				// The run drains power on every tick in addition to the heartbeat.
				powerDecrease(0.1);

				// At the start of each pass through the program, the robot's square is compared
				// with the square where the previous pass began; a match means the pass ended
				// where it started, so the user is warned. Example: U,D on an empty board starts
				// two passes at (0,0). The (10,10) set by runProgram lies off any board narrower
				// than 11 cells, so the first pass does not warn.
				if((this.youWonTheProgram == false) && (moveRobotCounter == 0)){
					if(programIndex==0){
						if(loopStartPosition.equals(robotTargetPosition)){
							mainActivity.warnUserProgramIsStalled();
						}else{
							loopStartPosition = robotTargetPosition;
						}
					}
					programIndex++;
					// Wrapping to box 0 arms the loop arrow, which begins after the next completed
					// step.
					if(programIndex==numberOfInstructions){
						programIndex = 0;
						this.drawArrowCounter=1;
					}
				}
				
				// Outlines the box that was executed last.
				drawProgramBox();
				mRedrawHandler.sleep(this.animationSpeed);

			}	else {
				drawProgramBox();
				mRedrawHandler.sleep(this.animationSpeed);
			}

			//regardless, draw the robot (either mid move or at rest);
			drawRobot();

		}else {
			//draw the robot first
			drawRobot();
			
			//always draw the ants
			if(isUpdate) {
				isUpdate = false;
				// Idle ticks come every 300 ms. After a direction choice, two further 150 ms ticks
				// pass before the highlight moves on; if no empty box remains, the menu closes.
				drawMarchingAnts();
				marchingAntsOffset += 2;
				if(this.marchingAntsOffset > 8){
					this.marchingAntsOffset = 0;
				}

				if(moveInstructionBoxOnThirdTick > 0){
					moveInstructionBoxOnThirdTick++;
					if(moveInstructionBoxOnThirdTick==3){
						moveInstructionBoxOnThirdTick = -1;
						this.activeInstructionBox = nextAvailableInstructionBox();
						if(this.activeInstructionBox==-1){
							isDirectionalMenuShowing = false;
						}
					}
					mRedrawHandler.sleep(150);
				} else{
					mRedrawHandler.sleep(300);
				}
			} else{
				// Every idle draw reschedules the tick, so the next tick fires about 300 ms after
				// the last draw.
				mRedrawHandler.sleep(300);
			}

			if(isDirectionalMenuShowing){
				drawDirectionalMenu();
			}
		}
	}



	/**
	 * Draws a green loop from the right edge of the last box, up above the row, left past the
	 * first box and down into it with right-pointing heads at both ends. The left run appears once
	 * drawArrowCounter passes 8 and the descent with its head once it passes 16.
	 */
	private void drawArrow() {
	    if(this.isTutorial){
	        
	        float arrowSizeX = getPixelsF(3);
	    	float arrowSizeY = getPixelsF(9);
	    	
	    	Paint linePaint = new Paint();
	    	linePaint.setColor(0xFF00FF00);
	    	linePaint.setStyle(Paint.Style.STROKE);
	    	linePaint.setStrokeWidth(getPixelsF(4));
	    	linePaint.setStrokeCap(Paint.Cap.ROUND);
	    	    	
	    	// Left edge of the last box; topX below is its right edge.
	    	float startX = centerXBoxes+(spaceBetweenBoxes*(numberOfInstructions-1))-boxSizeBoxes + getPixelsF(5);
	    	float topX = startX+boxSizeBoxes+boxSizeBoxes;
	    	float topXend = startX+boxSizeBoxes+boxSizeBoxes + getPixelsF(20);

	    	canvas.drawLine(topX, centerYBoxes, topXend, centerYBoxes, linePaint);
	    	canvas.drawLine(topXend-arrowSizeX, centerYBoxes, (topXend-getPixelsF(10))-arrowSizeX, centerYBoxes-arrowSizeY, linePaint);
	    	canvas.drawLine(topXend-arrowSizeX, centerYBoxes, (topXend-getPixelsF(10))-arrowSizeX, centerYBoxes+arrowSizeY, linePaint);
	    	
	    	
	    	float endYTop = centerYBoxes-boxSizeBoxes-getPixelsF(10);
	    	canvas.drawLine(topXend, centerYBoxes, topXend, endYTop, linePaint);

	    	float endXTop = centerXBoxes+(spaceBetweenBoxes*((numberOfInstructions-1)/2.0f))-boxSizeBoxes + getPixelsF(25);
	    	canvas.drawLine(topXend, endYTop, endXTop, endYTop, linePaint);
	    	
	    	if(drawArrowCounter > 8){
		    	float startXTop = centerXBoxes-boxSizeBoxes + getPixelsF(5) - getPixelsF(20);
		    	canvas.drawLine(endXTop, endYTop, startXTop, endYTop, linePaint);
		    	
		    	if(drawArrowCounter > 16){
			    	canvas.drawLine(startXTop, endYTop, startXTop, centerYBoxes, linePaint);
			    	
			    	float startXEndArrow = startXTop+getPixelsF(20);
			    	canvas.drawLine(startXTop, centerYBoxes, startXEndArrow, centerYBoxes, linePaint);
			    	canvas.drawLine(startXTop+getPixelsF(10)+arrowSizeX, centerYBoxes, startXTop+arrowSizeX, centerYBoxes-arrowSizeY, linePaint);
			    	canvas.drawLine(startXTop+getPixelsF(10)+arrowSizeX, centerYBoxes, startXTop+arrowSizeX, centerYBoxes+arrowSizeY, linePaint);
		    	}
		    	
	    	}
	    }
	}

	/**
	 * Adds power, capped at 100.
	 */
	private void powerIncrease(double amount) {
		this.currentPower += amount;
		
		if(this.currentPower > 100){
			this.currentPower = 100;
		}
	}

	/**
	 * Repeated 0.1 subtractions leave binary rounding residue, so a small tolerance counts as
	 * empty rather than an exact zero.
	 */
	public boolean isOutOfPower() {
		if(this.currentPower <0.001){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Row 0 is at the bottom. A horizontal wall is drawn along the top edge of its start square
	 * and a vertical one along the right edge. Example with widthEdge 600 and gridSize 3: a
	 * horizontal wall starting at (1,0) runs from x=200 to x=400 plus the gap, at heightEdge-200,
	 * both x values offset by leftPadding.
	 */
	private void drawBarriers() {

		Paint linePaint = new Paint();
		linePaint.setColor(BARRIER_COLOR);
		linePaint.setStyle(Paint.Style.STROKE);
		
		float wallstroke = (float)(widthEdge * 0.02);
		linePaint.setStrokeWidth(wallstroke);

		int xIncrement = widthEdge/gridSize;
		int yIncrement = heightEdge/gridSize;

		//draw barriers on field
		float gap = getPixelsF(4);
		float paddingVert = (wallstroke/2) - getPixelsF(2);
		int leftPadding = (int) (((myWidth - widthEdge) - gap)/2) + getPixels(4);

		List<Barrier> myBarrierList;

		// During a run the copy is drawn, so walls removed by a bomb disappear only for that run.
		if (this.isRunningProgram == true) {
			myBarrierList = this.programBarriers;
		} else {
			myBarrierList = this.boardBarriers;
		}

		for(Barrier myBarrier:myBarrierList) {

			Square barrierTopLeftCorner = myBarrier.getStart();

			int barrierStartGridX = barrierTopLeftCorner.getX();
			int barrierStartGridY = barrierTopLeftCorner.getY();

			//use the normal barrier color unless it's the current hit wall
			if(this.drawThisBarrierRed == null || !myBarrier.equals(this.drawThisBarrierRed)) {
				linePaint.setColor(BARRIER_COLOR);
			} else if(this.drawThisBarrierRed != null && myBarrier.equals(this.drawThisBarrierRed)) {    

				//highlight the hit wall
				linePaint.setColor(WALL_BOUNCE_COLOR);
				
				//mini rumble for a bit when the robot hits the wall and such
				if(moveRobotCounter == 1){
					mVibrator.vibrate(50);
				}
			}


			if(myBarrier.getDirection() == Direction.HORIZONTAL) {
				
				float stopX = leftPadding + gap + (barrierStartGridX+1)*xIncrement;
				 
				// Keeps a wall in the last column from running past the right border.
				if(stopX > leftPadding + widthEdge) {
					stopX = leftPadding + widthEdge;
				}

				float Yvalue = heightEdge-(barrierStartGridY+1) * yIncrement;
					
					canvas.drawLine(barrierStartGridX*xIncrement + leftPadding, Yvalue, 
									stopX, Yvalue, linePaint);


			}  else {
				//vertical wall
				
				float stopY = heightEdge - barrierStartGridY*yIncrement + paddingVert + getPixelsF(2);

				if(stopY > heightEdge)
					stopY = heightEdge;
				
				float startY = heightEdge-(barrierStartGridY+1)*yIncrement - paddingVert;
				
				canvas.drawLine(leftPadding + getPixelsF(2) +(barrierStartGridX+1)*xIncrement, startY, 
						leftPadding +getPixelsF(2) + (barrierStartGridX+1)*xIncrement, stopY, linePaint);

			}

		}  //end of for

		//highlight the maze border wall during bounce
		if(this.isRedMazeWall){

			//mini rumble for a bit when the robot hits the wall and such
			if(moveRobotCounter == 1){
				mVibrator.vibrate(50);
			}
			
			linePaint.setColor(WALL_BOUNCE_COLOR);
			if(redMazeWallDirection == Direction.HORIZONTAL) {
				
				float stopX = leftPadding + gap + (redMazeWallX+1)*xIncrement;


				if(stopX > leftPadding + widthEdge) {
					stopX = leftPadding + widthEdge;
				}

				// For U from the top row of a 3-cell grid, redMazeWallY is 2 and this comes out at
				// about 0, the top edge of the canvas.
				float yValue = heightEdge-(redMazeWallY+1)*yIncrement;
				
				//nudge the wall in row 2 down slightly
				if(redMazeWallY == 2) {
					yValue += getPixelsF(2);
				}
				
				canvas.drawLine(redMazeWallX*xIncrement + leftPadding, yValue, 
								stopX, yValue, linePaint);


			} else {
				float stopY = heightEdge - redMazeWallY*yIncrement + paddingVert + getPixelsF(2);

				if(stopY > heightEdge)
					stopY = heightEdge;
				
				float startY = heightEdge-(redMazeWallY+1)*yIncrement - paddingVert;


				float startX = leftPadding + getPixelsF(2)+ (redMazeWallX+1)*xIncrement;

				// The right border bump is drawn 2dp further left than inner vertical walls.
				if (this.redMazeWallX == gridSize - 1){
					startX -= getPixelsF(2) ; 
				}
				canvas.drawLine(startX, startY,	
								startX, stopY, linePaint);
			}
		}
	}

	/**
	 * Removes every program barrier with the given square on either side. Matches are collected
	 * first because removing from programBarriers inside its for-each loop would throw
	 * ConcurrentModificationException.
	 */
	private void removeBarriersAtThisSquare(Square squareToRemoveBarriers) {
		List<Barrier> barriersToRemove = new ArrayList<Barrier>();

		for(Barrier myBarrier:programBarriers) {
			if(myBarrier.getStart().getX() == squareToRemoveBarriers.getX() && myBarrier.getStart().getY() == squareToRemoveBarriers.getY())
				barriersToRemove.add(myBarrier);

			if(myBarrier.getEnd().getX() == squareToRemoveBarriers.getX() && myBarrier.getEnd().getY() == squareToRemoveBarriers.getY())
				barriersToRemove.add(myBarrier);
		}

		if(barriersToRemove.size() > 0) {
			for(Barrier myBarrier:barriersToRemove) {
				programBarriers.remove(myBarrier);
			}
		}

	}
	
	/**
	 * Executes the box at programIndex. A border check comes first; otherwise programBarriers is
	 * scanned for a wall joining the current and next squares in either orientation. On a hit the
	 * robot stays and the bounce flags are set; otherwise robotTargetPosition becomes the next
	 * square. B and NONE leave next equal to current, so the robot takes a step in place.
	 */
	private void moveRobot()  {

		MoveDirection moveThisDirection = instructionInputBoxes.get(programIndex).moveDirection;
		this.currentRobotDirection = moveThisDirection;

		int currentRobotX = this.robotTargetPosition.getX();
		int currentRobotY = this.robotTargetPosition.getY();

		int nextRobotX = this.robotTargetPosition.getX();
		int nextRobotY = this.robotTargetPosition.getY();

		this.isRedMazeWall = false;
		this.isHittingMazeWall = false;
		this.drawThisBarrierRed = null;
		
		boolean isFoundBarrier = false;
		
		// Example: on a 3-grid at (0,2), U fails the y < 2 check and records the horizontal border
		// above row 2.
		if (moveThisDirection == MoveDirection.U){    
			if (currentRobotY < gridSize -1){
				nextRobotY++;  				
			} else {  				
				isFoundBarrier = true;
				this.redMazeWallX =  currentRobotX;
				this.redMazeWallY = currentRobotY;
				this.redMazeWallDirection = Direction.HORIZONTAL;
			}  		
		} else if (moveThisDirection == MoveDirection.D){

			if (currentRobotY > 0){  			
				nextRobotY--;  				
			} else {
				isFoundBarrier = true;
				this.redMazeWallX =  currentRobotX;
				this.redMazeWallY = currentRobotY-1;
				this.redMazeWallDirection = Direction.HORIZONTAL;
			}  		
		} else if (moveThisDirection == MoveDirection.L){

			if (currentRobotX > 0){  			
				nextRobotX--;  				
			} else {
				isFoundBarrier = true;
				this.redMazeWallX =  currentRobotX-1;
				this.redMazeWallY = currentRobotY;
				this.redMazeWallDirection = Direction.VERTICAL;
			}  		
		} else if (moveThisDirection == MoveDirection.R){    	
			if (currentRobotX < gridSize -1){    		
				nextRobotX++;   				
			} else {
				isFoundBarrier = true;
				this.redMazeWallX =  currentRobotX;
				this.redMazeWallY = currentRobotY;
				this.redMazeWallDirection = Direction.VERTICAL;
			}   		
		} else if (moveThisDirection == MoveDirection.B){
			// The bomb clears the walls around the robot's current square.
			removeBarriersAtThisSquare(new Square(currentRobotX, currentRobotY));
		}

		if(!isFoundBarrier) {

			for(Barrier programBarrier:this.programBarriers) {
				
				Square robotBarrierStartSquareCheck = programBarrier.getStart();

				int robotBarrierStartSquareCheckX = robotBarrierStartSquareCheck.getX();
				int robotBarrierStartSquareCheckY = robotBarrierStartSquareCheck.getY();

				Square robotBarrierEndSquareCheck = programBarrier.getEnd();

				int robotBarrierEndSquareCheckX = robotBarrierEndSquareCheck.getX();
				int robotBarrierEndSquareCheckY = robotBarrierEndSquareCheck.getY();

				if(robotBarrierStartSquareCheckX == currentRobotX && robotBarrierStartSquareCheckY == currentRobotY
					&& robotBarrierEndSquareCheckX == nextRobotX && robotBarrierEndSquareCheckY == nextRobotY) {
					
					//the move crosses this barrier, highlight it
					this.drawThisBarrierRed = programBarrier;
					isFoundBarrier = true;
					break;
				}
				
				if(robotBarrierEndSquareCheckX == currentRobotX && robotBarrierEndSquareCheckY == currentRobotY
					&& robotBarrierStartSquareCheckX == nextRobotX && robotBarrierStartSquareCheckY == nextRobotY) {
					//the move crosses this barrier, highlight it
					this.drawThisBarrierRed = programBarrier;
					isFoundBarrier = true;
					break;
				}
			}

		} else {

			// A border bump skips the wall scan and lights the border line instead of a barrier.
			this.isRedMazeWall = true;
			this.isHittingMazeWall = true;

		}

		if(isFoundBarrier) {
			this.isHittingMazeWall = true;
			
		} else {

			// invalidate only queues a redraw, so assigning the position afterwards still takes
			// effect in that redraw.
			invalidate();
			this.robotTargetPosition = new Square(nextRobotX, nextRobotY);
		}
	}

	/**
	 * Sets youWonTheProgram when the target square's coordinates match the goal; onDraw calls it
	 * at each step boundary before moving.
	 */
	private void checkIfYouWonProgram()  {

		if (this.robotTargetPosition.getX() == this.robotEndPosition.getX() &&
			this.robotTargetPosition.getY() == this.robotEndPosition.getY()) {
			this.youWonTheProgram = true;
		}
	}

	/**
	 * Setting isUpdate makes the following draw count as a tick, so the ants advance right away.
	 */
	public void closeDirectionalMenu(){
		this.isDirectionalMenuShowing = false;
		isUpdate = true;
		invalidate();
	}
	
	public boolean isProgramComplete()  {
		// Right after initBoard clears the list, and before a draw rebuilds it, this returns
		// false.
		boolean isProgramEntered = false;

		// The program is complete only when the count of filled boxes equals numberOfInstructions.
		if (instructionInputBoxes.size() != 0)  {

			int filledInstructionCount = 0;

			for(TouchBox box: instructionInputBoxes) {
				if (box.moveDirection != MoveDirection.NONE)  {
					filledInstructionCount++; 
				}
			}

			if (filledInstructionCount == numberOfInstructions)  {
				isProgramEntered = true;
			}
		}


		return isProgramEntered;
	}

	private Square loopStartPosition;  //used to detect a stalled program
	
	/**
	 * Resets the run state and starts it. isUpdate is cleared, so the first frame only redraws and
	 * the first move waits for the next REDRAW tick.
	 */
	public void runProgram()  {

		// The barriers are copied square by square, so bombs used in this run never change
		// boardBarriers.
		programBarriers.clear();

		for(Barrier barrier: this.boardBarriers) {

			try {
				programBarriers.add(new Barrier(new Square(barrier.getStart().getX(), barrier.getStart().getY()),
						new Square(barrier.getEnd().getX(), barrier.getEnd().getY())));
			} catch (InvalidBarrier e) {
				// A barrier that fails to copy is left out of this run.
				e.printStackTrace();
			}
		}

		this.programIndex = 0;
		this.drawArrowCounter = 0;
		this.drawThisBarrierRed = null;
		this.moveRobotCounter = 20;
		this.currentRobotDirection = MoveDirection.NONE;
		this.loopStartPosition = new Square(10,10);
		this.robotTargetPosition = this.robotStartPosition;
		this.previousRobotPosition = this.robotStartPosition;
		this.isRunningProgram = true;
		isUpdate = false;
		this.isHittingMazeWall = false;
		this.isTimerPaused = false;
		invalidate();
	}

	/**
	 * Draws a dark panel near the bottom of the maze with four buttons in a plus shape: U on top,
	 * L and R in the middle row, D below. Example with widthEdge 600: buttons are 100 px with 110
	 * px spacing, and the panel runs from heightEdge-320 to heightEdge+20. Button rectangles are
	 * computed once and reused on later draws.
	 */
	private void drawDirectionalMenu()  {

		Paint linePaint = new Paint();
		linePaint.setColor(0xAA000000);
		linePaint.setStyle(Paint.Style.FILL);
		linePaint.setStrokeWidth(0);

		RectF directionBox = new RectF();

		float centerXDirectionalMenu = (float) (myWidth/2.0);

		int boxSizeDirectionalMenu = widthEdge/6;
		int spaceBetweenBoxesDirectionalMenu = boxSizeDirectionalMenu+10*1;

		float leftPartOfBox = centerXDirectionalMenu-(boxSizeDirectionalMenu/2)-spaceBetweenBoxesDirectionalMenu-25;
		float rightPartOfBox = centerXDirectionalMenu+(boxSizeDirectionalMenu/2)+boxSizeDirectionalMenu+30;
		int upPartOfBox = (heightEdge-(spaceBetweenBoxesDirectionalMenu*2))-boxSizeDirectionalMenu;
		int downPartOfBox = upPartOfBox+(spaceBetweenBoxesDirectionalMenu*2)+20+boxSizeDirectionalMenu;

		directionBox.set(leftPartOfBox, upPartOfBox, rightPartOfBox, downPartOfBox);

		int directionMenuBoxUpBaseLine = upPartOfBox +10;  	

		canvas.drawRect(directionBox, linePaint);

		linePaint.setColor(0xFF000000);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(getPixelsF(4));
		canvas.drawRect(directionBox, linePaint);

		//If this is the first time, create the direction buttons
		if(moveDirectionButtons.isEmpty()){

			//the up box
			drawButtonRect(centerXDirectionalMenu-(boxSizeDirectionalMenu/2), directionMenuBoxUpBaseLine,
					centerXDirectionalMenu+(boxSizeDirectionalMenu/2), directionMenuBoxUpBaseLine+boxSizeDirectionalMenu,  
					directionBox, linePaint, 0, MoveDirection.U, true);

			//the left row
			directionMenuBoxUpBaseLine += spaceBetweenBoxesDirectionalMenu;
			drawButtonRect(centerXDirectionalMenu-(boxSizeDirectionalMenu/2)-spaceBetweenBoxesDirectionalMenu, directionMenuBoxUpBaseLine,
					centerXDirectionalMenu-(boxSizeDirectionalMenu/2)-10, directionMenuBoxUpBaseLine+boxSizeDirectionalMenu, 
					directionBox, linePaint, 2, MoveDirection.L, true);

			//and the next over right box is at
			drawButtonRect(centerXDirectionalMenu+(spaceBetweenBoxesDirectionalMenu/2)+5, directionMenuBoxUpBaseLine,
					centerXDirectionalMenu+boxSizeDirectionalMenu+(boxSizeDirectionalMenu/2)+5, directionMenuBoxUpBaseLine+boxSizeDirectionalMenu, 
					directionBox, linePaint, 3, MoveDirection.R, true);

			//and the bottom box at
			directionMenuBoxUpBaseLine += spaceBetweenBoxesDirectionalMenu;
			drawButtonRect(centerXDirectionalMenu-(boxSizeDirectionalMenu/2), directionMenuBoxUpBaseLine,
					centerXDirectionalMenu+(boxSizeDirectionalMenu/2), directionMenuBoxUpBaseLine+boxSizeDirectionalMenu, 
					directionBox, linePaint, 1, MoveDirection.D, true);

		} else {  //if not the first time, draw based on existing x's and y's refreshing from the memory
			for (TouchBox box:this.moveDirectionButtons)
			{

				drawButtonRect(box.x1, box.y1,
				box.x2, box.y2, 
				directionBox, linePaint, box.id, box.moveDirection, false);
			}
		}
		
		// In the round-one tutorial, after 10 menu draws without a choice, the hand points at the
		// centre of the button the active box needs: U for box 0, otherwise R.
		if(this.isRoundOneTutorial){
			tutorialIdleCounter++;
			
			if(tutorialIdleCounter > 10){
				
				if(this.activeInstructionBox == 0){ //U
				
					TouchBox checkTouchBox = getThisDirection(MoveDirection.U);
		
					showPointyHand((float) (checkTouchBox.x1+(checkTouchBox.x2-checkTouchBox.x1)*0.5), (float) (checkTouchBox.y1+(checkTouchBox.y2-checkTouchBox.y1)*0.5));
					
				} else {  //1 // R
					
					TouchBox checkTouchBox = getThisDirection(MoveDirection.R);
					
					showPointyHand((float) (checkTouchBox.x1+(checkTouchBox.x2-checkTouchBox.x1)*0.5), (float) (checkTouchBox.y1+(checkTouchBox.y2-checkTouchBox.y1)*0.5));
					
				}
			}
		}
	}

	/**
	 * Paints one menu button and writes its letter; with isNew the button's rectangle is also
	 * stored for hit-testing. It changes the colour and style of the caller's linePaint.
	 */
	private void drawButtonRect(float x, float y, float x2, float y2, RectF directionBox, Paint linePaint, int id, MoveDirection moveDirection, boolean isNew)  {

		//draw the rectangle based on the incoming values
		directionBox.set(x, y, x2, y2);
		
		Paint boxPaint = new Paint();
		
		Paint textPaint = new Paint();
		
		boxPaint.setColor(0xFFFFFFFF);
		boxPaint.setStyle(Paint.Style.FILL);
		boxPaint.setStrokeWidth(0);
		
		//the bomb is gray
		if(moveDirection == MoveDirection.B && isBombGray){
			boxPaint.setColor(Color.GRAY);
			textPaint.setColor(GRID_COLOR);
		} else {
			boxPaint.setColor(DIRECTION_BOX_COLOR);
			textPaint.setColor(0xFF000000);
		}

		canvas.drawRect(directionBox, boxPaint);

		//yellow outline on the button to press in the first tutorial round
		if(this.isRoundOneTutorial){
			// Yellow marks the button that completes the tutorial's U,R program for the active
			// box.
			if( (moveDirection == MoveDirection.U && this.activeInstructionBox == 0) 
				|| (moveDirection == MoveDirection.R && this.activeInstructionBox == 1)
				){
				linePaint.setColor(Color.YELLOW);
			}else{
				linePaint.setColor(GRID_COLOR);
			}
		}else {
			linePaint.setColor(GRID_COLOR);
		}
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(getPixelsF(4));
		canvas.drawRect(directionBox, linePaint);

		TouchBox touchBox = new TouchBox(x, y, x2, y2, id);

		//write the move direction
		touchBox.moveDirection = moveDirection;

		if(isNew){
			moveDirectionButtons.add(touchBox);
		}

		textPaint.setStyle(Paint.Style.FILL);

		int boxSizeDirectionalMenu = widthEdge/6;
		// Text is 85% of the button side, centred horizontally, with its baseline 88% of the way
		// down; the font is loaded from the assets on every call.
		textPaint.setTextSize((float) (boxSizeDirectionalMenu * .85)); 
		textPaint.setStrokeWidth(getPixelsF(1));
		textPaint.setTextAlign(Paint.Align.CENTER);
		Typeface font = Typeface.createFromAsset(this.getContext().getAssets(), "fonts/robomaze.ttf");
		textPaint.setTypeface(font);
		textPaint.setAntiAlias(true);//smoothes the text.		

		canvas.drawText(moveDirection.toString(), boxSizeDirectionalMenu/2 + x, (float) (y + (boxSizeDirectionalMenu * .88)), textPaint);

	}

	/**
	 * Draws thin grid lines every cell from an offset of 2 px, then thicker border walls at 2% of
	 * widthEdge. Example with widthEdge 600 and gridSize 3: vertical lines at 2, 202 and 402,
	 * stopping before 602; the right edge is covered by a border wall.
	 */
	private void drawLines()   {  	

		Paint linePaint = new Paint();
		linePaint.setColor(GRID_COLOR);
		linePaint.setStyle(Paint.Style.STROKE);
		
		float lineWidth = getPixelsF(3);
		linePaint.setStrokeWidth(lineWidth);

		//to find the left padding:
		int leftPadding = ((myWidth - widthEdge)/2) + getPixels(2);

		int xIncrement = widthEdge/gridSize;
		int yIncrement = heightEdge/gridSize;

		//------
		//draw the grid lines
		for(int i = 2; i < widthEdge; i+=xIncrement){
			canvas.drawLine(leftPadding+i, 2, leftPadding+i, heightEdge, linePaint);
		}

		for(int i = 2; i < heightEdge; i+=yIncrement){
			canvas.drawLine(leftPadding+2, i, leftPadding + widthEdge, i, linePaint);
		}
		
		//border walls
		float wallstroke = (float)(widthEdge * 0.02);
		
		linePaint.setStrokeWidth(wallstroke);
		linePaint.setColor(BARRIER_COLOR);
		
		//center it around the stroke, by dividing in half
		float halfWallStroke = (float) (wallstroke/2.0); 

		canvas.drawLine(leftPadding + getPixelsF(2), 0, leftPadding + getPixelsF(2), heightEdge + halfWallStroke, linePaint);
		canvas.drawLine(widthEdge + leftPadding, 0, widthEdge + leftPadding, heightEdge + halfWallStroke, linePaint);
		canvas.drawLine(leftPadding, 2, widthEdge + leftPadding + halfWallStroke, 2, linePaint);
		canvas.drawLine(leftPadding, heightEdge, widthEdge + leftPadding + halfWallStroke, heightEdge, linePaint);
	}

	/**
	 * When true, the next drawInstructionBoxes rebuilds the box rectangles from the current
	 * layout; tutorial setup, initBoard and onSizeChanged set it.
	 */
	private boolean redrawInstructionalBoxes = false;
	/**
	 * Normally draws each stored box: green for the box just executed or for all boxes after a
	 * win, yellow for a hinted box, plain otherwise. In rebuild mode it saves the directions in
	 * order, recreates numberOfInstructions boxes at fresh positions and restores them. The list
	 * must not hold more boxes than numberOfInstructions, since only that many slots are saved; a
	 * rebuild frame draws plain boxes without letters.
	 */
	private void drawInstructionBoxes()  {

		Paint linePaint = new Paint();
		linePaint.setColor(BOX_LINE_COLOR);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(getPixelsF(4));

		Paint boxPaint = new Paint();
		boxPaint.setColor(INSTRUCTION_BOX_COLOR);
		boxPaint.setStyle(Paint.Style.FILL);

		RectF boxArea = new RectF();

		// The box just executed is one before programIndex, wrapping to the last box when
		// programIndex is 0; with 2 boxes, 0 gives 1.
		int previousProgramIndex = programIndex - 1;
		if(previousProgramIndex < 0) {

			previousProgramIndex = numberOfInstructions - 1;
		}

		//this happens on rotation, pressing something, etc.
		if (instructionInputBoxes.size() != 0 && !redrawInstructionalBoxes) {

			for(int i = 0; i < numberOfInstructions ; i++) {

				TouchBox box = instructionInputBoxes.get(i);
				boxArea.set(box.x1, box.y1, box.x2, box.y2);

				if((this.isRunningProgram && i == previousProgramIndex) || this.youWonTheProgram){
					linePaint.setColor(0xFF00FF00);
					boxPaint.setColor(0xFF00FF00);
				}
				else if(this.isProgramBoxHinted[box.id]){
					linePaint.setColor(Color.YELLOW);
					boxPaint.setColor(Color.YELLOW);
				}
				else{
					linePaint.setColor(BOX_LINE_COLOR);
					boxPaint.setColor(INSTRUCTION_BOX_COLOR);
				}

				canvas.drawRect(boxArea, boxPaint);
				canvas.drawRect(boxArea, linePaint);
				
				drawLetter(box.x1, box.y1, box.moveDirection, boxSizeBoxes);
				

			}

		}  else {
			
			//turn off this flag
			redrawInstructionalBoxes = false;

			List<MoveDirection> previousLetters = new ArrayList<MoveDirection>();

			for(int i = 0; i < numberOfInstructions; i++) {
				previousLetters.add(MoveDirection.NONE);
			}

			int j= 0;
			for(TouchBox t:instructionInputBoxes){
				previousLetters.set(j,  t.moveDirection);
				j++;
			}
			instructionInputBoxes.clear();

			float y1 = centerYBoxes - boxSizeBoxes;
			float y2 = centerYBoxes + boxSizeBoxes;

			float boxPositionX = centerXBoxes + getPixelsF(5);

			for(int i = 0; i < numberOfInstructions ; i++) {
				float x1 = boxPositionX - boxSizeBoxes;
				float x2 = boxPositionX + boxSizeBoxes;

				instructionInputBoxes.add(new TouchBox(x1, y1, x2, y2, i));

				instructionInputBoxes.get(i).moveDirection = previousLetters.get(i); 

				boxArea.set(x1, y1, x2, y2);

				canvas.drawRect(boxArea, boxPaint);
				canvas.drawRect(boxArea, linePaint);

				boxPositionX += spaceBetweenBoxes;	
			}
		}
	}

	/**
	 * boxSize is the half-size, so x+boxSize is the box centre. The baseline sits at 1.75
	 * half-sizes, 87.5% down the box, and the text is 1.7 half-sizes, 85% of the box height. NONE
	 * draws an empty string, leaving the box blank.
	 */
	private void drawLetter(float x , float y, MoveDirection moveDirection, float boxSize) {

		Paint linePaint = new Paint();
		linePaint.setColor(0xFF000000);
		linePaint.setStyle(Paint.Style.FILL);
		linePaint.setTextSize((float) (boxSize * 1.7));
		linePaint.setStrokeWidth(getPixelsF(1));
		linePaint.setTextAlign(Paint.Align.CENTER);
		Typeface font = Typeface.createFromAsset(this.getContext().getAssets(), "fonts/robomaze.ttf");
		linePaint.setTypeface(font);
		linePaint.setAntiAlias(true);//smoothes the text
		String moveDirectionString = "";
		if (moveDirection == MoveDirection.NONE)
		{
			moveDirectionString = "";
		}
		else {
			moveDirectionString = moveDirection.toString();
		}


		canvas.drawText(moveDirectionString, x + boxSize , (float) (y + (boxSize * 1.75)), linePaint);

	}

	/**
	 * Draws 20 segments of 5 power each, top segment first, then the level line and a gray border.
	 * topPart is the remainder of the height not divisible by 20 and shifts every segment down;
	 * Math.round is given an already truncated integer. Example: height 410 gives segments of 20
	 * px and topPart 10.
	 */
	private void drawPowerMeter(){
		
		int topPart = powerMeterHeight - (Math.round((powerMeterHeight /20))*20);

		//rectangle by rectangle
		for(int i = 0; i < 20; i++){
			drawRectangles(i, getColor(i),partialRectangle(i),topPart);
		}

		//a little line at the top of the relevant number of lines
		drawTopPowerMeterLine(topPart);

		//a border square
		RectF border = new RectF();
		border.set( (myWidth + getPixelsF(8)), 1, (myWidth + powerMeterWidth - getPixelsF(2)), (powerMeterHeight + getPixelsF(1)));

		Paint borderPaint = new Paint();
		borderPaint.setColor(Color.GRAY);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(getPixelsF(4));

		canvas.drawRect(border, borderPaint);
	}


	/**
	 * The iteration is not used: every segment shares one colour, red below 20, yellow below 50
	 * and green otherwise; 40 gives yellow.
	 */
	private int getColor(int iteration){
		int powerColor;

		if(currentPower < 20){
			powerColor = Color.RED;
		} else if(currentPower < 50){
			powerColor = Color.YELLOW;
		} else {
			powerColor = Color.GREEN;
		}

		return powerColor;
	}

	private void drawTopPowerMeterLine(int topPart) {

		Paint powerLine = new Paint();
		powerLine.setColor(Color.rgb(255,51,0));
		powerLine.setStyle(Paint.Style.STROKE);
		powerLine.setStrokeWidth(getPixelsF(3));

		// Example: height 400 and power 40 put the line at 400-160=240, minus 2dp, plus topPart.
		int TopOfPowerLineAtThisY = (int) (powerMeterHeight-((powerMeterHeight*currentPower)/100)) - getPixels(2) + topPart ;

		canvas.drawLine(myWidth + getPixelsF(8), TopOfPowerLineAtThisY, (myWidth+powerMeterWidth), TopOfPowerLineAtThisY, powerLine);
		
	}

	/**
	 * Segment i covers power from 95-5i to 100-5i. It returns 0 when power is below that range, 5
	 * when power is above it, and the part inside it otherwise. Example with power 42: segment 11
	 * (40..45) gives 2, segment 12 gives 5 and segment 10 gives 0.
	 */
	private double partialRectangle(int iteration) {
		double percent = 0;

		if(currentPower < (95-(iteration*5))){
			percent = 0;
		}else if(currentPower >= (95-(iteration*5)) && currentPower < (100-(iteration*5))){
			percent = currentPower - (95-(iteration*5));
		}else{
			percent = 5;
		}

		//the fill amount is out of 5.
		return percent;

	}

	private void drawRectangles(float iteration, int color, double partialRectangle, int topPart) {

		if(partialRectangle != 0){
			int powerMeterSnapTick = powerMeterHeight/20;

			RectF rectangle = new RectF();
			// A partial segment loses its top part, so it fills from the bottom. Example with a 20
			// px tick, i=11 and partial 2: top is 220+12=232 and bottom is 239.
			int top = (int) ((iteration*powerMeterSnapTick)+(((5.0-partialRectangle)*powerMeterSnapTick)/5.0));
			
			rectangle.set( (myWidth + getPixelsF(8)), top + topPart, (myWidth + powerMeterWidth), (1 + iteration)*powerMeterSnapTick-1+topPart);

			Paint linePaint = new Paint();
			Paint inBoxBackgroundPaint = new Paint();
			inBoxBackgroundPaint.setStyle(Paint.Style.FILL);
			inBoxBackgroundPaint.setStrokeWidth(0);
			inBoxBackgroundPaint.setColor(color);

			canvas.drawRect(rectangle, inBoxBackgroundPaint);

			linePaint.setColor(Color.TRANSPARENT);
			linePaint.setStyle(Paint.Style.STROKE);
			linePaint.setStrokeWidth(getPixelsF(4));

			canvas.drawRect(rectangle, linePaint);
		}
	}
	
	/**
	 * Draws the yellow outline on the active box and also drives the tutorial prompts. A complete
	 * but unstarted program posts a toast every 10 idle ticks from tick 10. An incomplete one
	 * shows the hand over the box after 20 ticks, plus a round-one toast every 10 ticks from tick
	 * 30. Both cases cannot count in the same call.
	 */
	private void drawMarchingAnts()   {

		//while idle in the tutorial, post a toast every ten ticks
		boolean isProgramComplete = isProgramComplete();

		if(this.isTutorial && isProgramComplete && !isRunningProgram){
			tutorialIdleCounter++;
			if(tutorialIdleCounter > 9){
				if(tutorialIdleCounter % 10 == 0){
					mainActivity.postToastMessage("Start the program.", "Click on the run button below.");
				}
			}
		}
		
		if(this.activeInstructionBox != -1){
			
			Paint linePaint = new Paint();

			if(isDirectionalMenuShowing){
				linePaint.setColor(0xFFFFFF00);
			}else{
				// Dims with marchingAntsOffset, e.g. offset 8 gives rgb(175,175,0); while the menu
				// is open the colour stays solid yellow.
				linePaint.setColor(Color.rgb(255-(marchingAntsOffset*10), 255-(marchingAntsOffset*10), 0));
			}
						
			linePaint.setStyle(Paint.Style.STROKE);
			linePaint.setStrokeWidth(getPixelsF(6));	    	

			float activeBoxX1 = centerXBoxes+(spaceBetweenBoxes*activeInstructionBox)-boxSizeBoxes + getPixelsF(5);
			float activeBoxX2 = activeBoxX1+boxSizeBoxes+boxSizeBoxes;

			float activeBoxY1 = centerYBoxes-boxSizeBoxes;
			float activeBoxY2 = centerYBoxes+boxSizeBoxes;

			RectF directionBox = new RectF(activeBoxX1, activeBoxY1, activeBoxX2, activeBoxY2);

			canvas.drawRect(directionBox, linePaint);
			
			if(this.isTutorial && !isProgramComplete && !isDirectionalMenuShowing){

				tutorialIdleCounter++;
				
				if(tutorialIdleCounter > 20){
					
					float newX = (float) (activeBoxX1+(boxSizeBoxes*0.8));
					float newY = (float) (centerYBoxes*0.95);
					
					showPointyHand(newX, newY);
					
					if(this.isRoundOneTutorial){
						if(tutorialIdleCounter > 29 && (tutorialIdleCounter % 10 == 0) ){
							mainActivity.postToastMessage("Program your robot.", "To begin, click the box below.");
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Falls back to the first button when no direction matches; get(0) would throw on an empty
	 * list, but its only caller runs after the menu has created its buttons.
	 */
	private TouchBox getThisDirection(MoveDirection d){
		
		for (TouchBox box: this.moveDirectionButtons){
			
			if(box.moveDirection == d){
				return box;
			}
		}
		return this.moveDirectionButtons.get(0);
	} 
	
	/**
	 * The bitmap's top-left corner is placed at (x, y).
	 */
	private void showPointyHand(float x, float y){
		
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setFilterBitmap(true);
		p.setDither(true);
		
		canvas.drawBitmap(pointyHand, x, y, p);
	}

	/**
	 * Rounds to the nearest pixel, e.g. 6dp at density 2.75 gives 16.5+0.5, truncated to 17;
	 * getPixelsF keeps the fraction.
	 */
	private int getPixels(int dps){
		return (int) (dps * scale + 0.5f);
	}
	
	private float getPixelsF(int dps){
		return dps * scale;
	}
	
	private float getDpsF(int pixels){
		return pixels/scale;
	}

	/**
	 * Same geometry as the marching-ants box, but placed on the box executed last.
	 */
	private void drawProgramBox() {
		Paint linePaint = new Paint();

		linePaint.setColor(0xFF00FF00);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(getPixelsF(4));

		int previousProgramIndex = programIndex - 1;
		if(previousProgramIndex < 0) {

			previousProgramIndex = numberOfInstructions - 1;
		}

		RectF boxArea = new RectF();

		float activeBoxX1 = centerXBoxes+(spaceBetweenBoxes*previousProgramIndex)-boxSizeBoxes + getPixelsF(5);
		float activeBoxX2 = activeBoxX1+boxSizeBoxes+boxSizeBoxes;

		float activeBoxY1 = centerYBoxes-boxSizeBoxes;
		float activeBoxY2 = centerYBoxes+boxSizeBoxes;

		boxArea.set(activeBoxX1, activeBoxY1, activeBoxX2, activeBoxY2);

		canvas.drawRect(boxArea, linePaint);
	}

	/**
	 * Places the goal icon in the end cell, 10% of its width right of and 20% of its height below
	 * the cell's top-left corner; it requires the bitmaps made on the first sized layout.
	 */
	private void drawEndIcon() {

		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setFilterBitmap(true);
		p.setDither(true);

		final int roboWidth = this.scaledEndIcon.getWidth();
		final int roboHeight = this.scaledEndIcon.getHeight();

		final int leftPadding = ((((myWidth) - widthEdge)) - 4 + roboWidth)/2;

		int leftCoord =  (int) ((leftPadding + robotEndPosition.getX() * (widthEdge / gridSize)) + (roboWidth * .10));
		int topCoord = (int) ((heightEdge - ((robotEndPosition.getY()+1)*(heightEdge / gridSize)))  + (roboHeight * 0.20));

		canvas.drawBitmap(this.scaledEndIcon, leftCoord, topCoord, p);

	}


	/**
	 * Draws the robot at previousRobotPosition plus moveRobotCounter/divisor of a cell in
	 * currentRobotDirection. Example with a 200 px cell: counter 5 going U moves it 100 px, half a
	 * cell; while bouncing, divisor 45 gives 22 px. Below 0.1 power the gray robot replaces the
	 * animated frame.
	 */
	private void drawRobot()   {
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setFilterBitmap(true);
		p.setDither(true);

		final int leftPadding = ((myWidth - widthEdge) -4)/2;

		final int width = (widthEdge / (gridSize+1));
		final int roboWidth = this.scaledRobot.getWidth();

		final int height = (heightEdge / (gridSize+1));

		final int roboHeight = this.scaledRobot.getHeight();

		double leftTick = (widthEdge / gridSize);
		double topTick = (heightEdge / gridSize);

		// roboWidth is the whole two-frame sheet, so 10% of it is 20% of one frame.
		int leftCoord =  (int) ((leftPadding + previousRobotPosition.getX() * leftTick) + (roboWidth * .10));
		// The sheet height equals the frame height, so after subtracting height in dest the
		// sprite's top sits 15% of a frame below the cell's top.
		int topCoord = (int) ((heightEdge - ((previousRobotPosition.getY()+1)*topTick))  + (roboHeight * 1.15));

		double divisor = 10;
		if(this.isHittingMazeWall){
			divisor = 45;
		}

		if(this.currentRobotDirection == MoveDirection.U){
			topCoord -= (topTick/divisor)*moveRobotCounter;
		} else if(this.currentRobotDirection == MoveDirection.D){
			topCoord += (topTick/divisor)*moveRobotCounter;
		} else if(this.currentRobotDirection == MoveDirection.L){
			leftCoord -= (leftTick/divisor)*moveRobotCounter;
		} else if(this.currentRobotDirection == MoveDirection.R){
			leftCoord += (leftTick/divisor)*moveRobotCounter;
		}

		if(currentPower <= 0.1){			
			
			try {
				canvas.drawBitmap(this.grayRobot, leftCoord, topCoord - height, p);
			}  catch (Exception e) {
			} // skip this frame

		}
		else{
			Rect dest = new Rect(leftCoord, topCoord - height, leftCoord+width, topCoord); 
			// Picks frame currentAnimationFrame from the sheet; frames sit side by side, each
			// width wide.
			Rect src = new Rect(currentAnimationFrame*width, 0, (currentAnimationFrame*width) + width, height);

			try {
				canvas.drawBitmap(this.scaledRobot, src, dest, p);
			}  catch (Exception e) {
			} // skip this frame

		}
	}


	/**
	 * Handle a request to redraw the view.
	 */
	public void handleRedraw(refreshType id) {

		// REDRAW turns the next draw into a logic tick. ANIMATION advances the sprite frame modulo
		// 2, drains power and reschedules itself 300 ms later; the new frame appears only on the
		// next draw.
		switch(id)	{
		case REDRAW:
			isUpdate = true;
			invalidate();
			break;

		case ANIMATION:
			currentAnimationFrame++;
			currentAnimationFrame %= numAnimationFrames; //so frames will loop
			powerDecrease(0.1);
			animationHeartbeat.sleep(300);
			break;

		}
	}
	
	
	

	// Touch listeners --------------------------

	/**
	 * Receive touch actions on the the view's touch screen.
	 *
	 * @param event MotionEvent, when someone touches the screen
	 * @return boolean, always true
	 */
	public boolean myTouchListener(MotionEvent event) {

		// Ignored during a run. With the menu open, an ACTION_DOWN on a button writes that
		// direction into the active box unless the box is hinted or the choice is a gray bomb; a
		// touch off the buttons closes the menu and falls through to the box check. The box check
		// runs for every action, so tapping an unselected box selects it on the down event and
		// opens the menu on the up event over the same box.
		if(!this.isRunningProgram){

			float touchX = event.getX();
			float touchY = event.getY();

			if (this.isDirectionalMenuShowing && event.getAction() == MotionEvent.ACTION_DOWN)   {

				MoveDirection moveDirection = getSelectedMoveDirection(touchX, touchY);

				if(moveDirection == MoveDirection.B && this.isBombGray){
					
					//bomb is not available, ignore the touch
					return true;
					
				} else if (moveDirection != MoveDirection.NONE && activeInstructionBox >= 0 && !this.isProgramBoxHinted[activeInstructionBox]) {

					if (moveDirection == MoveDirection.B)   {
						// Picking a bomb uses it up and grays further bomb choices.
						this.numberOfBombsUsed = 1;
						this.isBombGray = true;
					}

					this.instructionInputBoxes.get(this.activeInstructionBox).moveDirection = moveDirection;
					// Gray if any box already holds B; otherwise gray only when no bombs are
					// available.
					this.isBombGray = (isThereABombAlreadyBeingUsed()?true:numberOfBombsAvailable==0);

					isUpdate = true;

					//go to the next available one
					moveInstructionBoxOnThirdTick = 1;
					tutorialIdleCounter = 0;
					invalidate();

					if (isProgramComplete())
					{
						this.mainActivity.onCompleteProgramEntered();
						
						this.tutorialIdleCounter = 0;
					}


					return true;
				}  else  {  //clicked off the buttons, hide the directional menu
					this.isDirectionalMenuShowing = false;
				}				

			} 

			int instructionBoxId = getInstructionBoxId(touchX,touchY);

			// Hinted boxes cannot be selected or changed.
			if(instructionBoxId >= 0 && !this.isProgramBoxHinted[instructionBoxId]){

				//this stops the pointy hand from appearing above a yellow box.
				this.tutorialIdleCounter = 0;
				
				
				if(activeInstructionBox == instructionBoxId)  {
					//box was clicked and selected again - shows the arrows
					isDirectionalMenuShowing = true;


					this.mainActivity.onInstructionBoxClick();

				} else  {
					//  box was clicked just changes the current to the new box (no arrows)

					isDirectionalMenuShowing = false;
					activeInstructionBox = instructionBoxId;	
					isUpdate = true;
					invalidate();

				}				

			} else  {   
				//didn't hit anything
				isUpdate = true;
				invalidate();
			}

		}  

		return true;
	}

	/**
	 * Reported to the callbacks when a run wins; set to 1 when a bomb is picked and back to 0 by
	 * isThereABombAlreadyBeingUsed when no box holds B.
	 */
	private int numberOfBombsUsed = 0;
	private int numberOfBombsAvailable = 0;
	/**
	 * Besides answering whether any box holds B, it resets numberOfBombsUsed to 0 when none does.
	 */
	private boolean isThereABombAlreadyBeingUsed() {
		boolean isBombBeingUsed = false;
		for (TouchBox instruction : instructionInputBoxes){
			if (instruction.moveDirection == MoveDirection.B){
				isBombBeingUsed = true;
				return isBombBeingUsed;
			}
		}
		this.numberOfBombsUsed = 0;
		return isBombBeingUsed;
	}

	/**
	 * Strict comparisons, so a touch exactly on a box edge misses; returns the box id or -1.
	 */
	private int getInstructionBoxId(float touchX, float touchY) {
		for (TouchBox instructionBox: instructionInputBoxes)
		{
			if (instructionBox.x1 < touchX && touchX < instructionBox.x2 &&
					instructionBox.y1 < touchY && touchY < instructionBox.y2) {
				return instructionBox.id;
			}
		}

		return -1;
	}


	/**
	 * Returns the direction of the first button containing the touch, or NONE when none does.
	 */
	private MoveDirection getSelectedMoveDirection(float touchX, float touchY)  { 

		for (TouchBox box:moveDirectionButtons)
		{
			if ( box.x1 < touchX  && touchX < box.x2    &&
					box.y1 < touchY  && touchY < box.y2 )
			{
				return box.moveDirection;
			}
		}

		return MoveDirection.NONE;		
	}

	//================ Stop the program
	public void stopProgram() {

		// Puts the robot back at the start and clears bounce and arrow state; programIndex is
		// reset only by runProgram, and isTimerPaused is left as is, so the heartbeat keeps
		// draining power.
		this.isRunningProgram = false;

		this.drawThisBarrierRed = null;
		this.isRedMazeWall = false;
		this.robotTargetPosition = this.robotStartPosition;
		this.previousRobotPosition = this.robotStartPosition;
		this.currentRobotDirection = MoveDirection.NONE;
		this.moveRobotCounter = 0;
		this.drawArrowCounter = 0;
		this.isHittingMazeWall = false;
		invalidate();
	}



	//================ Hint

	private void resetAllHints(){
		// Clears all 10 slots, unlike the tutorial setups, which clear only the two boxes they
		// use.
		for(int i = 0; i < 10; i++){
			this.isProgramBoxHinted[i] = false;
		}
	}

	/**
	 * Hints the first unhinted box in order, overwriting whatever the user put there, and returns
	 * false once every box is hinted. Example: with 3 boxes and hints [true, false, false], box 1
	 * is hinted.
	 */
	public boolean onUseHint() {
		boolean isHintAvailable = false;
		for(int i = 0; i < numberOfInstructions; i++){
			if(!this.isProgramBoxHinted[i]){
				setUsedHintForThisSpace(i);
				isHintAvailable = true;
				break;
			}
		}
		return isHintAvailable;
	}
	
	
	//set the hint in this box as picked up from the maze solution
	private void setUsedHintForThisSpace(int i){
		// Takes the letter at index i of mazeSolution, so the solution needs at least i+1 letters
		// or charAt throws. After filling the box it regrays the bomb choice, moves the highlight
		// to the next empty box and, if the program is now complete, closes the menu and notifies
		// the callbacks.
		this.isProgramBoxHinted[i] = true;
		MoveDirection md = MoveDirection.valueOf(this.mazeSolution.charAt(i));
		this.instructionInputBoxes.get(i).moveDirection = md;
		this.isBombGray = (isThereABombAlreadyBeingUsed()?true:numberOfBombsAvailable==0);
		this.activeInstructionBox = nextAvailableInstructionBox();
		if (isProgramComplete())  {
			isDirectionalMenuShowing = false;
			this.mainActivity.onCompleteProgramEntered();
			
		}
	}

	/**
	 * Checks only the first numberOfInstructions slots; with zero instructions it returns true.
	 */
	public boolean isHintedEveryBox() {
		boolean isHintedEveryBox = true;
		for(int i = 0; i < numberOfInstructions; i++){
			if(!this.isProgramBoxHinted[i]){
				isHintedEveryBox = false;
				break;
			}
		}
		return isHintedEveryBox;
	}


}
