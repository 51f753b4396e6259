/*
 * Draws one dot per page of the bound ViewPager's adapter, with the current page filled and the
 * rest outlined. setViewPager registers the view as the pager's own page-change listener.
 * onPageSelected then records the page, redraws, tells the level chooser and passes the event to
 * any listener set through setOnPageChangeListener, while the scroll callbacks only forward.
 * Nothing is drawn until a pager with an adapter is bound.
 */
package com.bravalia.robomaze;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.bravalia.robomaze.activities.LevelChooserActivity;

/**
 * Page dots of the level chooser: one dot a page of the bound ViewPager, the current one filled.
 * Page events are forwarded to the listener set on it, and a page change tells the level chooser.
 */
public class CirclePageIndicator extends View implements PageIndicator {
    private static final int DOT_COLOR = 0xFF0ED1D5; // 0xAARRGGBB
    private static final int RADIUS_DP = 5;

    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Dot radius in pixels: 5 dp times the screen density, so 10 px at density 2. Spacing, wanted
     * height and outline width all derive from it.
     */
    private final float radius;

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private LevelChooserActivity levelChooserActivity;
    private int mCurrentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = RADIUS_DP * getResources().getDisplayMetrics().density;

        strokePaint.setStyle(Paint.Style.STROKE);
        // The outline is a third of the radius, about 3.3 px at radius 10.
        strokePaint.setStrokeWidth(radius / 3);
        strokePaint.setColor(DOT_COLOR);

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(DOT_COLOR);
    }

    public void setLevelChooserActivity(LevelChooserActivity levelChooserActivity) {
        this.levelChooserActivity = levelChooserActivity;
    }

    @Override
    public void setViewPager(ViewPager view) {
        mViewPager = view;
        mViewPager.addOnPageChangeListener(this);
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        // Binding comes first because setCurrentItem uses mViewPager without a null check.
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        mViewPager.setCurrentItem(item);
        mCurrentPage = item;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        invalidate();
        if (levelChooserActivity != null) {
            levelChooserActivity.onPageChange(position);
        }
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }

    /**
     * Height wraps the dots (plus padding) unless the layout gives an exact one.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // Four radii, a dot diameter with room around it, plus padding: at radius 10 that is 40 px
        // plus padding. resolveSize keeps an exact height given by the layout.
        int wanted = (int) (4 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(wanted, heightMeasureSpec));
    }

    /**
     * Dots are three radii apart, centred in the view.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mViewPager == null || mViewPager.getAdapter() == null) {
            return;
        }
        int count = mViewPager.getAdapter().getCount();
        float spacing = 3 * radius;
        // Centre of the first dot: the row spans (count - 1) spacings and is centred in the padded
        // width. At width 200, no padding, 5 pages and spacing 30: (200 - 120) / 2 = 40, so the
        // centres fall at 40, 70, 100, 130 and 160.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()
                - (count - 1) * spacing) / 2;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;

        for (int i = 0; i < count; i++) {
            // A current page outside 0 to count - 1 leaves every dot outlined.
            canvas.drawCircle(left + i * spacing, cy, radius, i == mCurrentPage ? fillPaint : strokePaint);
        }
    }
}
