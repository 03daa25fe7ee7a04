/*
 * Builds each tab as a horizontal row with an optional photo, a title and an unread-count badge,
 * all taken from the TabPagerAdapter. updateTab colours the row and sets the badge.
 * notifyDataCountsChanged only re-runs updateTab on the existing tabs, so a changed photo setting
 * needs a full notifyDataSetChanged.
 */
package com.pellenex.trax.foundation.viewpagerindicator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellenex.trax.foundation.views.CustomNotificationCounterLabel;

/**
 * Tabs with a title, an optional photo and an unread-count badge. The selected tab is filled
 * with the page's highlight colour; the others show the title in that colour.
 */
public class TabPageIndicator extends TabStripPageIndicator
{
    /**
     * The bound ViewPager's adapter must extend this class, because createTab and updateTab cast
     * to it.
     */
    public static abstract class TabPagerAdapter extends PagerAdapter
    {
        public abstract int getPageHighlightColor(int position);

        public abstract boolean getShouldDisplayPhoto(int position);

        /** May be null. */
        public abstract Bitmap getPagePhoto(int position);

        public abstract int getPageListCount(int position);
    }

    public TabPageIndicator(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /** Refreshes the badges after the unread counts changed, without rebuilding the tabs. */
    public void notifyDataCountsChanged()
    {
        refreshTabs();
    }

    @Override
    protected View createTab(int position)
    {
        TabPagerAdapter adapter = (TabPagerAdapter) m_viewPager.getAdapter();
        int padding = Math.round(8 * getResources().getDisplayMetrics().density);
        LinearLayout tab = new LinearLayout(getContext());
        tab.setGravity(Gravity.CENTER_VERTICAL);
        tab.setPadding(padding, 0, padding, 0);
        // The photo view is added only when asked for, so the number of children is either 3 or 2.
        if (adapter.getShouldDisplayPhoto(position)) {
            ImageView photo = new ImageView(getContext());
            photo.setImageBitmap(adapter.getPagePhoto(position));
            tab.addView(photo);
        }
        TextView title = createTitle(position);
        title.setPadding(padding, 0, padding, 0);
        tab.addView(title);
        // The badge must stay the last child and the title the second to last, because updateTab
        // finds them by position.
        tab.addView(new CustomNotificationCounterLabel(getContext()));
        return tab;
    }

    @Override
    protected void updateTab(View tab, int position, boolean selected)
    {
        TabPagerAdapter adapter = (TabPagerAdapter) m_viewPager.getAdapter();
        LinearLayout layout = (LinearLayout) tab;
        int color = adapter.getPageHighlightColor(position);
        layout.setBackgroundColor(selected ? color : Color.TRANSPARENT);
        // Counts from the end so the optional photo doesn't matter. With a photo there are 3
        // children and the title is at index 1; without one there are 2 and the title is at index
        // 0.
        TextView title = (TextView) layout.getChildAt(layout.getChildCount() - 2);
        title.setTextColor(selected ? Color.WHITE : color);
        int count = adapter.getPageListCount(position);
        TextView badge = (TextView) layout.getChildAt(layout.getChildCount() - 1);
        badge.setText(String.valueOf(count));
        // A count of zero or less hides the badge with GONE, so it takes no space.
        badge.setVisibility(count > 0 ? VISIBLE : GONE);
    }
}
