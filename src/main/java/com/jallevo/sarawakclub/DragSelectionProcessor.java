package com.jallevo.sarawakclub;

import java.util.HashSet;

/**
 * Turns the drag events of DragSelectTouchListener into selection changes on an
 * ISelectionHandler. In Mode.Simple every row that the drag covers is selected, and every row it
 * uncovers again is deselected.
 */
public class DragSelectionProcessor implements DragSelectTouchListener.OnDragSelectListener {

    public enum Mode {
        Simple
    }

    public interface ISelectionHandler {
        HashSet<Integer> getSelection();

        boolean isSelected(int index);

        void updateSelection(int start, int end, boolean isSelected, boolean calledFromOnStart);
    }

    private final ISelectionHandler selectionHandler;

    public DragSelectionProcessor(ISelectionHandler selectionHandler) {
        this.selectionHandler = selectionHandler;
    }

    /** Simple is the only mode, so there is nothing to switch. */
    public DragSelectionProcessor withMode(Mode mode) {
        return this;
    }

    @Override
    public void onSelectionStarted(int start) {
        if (!selectionHandler.isSelected(start)) {
            selectionHandler.updateSelection(start, start, true, true);
        }
    }

    @Override
    public void onSelectChange(int start, int end, boolean isSelected) {
        selectionHandler.updateSelection(start, end, isSelected, false);
    }

    @Override
    public void onSelectionFinished(int end) {
    }
}
