package com.jallevo.sarawakclub;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

/**
 * Drag selection over a RecyclerView. Once startDragSelection has been called (on a long press),
 * moving the finger selects every row from the start row to the row under the finger, and rows
 * that the finger leaves again are deselected. The changes go to the select listener.
 */
public class DragSelectTouchListener implements RecyclerView.OnItemTouchListener {

    public interface OnDragSelectListener {
        void onSelectionStarted(int start);

        void onSelectChange(int start, int end, boolean isSelected);

        void onSelectionFinished(int end);
    }

    private OnDragSelectListener selectListener;
    private boolean active;
    private int start, end;

    public DragSelectTouchListener withSelectListener(OnDragSelectListener listener) {
        selectListener = listener;
        return this;
    }

    public void startDragSelection(int position) {
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        active = true;
        start = position;
        end = position;
        if (selectListener != null) {
            selectListener.onSelectionStarted(position);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        return active && rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        if (!active) {
            return;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                View child = rv.findChildViewUnder(e.getX(), e.getY());
                if (child != null) {
                    moveTo(rv.getChildAdapterPosition(child));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                active = false;
                if (selectListener != null) {
                    selectListener.onSelectionFinished(end);
                }
                break;
        }
    }

    /**
     * Moves the dragged end of the range [start, end] to position, reporting the rows that enter
     * the range as selected and those that leave it as deselected.
     */
    private void moveTo(int position) {
        if (position == RecyclerView.NO_POSITION || position == end || selectListener == null) {
            end = position == RecyclerView.NO_POSITION ? end : position;
            return;
        }
        int oldLow = Math.min(start, end), oldHigh = Math.max(start, end);
        int newLow = Math.min(start, position), newHigh = Math.max(start, position);
        if (newLow < oldLow) {
            selectListener.onSelectChange(newLow, oldLow - 1, true);
        } else if (newLow > oldLow) {
            selectListener.onSelectChange(oldLow, newLow - 1, false);
        }
        if (newHigh > oldHigh) {
            selectListener.onSelectChange(oldHigh + 1, newHigh, true);
        } else if (newHigh < oldHigh) {
            selectListener.onSelectChange(newHigh + 1, oldHigh, false);
        }
        end = position;
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
