/*
 * An ItemTouchHelper callback that turns a swipe into revealing a button, and never removes a row.
 * onChildDraw limits the drag to the button's width and records the row that reaches it in openRow
 * and buttonsState. It also attaches a touch listener the first time it sees a RecyclerView.
 * onDraw, which the owner must call from its own drawing, paints the button and stores its
 * rectangle in button. On the next touch-down the listener reads that rectangle, reports a hit,
 * and closes the row. Until onDraw has run for an open row, a tap only closes it.
 */
package org.cydavo.primetv.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;

/**
 * A row swiped aside stops at the width of a button and stays open on it. A tap on the button calls
 * onRightClicked (row swiped right) or onLeftClicked (row swiped left) with the row's position; any
 * tap closes the row.
 */
public class SwipeController extends ItemTouchHelper.Callback {

    private final SwipeControllerActions actions;
    private final float buttonWidth;
    private ButtonsState buttonsState = ButtonsState.GONE;
    private RecyclerView.ViewHolder openRow = null;
    private RectF button = null;
    private RecyclerView recyclerView = null;

    public SwipeController(SwipeControllerActions actions, Context context) {
        this.actions = actions;
        // The button is 120 dp converted to pixels; at density 2 it is 240 px.
        this.buttonWidth = 120 * context.getResources().getDisplayMetrics().density;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Only horizontal swipes are enabled; 0 turns off drag-to-reorder.
        return makeMovementFlags(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    /**
     * Nothing is needed here, because the thresholds below are never reached and no swipe ever
     * completes.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    /**
     * No row is ever swiped away, neither by distance nor by a fling.
     */
    @Override
    public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
        return Float.MAX_VALUE;
    }

    @Override
    public float getSwipeEscapeVelocity(float defaultValue) {
        return Float.MAX_VALUE;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // The listener is added once for each RecyclerView this callback draws in, not on every
        // frame.
        if (this.recyclerView != recyclerView) {
            this.recyclerView = recyclerView;
            recyclerView.addOnItemTouchListener(new ButtonTouchListener());
        }
        // The row opens only while the finger is still down and the drag reaches the button width.
        // With a width of 240, dX 250 opens the right side and dX -100 opens nothing.
        if (isCurrentlyActive && Math.abs(dX) >= buttonWidth) {
            buttonsState = dX > 0 ? ButtonsState.RIGHT_VISIBLE : ButtonsState.LEFT_VISIBLE;
            openRow = viewHolder;
        }
        // The open row stays at the button's width while the helper animates it back.
        if (viewHolder == openRow) {
            // Replacing dX holds the open row at the button edge even as the helper animates the
            // release back toward 0.
            dX = buttonsState == ButtonsState.RIGHT_VISIBLE ? buttonWidth : -buttonWidth;
        }
        // Every offset is clamped to plus or minus the button width, so a drag of 400 px is drawn
        // at 240.
        super.onChildDraw(c, recyclerView, viewHolder, Math.max(-buttonWidth, Math.min(buttonWidth, dX)), dY, actionState, isCurrentlyActive);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Skipping super.clearView leaves the open row's translation in place; the touch listener
        // sets it back to 0 when the row closes.
        if (viewHolder != openRow) {
            super.clearView(recyclerView, viewHolder);
        }
    }

    /**
     * Paints the button on the side that the open row reveals.
     */
    public void onDraw(Canvas c) {
        // While nothing is open there is nothing to paint. In every other state openRow is set, so
        // the line below can use it.
        if (buttonsState == ButtonsState.GONE) {
            return;
        }
        View row = openRow.itemView;
        if (buttonsState == ButtonsState.RIGHT_VISIBLE) {
            // A right swipe slides the row right and uncovers the button at its left edge.
            button = new RectF(row.getLeft(), row.getTop(), row.getLeft() + buttonWidth, row.getBottom());
        } else {
            button = new RectF(row.getRight() - buttonWidth, row.getTop(), row.getRight(), row.getBottom());
        }
        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#ff5959"));
        c.drawRect(button, paint);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        // Text size is a sixth of the button width. Lowering the baseline by a third of the text
        // size roughly centres the text vertically.
        paint.setTextSize(buttonWidth / 6);
        c.drawText("Программа", button.centerX(), button.centerY() + paint.getTextSize() / 3, paint);
    }

    private class ButtonTouchListener implements RecyclerView.OnItemTouchListener {
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            // Only a touch-down while a row is open is taken; all other events pass through to the
            // list.
            if (buttonsState == ButtonsState.GONE || e.getAction() != MotionEvent.ACTION_DOWN) {
                return false;
            }
            // The state and position are copied first, because the reset below clears openRow and
            // buttonsState.
            ButtonsState state = buttonsState;
            int position = openRow.getAdapterPosition();
            // button is still null if onDraw has not painted since the row opened, so the tap
            // counts as off the button.
            boolean onButton = button != null && button.contains(e.getX(), e.getY());
            buttonsState = ButtonsState.GONE;
            // Because clearView skipped the open row, its translation is undone here by hand.
            openRow.itemView.setTranslationX(0);
            openRow = null;
            button = null;
            // Invalidating makes onDraw run again and find GONE, so the button disappears.
            rv.invalidate();
            if (onButton && state == ButtonsState.RIGHT_VISIBLE) {
                actions.onRightClicked(position);
            } else if (onButton) {
                actions.onLeftClicked(position);
            }
            // Returning true takes the whole gesture, so the tap that closes the row never also
            // clicks a row under it.
            return true;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }
}
