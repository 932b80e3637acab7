package com.mi.misupport.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SectionIndexer;

/**
 * A list with a letter bar along its right edge, one letter per section of its SectionIndexer.
 * Touching or sliding over a letter scrolls that section to the top; the scroll listener keeps
 * the letter of the first visible row highlighted. Needs a LinearLayoutManager.
 */
public class IndexableRecyclerView extends RecyclerView {

    private static final int BAR_WIDTH_DP = 24;
    private static final int HIGHLIGHT_COLOR = 0xff33b4ff;
    private static final int TOUCHED_BAR_COLOR = 0x22000000;

    private final float mBarWidth;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private SectionIndexer mSectionIndexer;
    private boolean mShowIndexBar;
    private boolean mTouchingBar;
    private int mCurrentSection = -1;

    private final OnScrollListener mScrollListener = new OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (!mTouchingBar) {
                int first = ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
                mCurrentSection = mSectionIndexer.getSectionForPosition(first);
                invalidate();
            }
        }
    };

    public IndexableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBarWidth = BAR_WIDTH_DP * getResources().getDisplayMetrics().density;
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setSectionIndexer(SectionIndexer sectionIndexer) {
        mSectionIndexer = sectionIndexer;
    }

    public void enableScrollListener(boolean enable) {
        removeOnScrollListener(mScrollListener);
        if (enable) {
            addOnScrollListener(mScrollListener);
        }
    }

    public void showIndexBar() {
        mShowIndexBar = true;
        invalidate();
    }

    private float cellHeight(int sectionCount) {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) sectionCount;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!mShowIndexBar) {
            return;
        }
        Object[] sections = mSectionIndexer.getSections();
        float cell = cellHeight(sections.length);
        float left = getWidth() - mBarWidth;
        if (mTouchingBar) {
            mPaint.setColor(TOUCHED_BAR_COLOR);
            canvas.drawRect(left, getPaddingTop(), getWidth(), getHeight() - getPaddingBottom(), mPaint);
        }
        mPaint.setTextSize(Math.min(cell * 0.8f, mBarWidth * 0.6f));
        float baseline = cell / 2 - (mPaint.descent() + mPaint.ascent()) / 2;
        for (int i = 0; i < sections.length; i++) {
            mPaint.setColor(i == mCurrentSection ? HIGHLIGHT_COLOR : Color.GRAY);
            canvas.drawText(String.valueOf(sections[i]), left + mBarWidth / 2,
                    getPaddingTop() + cell * i + baseline, mPaint);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mTouchingBar = mShowIndexBar && e.getX() >= getWidth() - mBarWidth;
        }
        return mTouchingBar || super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!mTouchingBar) {
            return super.onTouchEvent(e);
        }
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mTouchingBar = false;
        } else {
            int count = mSectionIndexer.getSections().length;
            int section = (int) ((e.getY() - getPaddingTop()) / cellHeight(count));
            mCurrentSection = Math.max(0, Math.min(count - 1, section));
            ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(
                    mSectionIndexer.getPositionForSection(mCurrentSection), 0);
        }
        invalidate();
        return true;
    }
}
