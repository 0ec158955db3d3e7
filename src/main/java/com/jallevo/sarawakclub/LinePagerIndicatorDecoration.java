/*
 * Reserves a strip below the list's items and draws one line per adapter item in it. The lines are
 * centred horizontally, and the line of the first visible item is highlighted.
 */
package com.jallevo.sarawakclub;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a row of short lines under a horizontal list, one per item, with the line of the first
 * visible item marked.
 */
public class LinePagerIndicatorDecoration extends RecyclerView.ItemDecoration {

    /**
     * Sizes are in dp, converted with the system display density.
     */
    private final float density = Resources.getSystem().getDisplayMetrics().density;
    private final int indicatorHeight = (int) (density * 16);
    private final float lineLength = density * 16;
    private final float linePadding = density * 4;
    private final Paint paint = new Paint();

    public LinePagerIndicatorDecoration() {
        paint.setStrokeWidth(density * 2);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        int itemCount = parent.getAdapter() == null ? 0 : parent.getAdapter().getItemCount();
        if (itemCount == 0) {
            return;
        }
        // Example: 3 items give 3 × 16 + 2 × 4 = 56 dp of lines, which startX centres in the
        // list's width.
        float totalLength = lineLength * itemCount + linePadding * (itemCount - 1);
        float startX = (parent.getWidth() - totalLength) / 2f;
        // The lines sit halfway down the strip that getItemOffsets reserves.
        float y = parent.getHeight() - indicatorHeight / 2f;
        // Stays NO_POSITION with any other layout manager, so no line is drawn white.
        int active = RecyclerView.NO_POSITION;
        if (parent.getLayoutManager() instanceof LinearLayoutManager) {
            active = ((LinearLayoutManager) parent.getLayoutManager()).findFirstVisibleItemPosition();
        }
        for (int i = 0; i < itemCount; i++) {
            paint.setColor(i == active ? Color.WHITE : Color.GRAY);
            float x = startX + i * (lineLength + linePadding);
            c.drawLine(x, y, x + lineLength, y, paint);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Each item gets the strip's height below it, and onDrawOver draws the lines there.
        outRect.bottom = indicatorHeight;
    }
}
