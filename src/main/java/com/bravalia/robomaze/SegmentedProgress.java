/*
 * Draws a bar split into equal segments and fills them from the left up to the current progress.
 * The segment count comes from android:max, or 5 by default. onSizeChanged records the size,
 * onDraw draws each segment through drawRectangles, and setProgress requests a redraw.
 */
package com.bravalia.robomaze;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class SegmentedProgress extends View {
    private int myHeight = 0;
    private int myWidth = 0;
    private int numberOfSegments = 5;
    private int myProgress = 1;
    /**
     * This is set by each onDraw, so drawRectangles works only during or after an onDraw call.
     */
    private Canvas canvas;

    public SegmentedProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        getAttributes(context, attrs);
        doConstruction(context);
    }

    public SegmentedProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        getAttributes(context, attrs);
        doConstruction(context);
    }

    public SegmentedProgress(Context context) {
        super(context);
        doConstruction(context);
    }

    private void getAttributes(Context context, AttributeSet attrs) {
        int[] attrsArray = new int[] {
                android.R.attr.max
        };
        TypedArray ta = context.obtainStyledAttributes(attrs, attrsArray);
        numberOfSegments = ta.getInt(0, 5);
        ta.recycle();
    }

    private void doConstruction(Context context) {
    }

    @Override
    protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
        super.onSizeChanged(xNew, yNew, xOld, yOld);
        myHeight = yNew;
        myWidth = xNew;
    }

    @Override
    public void onDraw(Canvas canvas) {
      this.canvas = canvas;
      for(int i=0; i < numberOfSegments; i++) {
        // x is (i*width)/segments with integer division, so a width of 503 with 5 segments gives x
        // = 0, 100, 201, 301 and 402.
        drawRectangles(i*myWidth/numberOfSegments, isGreen(i));
      }
    }

  private boolean isGreen(int index) {
      return index + 1 <= myProgress;
  }

  /**
   * Values from 0 to the segment count are accepted, and others are ignored. Storing progress+1
   * means setProgress(2) fills segments 0–2, and setProgress(0), like the initial state, fills the
   * first segment.
   */
  public void setProgress(int progress) {
      if(progress >= 0 && progress <= numberOfSegments) {
        myProgress = progress + 1;
        invalidate();
      }
    }

  public void drawRectangles(int x, boolean isGreen) {
    RectF rect = new RectF();
    // Each segment after the first starts 0.9 px in, and each is width/segments wide, so 503 px
    // over 5 segments makes each 100 px.
    rect.set((x == 0) ? 0 : x + 0.9f, 0, myWidth/numberOfSegments +x, myHeight);

    Paint linePaint = new Paint();
    int outlineColor;
    Paint fillPaint = new Paint();
    fillPaint.setStyle(Paint.Style.FILL);
    fillPaint.setStrokeWidth(1);
    if (isGreen) {
      fillPaint.setColor(0xff00ff00);
      outlineColor = 0xff00CC00;
    } else {
      fillPaint.setColor(0xff888888);
      outlineColor = 0xffDDDDDD;
    }
    canvas.drawRect(rect, fillPaint);

    linePaint.setColor(outlineColor);
    linePaint.setStyle(Paint.Style.STROKE);
    linePaint.setStrokeWidth(2);
    canvas.drawRect(rect, linePaint);
   }


}
