/*
 * Arranges its visible children in rows. onMeasure and onLayout walk the children with the same
 * running x, y and row height, and start a new row when the next child would cross the content
 * width. onMeasure only sizes the layout, and onLayout repeats the walk to place each child at its
 * measured size. Gaps come from each child's FlowLayout.LayoutParams, which the generate methods
 * create with zero spacing.
 */
package com.jallevo.sarawakclub;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and starts a new row when the next child does not fit.
 * Each child's LayoutParams give the gaps to its right and below it.
 */
public class FlowLayout extends ViewGroup {

    /**
     * horizontalSpacing follows the child in its row. verticalSpacing is added to the child's
     * height, so the tallest child plus its gap sets the step to the next row.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        final int horizontalSpacing;
        final int verticalSpacing;

        public LayoutParams(int horizontalSpacing, int verticalSpacing) {
            super(WRAP_CONTENT, WRAP_CONTENT);
            this.horizontalSpacing = horizontalSpacing;
            this.verticalSpacing = verticalSpacing;
        }
    }

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // With an UNSPECIFIED width nothing wraps: all children share one row, and the measured
        // width is the widest row plus padding.
        boolean bounded = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
        int childSpec = MeasureSpec.makeMeasureSpec(width, bounded ? MeasureSpec.AT_MOST : MeasureSpec.UNSPECIFIED);
        int x = 0, y = 0, rowHeight = 0, widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            child.measure(childSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // The x > 0 test lets a child wider than the row take the start of an empty row
            // instead of wrapping again. Example: with a width of 300, children of 120, 120 and
            // 100 and gaps of 10, x goes 0, 130, 260, and 260 + 100 > 300 starts a new row.
            if (bounded && x > 0 && x + child.getMeasuredWidth() > width) {
                x = 0;
                y += rowHeight;
                rowHeight = 0;
            }
            widest = Math.max(widest, x + child.getMeasuredWidth());
            x += child.getMeasuredWidth() + lp.horizontalSpacing;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + lp.verticalSpacing);
        }
        int height = y + rowHeight + getPaddingTop() + getPaddingBottom();
        int measuredWidth = bounded ? MeasureSpec.getSize(widthMeasureSpec) : widest + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(measuredWidth, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // Mirrors the walk in onMeasure, so that at the measured width each child lands in the
            // row it was measured in.
            if (x > 0 && x + child.getMeasuredWidth() > width) {
                x = 0;
                y += rowHeight;
                rowHeight = 0;
            }
            int left = getPaddingLeft() + x;
            int top = getPaddingTop() + y;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            x += child.getMeasuredWidth() + lp.horizontalSpacing;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + lp.verticalSpacing);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Only FlowLayout.LayoutParams pass, which keeps the casts in onMeasure and onLayout
        // valid; other params are replaced with zero-gap ones.
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(0, 0);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(0, 0);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(0, 0);
    }
}
