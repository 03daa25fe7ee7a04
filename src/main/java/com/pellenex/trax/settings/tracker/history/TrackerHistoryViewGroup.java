/*
 * A LinearLayout that turns drags over its side index into history selections on the owning
 * TrackerHistoryActivity. Move events are intercepted, so the drag comes to this group; on each
 * move it finds the leaf view under the finger inside history_side_index, hands it to the activity
 * and refreshes the map. Lifting the finger dismisses the activity's popup and refreshes once
 * more. setTrackerHistoryActivity must be called before touches arrive.
 */
package com.pellenex.trax.settings.tracker.history;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pellenex.trax.R;

public class TrackerHistoryViewGroup extends LinearLayout {

    private TrackerHistoryActivity m_trackerHistoryActivity;

    public TrackerHistoryViewGroup(Context context) {
        super(context);
    }

    public TrackerHistoryViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TrackerHistoryViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        super.onInterceptTouchEvent(ev);

        // The masked action drops the pointer index, so multi-touch events still match the cases
        // below.
        final int action = MotionEventCompat.getActionMasked(ev);

        switch (action) {
            case MotionEvent.ACTION_UP:
                m_trackerHistoryActivity.m_activePopupWindow.dismiss();
                m_trackerHistoryActivity.refreshMapWithSpecificHistory();
                return false;
            case MotionEvent.ACTION_MOVE:
                // Claiming move events takes the drag away from the children, so the rest of it
                // goes to this group's onTouchEvent.
                return true;
        }
        return false;
    }

    /**
     * Depth-first search in child order that returns the first leaf view containing the point, or
     * null.
     */
    protected View findViewAtPosition(View parent, int x, int y) {
        if (parent instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) parent;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);

                View foundView = findViewAtPosition(child, x, y);
                if (foundView != null) {
                    return foundView;
                }
            }
            return null;
        } else {
            Rect childRect = new Rect();
            parent.getGlobalVisibleRect(childRect);
            // Left is set to 0, so only the vertical position and the right edge decide a hit. A
            // rect (300,100,360,140) becomes (0,100,360,140) and matches a touch at (20,120).
            childRect.set(0, childRect.top, childRect.right, childRect.bottom);
            if (childRect.contains(x, y)) {
                return parent;
            }
            return null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        super.onTouchEvent(ev);

        final int action = MotionEventCompat.getActionMasked(ev);

        switch (action) {
            case MotionEvent.ACTION_UP:
                m_trackerHistoryActivity.m_activePopupWindow.dismiss();
                m_trackerHistoryActivity.refreshMapWithSpecificHistory();
                return false;
            case MotionEvent.ACTION_MOVE:

                View imageView = findViewById(R.id.history_side_index);

                if (m_trackerHistoryActivity != null) {
                    // Raw event coordinates are compared against each child's global visible rect.
                    View scrolledView = findViewAtPosition(imageView, (int) ev.getRawX(), (int) ev.getRawY());
                    m_trackerHistoryActivity.setActiveScrollView(scrolledView);
                    m_trackerHistoryActivity.refreshMapWithSpecificHistory();
                }
                return true;

        }

        return false;
    }

    public void setTrackerHistoryActivity(TrackerHistoryActivity activity) {
        m_trackerHistoryActivity = activity;
    }

    public TrackerHistoryActivity getTrackerHistoryActivity() {
        return m_trackerHistoryActivity;
    }
}
