/*
 * Draws one page of five level circles on a ring around a station image, colors and badges each
 * one from its saved round count and the unlocked limit, and turns a touch on an unlocked circle
 * into a delayed level start. onSizeChanged must run before onDraw, because it builds the bitmaps
 * and paints that onDraw uses. onDraw also rebuilds circlePoints and isLocked, which onTouchEvent
 * reads through checkCircles to hit-test. A touch sets levelToStart; handleRedraw copies it into
 * levelToPushToIntent, then RefreshHandler's delayed messages clear the touch and finally hand the
 * level to the activity.
 */
package com.bravalia.robomaze;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.bravalia.robomaze.activities.LevelChooserActivity;
import com.bravalia.robomaze.activities.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class LevelCircle extends View {
    public static enum BASE{
        ACADEMY,
        ALPHA,
        GAMMA
    }

    /**
     * Only shifts the numbers shown: the label is circle index + 1 + currentPage * 5, so on page 2
     * the third circle reads 13.
     */
    private int currentPage = 0;

    //Paint variables
    private static final int LEVEL_CIRCLE_COLOR     = 0xFF5BD2DA; // 0xAARRGGBB
    private static final int TEXT_COLOR             = 0xFFFFFF00; // 0xAARRGGBB
    private static final int CENTER_CIRCLE_COLOR    = 0xFFAAAAAA; // 0xAARRGGBB
    private static final int CIRCLE_LINE_COLOR      = 0xFF0ED1D5; // 0xAARRGGBB
    private static final int SELECTED_CIRCLE_COLOR  = 0xFF0D868E; // 0xAARRGGBB
    private Paint textPaint;
    private Paint linePaint;
    private Paint fillPaint;

    /**
     * Built on each size change because text size and stroke widths depend on myWidth and density;
     * onDraw overwrites the colors for each circle, so the colors set here are only starting
     * values.
     */
    private void setPaints(){
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setFilterBitmap(true);
        textPaint.setDither(true);
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Integer division of the width, so a 600 px wide view gives 100 px text.
        textPaint.setTextSize(myWidth / 6);
        Typeface type = Typeface.createFromAsset(getContext().getAssets(),"fonts/airstrip.ttf");
        textPaint.setTypeface(type);
        textPaint.setColor(0xFF000000);

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setFilterBitmap(true);
        linePaint.setDither(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(getPixelsF(8));
        linePaint.setColor(CIRCLE_LINE_COLOR);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setFilterBitmap(true);
        fillPaint.setDither(true);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setColor(CENTER_CIRCLE_COLOR);
        fillPaint.setStrokeWidth(getPixelsF(1));
    }

    private int myWidth;
    private int myHeight;
    private float scale;

    @Override
    protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld){
        super.onSizeChanged(xNew, yNew, xOld, yOld);
        myHeight = yNew;
        myWidth = xNew;
        // Density feeds getPixelsF, so with density 2.0 the 8 dp spoke stroke becomes 16 px.
        scale = this.getContext().getResources().getDisplayMetrics().density;

        resizeBitmaps();
        setPaints();
    }

    /**
     * scale stays 0 until the first onSizeChanged, so earlier calls return 0.
     */
    private float getPixelsF(int dps){
        return dps * scale;
    }

    private void disposeBitmap(Bitmap bm){
        if(bm != null){
            bm.recycle();
        }
    }

    private void resizeBitmaps(){
        // Returns before any recycling while the view has no size, so the earlier bitmaps are
        // kept.
        if(myWidth == 0 || myHeight == 0) return;

        // Each size change decodes fresh bitmaps, so the old ones are recycled first to free their
        // pixel memory.
        if(scaledStationImage != null){
            scaledStationImage.recycle();
            scaledStationImage = null;
        }
        if(scaledLock != null){
            scaledLock.recycle();
            scaledLock = null;
        }
        if(circleCheck != null) {
            circleCheck.recycle();
            circleCheck = null;
        }
        // base is read here, so setBase must be called before the view is sized; a null base falls
        // through to the gamma image. For a 600 px wide view the station is asked for 180 px and
        // the lock and check for 60 px, subject to the cap in getImage.
        if(base == BASE.ACADEMY){
            scaledStationImage = getImage(R.drawable.academy, (int) (myWidth * .3));
        }
        else if (base == BASE.ALPHA){
            scaledStationImage = getImage(R.drawable.spacestation1, (int)(myWidth*.3) );
        }
        else
        {
            scaledStationImage = getImage(R.drawable.gammastation, (int)(myWidth*.3) );
        }
        scaledLock = getImage(R.drawable.circlelock, (int)(myWidth*.1) );
        circleCheck = getImage(R.drawable.circlecheck, (int) (myWidth * .1));
    }

    /**
     * Sets the circle count, the angle step in onDraw and the size of isLocked.
     */
    private static final int NUM_LEVELS_PER_SCREEN = 5;
    private Bitmap scaledStationImage;
    private Bitmap circleCheck;
    private Bitmap scaledLock;
    private BASE base;
    /**
     * Written by onDraw and read by checkCircles; it is 0 before the first draw, so no touch can
     * match a circle until then.
     */
    private float circleRadius;

    private List<Point> circlePoints = new ArrayList<Point>();

    /**
     * Both hold a page-relative index from 0 to 4, or -1 for none: levelToStart is the circle
     * under the current touch, levelToPushToIntent the one waiting to be launched.
     */
    private int levelToStart = -1;
    private int levelToPushToIntent = -1;
    /**
     * A circle whose 1-based position is above this value and that has no rounds played is drawn
     * gray and locked.
     */
    private int highestLevel;

    public LevelCircle(Context context) {
        super(context);
    }

    public LevelCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LevelCircle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private LevelChooserActivity levelChooserActivity = null;
    public void setLevelChooserActivity(LevelChooserActivity lca) {
        levelChooserActivity = lca;
    }
    private String baseName = "";
    private String baseSecondLine = "Space Station";
    private List<Integer> highestRounds = new ArrayList<Integer>();

    /**
     * Copies the entries so later edits to the caller's list do not change the drawing; onDraw
     * reads indexes 0 to 4, so fewer than five entries throws.
     */
    public void setHighestRounds(List<Integer> highestRounds) {
        this.highestRounds.clear();
        for (Integer i : highestRounds) {
            this.highestRounds.add(i);
        }
    }

    /**
     * Rewritten on every draw, so hit tests follow whatever state was last drawn.
     */
    private boolean[] isLocked = new boolean[NUM_LEVELS_PER_SCREEN];

    @Override
    public void onDraw(Canvas canvas) {
        // Reset on each draw because the caption and the loading box below shrink the text.
        float textSize = myWidth/6;
        textPaint.setTextSize(textSize);

        int centerX = myWidth / 2;
        // Shifted 5% of the height below the middle, so a 1000 px tall view centers the ring at
        // 550.
        float centerY = (float)(myHeight / 2 + (myHeight * .05));

        // One step is 72 degrees, starting at -90 degrees, the top; since screen y grows downward,
        // the circles run clockwise. The angles are -90, -18, 54, 126 and 198, and end is +90.
        double hop = Math.PI*2.0/NUM_LEVELS_PER_SCREEN;
        double start = -(Math.PI / 2.0);
        double end = -start;
        // For a 600 by 1000 view the ring radius is 210 px and each circle's radius 60 px.
        double radius = Math.min(myHeight, myWidth)*0.35;
        circleRadius = myWidth / 10;
        circlePoints.clear();
        int completedLevelCount = 0;
        int tenFixer = 0;
        // Two-digit labels are nudged left by 6% of the text size, 6 px at 100 px text.
        float tenLevelFixer = (float)(textSize * 0.06);
        double angle = start;
        for(int currentLevel = 1; currentLevel <= NUM_LEVELS_PER_SCREEN; currentLevel++){
            int circleX = (int)(centerX + Math.cos(angle)*radius);
            int circleY = (int)(centerY + Math.sin(angle)*radius);
            // Circles are raised by width/14 above their ring point, while the label below uses
            // the unraised circleY as its baseline, which lowers the digits into the circle.
            float circleYWithOffset = circleY - myWidth / 14;

            int highestRound = highestRounds.get(currentLevel-1);
            // A spoke turns green once its level has all rounds.
            if(highestRound == MainActivity.MAX_ROUNDS) {
                linePaint.setColor(0xFF00FF00);
            }
            else{
                linePaint.setColor(CIRCLE_LINE_COLOR);
            }
            canvas.drawLine(centerX, centerY - myWidth / 14, circleX, circleYWithOffset, linePaint);
            // The raised center is stored so hit tests match the drawn circle.
            Point thisPoint = new Point(circleX, (int) circleYWithOffset);
            circlePoints.add(thisPoint);

            // The fill color is chosen by later overrides: selected or plain first, then gray when
            // locked and unplayed, then green when complete, darker green while that circle is
            // touched.
            if(currentLevel - 1 == levelToPushToIntent) {
                fillPaint.setColor(SELECTED_CIRCLE_COLOR);
            }
            else {
                fillPaint.setColor(LEVEL_CIRCLE_COLOR);
            }
            textPaint.setColor(0xFF000000);

            // if not unlocked, draw gray
            if((currentLevel > highestLevel) && highestRound == 0){
                fillPaint.setColor(Color.GRAY);
                textPaint.setColor(Color.rgb(200, 200, 200));
            }
            if(highestRound == MainActivity.MAX_ROUNDS){
                completedLevelCount++;
                if(currentLevel - 1 == levelToStart) {
                    fillPaint.setColor(Color.rgb(50, 150, 50));
                }
                else {
                    fillPaint.setColor(Color.rgb(0, 200, 0));
                }

                textPaint.setColor(0xFF000000);
            }

            canvas.drawCircle(circleX, circleYWithOffset, circleRadius, fillPaint);
            // The outline is redrawn in the base color, then a green arc from the top shows
            // progress with a sweep of (360 / MAX_ROUNDS) * highestRound in integer degrees; if
            // MAX_ROUNDS were 3, two rounds would sweep 240 degrees.
            linePaint.setColor(CIRCLE_LINE_COLOR);
            canvas.drawCircle(circleX, circleYWithOffset, circleRadius, linePaint);
            if(highestRound > 0){
                linePaint.setColor(0xFF00FF00);
                RectF oval = new RectF(circleX - circleRadius, circleYWithOffset - circleRadius, circleX + circleRadius, (circleYWithOffset + circleRadius));
                canvas.drawArc(oval, -90, ((360/MainActivity.MAX_ROUNDS) * highestRound), false, linePaint);// Draw the arc with our paint object
                linePaint.setColor(CIRCLE_LINE_COLOR);
            }

            int displayCurrentLevel = currentLevel + currentPage * NUM_LEVELS_PER_SCREEN;

            float circleXWithOffset = circleX;
            // Two-digit labels are squeezed to 70% width and moved left, except 11, which stays
            // centered.
            if(displayCurrentLevel < 10){
                textPaint.setTextScaleX(1.f);
            }
            else{
                textPaint.setTextScaleX(0.7f);
                if(displayCurrentLevel == 11){
                    tenFixer = 0;
                }
                else{
                    tenFixer = 1;
                    circleXWithOffset = circleX - (tenLevelFixer * tenFixer);
                }
            }
            canvas.drawText(String.valueOf(displayCurrentLevel), circleXWithOffset, circleY, textPaint);

            // Only unplayed circles above highestLevel end up locked; partly played ones there get
            // no badge and stay clickable.
            isLocked[(currentLevel-1)] = false;
            // The badge sits radius/3 below the center. Circles at angles above 90 degrees, the
            // fourth and fifth at 126 and 198, lie on the left, so the badge moves left by
            // radius/3 plus the lock width; the others move right by radius/3.
            if((highestRound == MainActivity.MAX_ROUNDS) || (currentLevel > highestLevel)){
                circleYWithOffset += (circleRadius/3);
                if(angle > end) {
                    circleX -= ((circleRadius / 3) + scaledLock.getWidth());
                }
                else {
                    circleX += (circleRadius / 3);
                }
                if(highestRound == MainActivity.MAX_ROUNDS) {
                    canvas.drawBitmap(circleCheck, circleX, circleYWithOffset, textPaint);
                }
                else if(highestRound == 0) {
                    isLocked[(currentLevel-1)] = true;
                    canvas.drawBitmap(scaledLock, circleX, circleYWithOffset, textPaint);
                }
            }
            angle += hop;
        }

        // The station image is centered horizontally with 90% of its height above centerY. The
        // disk behind it has radius width/6, is centered 30% of the image height above centerY,
        // and turns green only when all five circles are complete.
        float bitmapX = centerX - (scaledStationImage.getWidth() / 2);
        float bitmapY = (float)(centerY - (scaledStationImage.getHeight() * .90));
        if(NUM_LEVELS_PER_SCREEN == completedLevelCount) { //means all 5 circles are finished
            linePaint.setColor(0xFF00FF00);
            fillPaint.setColor(Color.rgb(0, 200, 0));
        }
        else{
            linePaint.setColor(CIRCLE_LINE_COLOR);
            fillPaint.setColor(CENTER_CIRCLE_COLOR);
        }
        canvas.drawCircle(centerX, (float)(centerY - (scaledStationImage.getHeight() * .30)), myWidth / 6, fillPaint);
        canvas.drawCircle(centerX, (float)(centerY - (scaledStationImage.getHeight() * .30)), myWidth / 6, linePaint);
        canvas.drawBitmap(scaledStationImage, bitmapX, bitmapY, textPaint);


        textPaint.setColor(TEXT_COLOR);
        textSize = myWidth / 20;
        textPaint.setTextSize(textSize);
        textPaint.setTextScaleX(1.5f);

        float textY = (float)(centerY + (scaledStationImage.getHeight() * .32));
        // The caption baseline sits one text size above the bottom edge, 30 px for a 600 px wide
        // view.
        canvas.drawText(baseName + " " + baseSecondLine, centerX, myHeight - textSize, textPaint);

        // The overlay shows while a circle is touched or a level is waiting to launch.
        if (levelToStart >= 0 || levelToPushToIntent >= 0) {
            drawLoadingLevelRectangle(canvas);
        }
    }

    /**
     * The overlay is a box at the middle half of the width and the middle third of the height; for
     * 600 by 1000 that is 300 by 333 px at (150, 333). Its label is page * 5 + pending index + 1,
     * so page 1, index 2 reads Level 8.
     */
    private void drawLoadingLevelRectangle(Canvas canvas) {
        float left = myWidth/4;
        float top = myHeight/3;
        float width = myWidth/2;
        float height = myHeight/3;

        linePaint.setColor(Color.RED);
        fillPaint.setColor(Color.GRAY);

        final RectF rect = new RectF(left, top, left+width, top+height);
        canvas.drawRoundRect(rect, 8, 8, fillPaint);
        canvas.drawRoundRect(rect, 8, 8, linePaint);

        linePaint.setColor(CIRCLE_LINE_COLOR);

        final int textSize = myWidth / 20;
        textPaint.setTextSize(textSize);
        textPaint.setTextScaleX(1.5f);

        canvas.drawText("Loading", left + width / 2, top + height / 2, textPaint);
        canvas.drawText("Level " + String.valueOf(currentPage * NUM_LEVELS_PER_SCREEN + levelToPushToIntent + 1), left + width / 2, (float) (top + height / 2 + textSize * 1.5), textPaint);
    }

    private double distance(float x1, float y1, float x2, float y2)
    {
        return Math.sqrt((x1-x2)*(x1-x2) + (y1-y2)*(y1-y2));
    }

    /**
     * Returns the index of the first stored center within circleRadius of the touch whose circle
     * is not locked, else -1. indexOf compares coordinates, and the five ring positions are
     * distinct, so it matches the loop position.
     */
    private int checkCircles(float x, float y)
    {
        for(Point point : circlePoints)
        {
            if( distance(x, y, point.x, point.y) < circleRadius)
            {
                int index = circlePoints.indexOf(point);
                if(!isLocked[index]){
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * Nothing shown here clears this flag, so the click sound plays only on the first touch that
     * lands on an unlocked circle.
     */
    private boolean isClickSoundAlreadyPlayed = false;

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int old = levelToStart;

        final float touchX = e.getX();
        final float touchY = e.getY();

        levelToStart = checkCircles(touchX, touchY);
        if(old != levelToStart){
            invalidate();
        }

        if (levelToStart >= 0){
            // Play click sound only on the first click level touch event in order to prevent click sound spamming
            if (!isClickSoundAlreadyPlayed) {
                isClickSoundAlreadyPlayed = true;
                levelChooserActivity.onPlayClickSound();
            }

            // Each event on an unlocked circle calls this again, and the delayed message it
            // schedules replaces the one already pending, restarting the wait.
            this.handleRedraw();
        }
        return true;
    }

    //Decodes a drawable resource and scales it to the given width and height.
    public Bitmap getImage(int drawableId, int goodWidth, int goodHeight) {
        // Scales to the exact size given; the decoded source is recycled unless createScaledBitmap
        // handed back the same object.
        Bitmap bmp = BitmapFactory.decodeResource(this.getResources(), drawableId);
        Bitmap img = Bitmap.createScaledBitmap(bmp, goodWidth, goodHeight, true);
        if(img != bmp) {
            bmp.recycle();
        }
        return img;
    }

    //Decodes a drawable resource and scales it to the given width, keeping its aspect ratio.
    public Bitmap getImage(int drawableId, int goodWidth) {
        Bitmap bmp = BitmapFactory.decodeResource(this.getResources(), drawableId);
        // The ratio is height over width, so a 400 by 200 source asked for 180 px comes out 180 by
        // 90. Upscaling is capped below three times the source width: a 50 px source asked for 180
        // px gives 149 px.
        double bmpScale = bmp.getHeight() / (double)bmp.getWidth(); //make sure to invert this or it will give the wrong scaling ratio
        if(goodWidth >= (bmp.getWidth()*3)){
            goodWidth = (bmp.getWidth()*3) - 1; //cap upscaling below three times the original width
        }
        Bitmap img = Bitmap.createScaledBitmap(bmp, goodWidth, (int) (goodWidth * bmpScale), true);

        //dispose of the bitmap to save your memory, unless the scaling returned it as it is
        if(img != bmp) {
            bmp.recycle();
        }

        return img;
    }

    /**
     * Passes the page-relative index, 0 to 4, then clears the pending choice so the overlay
     * disappears on the next draw.
     */
    public void startThisLevel() {
        levelChooserActivity.startLevel(levelToPushToIntent);
        levelToPushToIntent = -1;
        invalidate();
    }

    /**
     * sleep removes any waiting message before posting, so at most one delayed redraw is pending.
     * The Handler binds to the Looper of the thread that creates the view.
     */
    static class RefreshHandler extends Handler {
        private LevelCircle myView = null;

        public RefreshHandler(LevelCircle thisView)
        {
            myView = thisView;
        }

        @Override
        public void handleMessage(Message msg)
        {
            myView.handleRedraw();
        }

        public void sleep(long delayMillis)
        {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }
    }
    private RefreshHandler animationHeartbeat = new RefreshHandler(this);

    /**
     * With only a touch set, the touched index becomes pending and a 500 ms wait starts. With both
     * set, the touch is cleared and a 100 ms wait starts. With only a pending index, the level
     * starts. For a single tap on index 2: it becomes pending at once, the touch clears after 500
     * ms, and startLevel(2) runs 100 ms later.
     */
    public void handleRedraw()
    {
        if(levelToPushToIntent >= 0 ){
            if(levelToStart >= 0){
                levelToStart = -1;
                invalidate();
                animationHeartbeat.sleep(100);
            }else{
                startThisLevel();
            }
        }
        if(levelToStart >= 0){
            levelToPushToIntent = levelToStart;
            invalidate();
            animationHeartbeat.sleep(500);
        }
    }

    /**
     * Only this setter invalidates; the others take effect on the next draw, and setBase only on
     * the next size change.
     */
    public void setHighestLevel(int highestLevel) {
        this.highestLevel = highestLevel;
        invalidate();
    }

    public void setBaseName(String baseName){
        this.baseName = baseName;
    }

    public void setBaseNameLineTwo(String s) {
        baseSecondLine = s;
    }

    public void setBase(BASE base) {
        this.base = base;
    }

    public void setCurrentPage(int position) {
        currentPage = position;
    }
}
