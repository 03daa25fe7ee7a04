/*
 * Holds one LinearLayout row of tabs inside a HorizontalScrollView; subclasses build and restyle
 * each tab through createTab and updateTab. setViewPager registers the strip as the pager's
 * page-change listener and builds the tabs. From then on, page selections and tab taps both go
 * through selectTab, which updates every tab and scrolls to centre the selected one. A PageAdapter
 * converts the pager's count and positions into tab count and positions. setViewPager must come
 * before notifyDataSetChanged, setCurrentItem or createTitle, since they read m_viewPager.
 */
package com.pellenex.trax.foundation.viewpagerindicator;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Base of the tab indicators: a horizontally scrolling row of tabs, one per page of the bound
 * ViewPager. Tapping a tab selects its page; the tab of the current page is shown selected.
 */
public abstract class TabStripPageIndicator extends HorizontalScrollView implements PageIndicator
{
    private final LinearLayout m_tabLayout;
    protected ViewPager m_viewPager;
    private ViewPager.OnPageChangeListener m_listener;
    /**
     * Converts pager count and positions to tab count and positions. Changing it through
     * setPageAdapter does not rebuild the tabs.
     */
    private PageAdapter m_pageAdapter = new PassThroughPageAdapter();
    /**
     * Counted in tab positions, not pager positions.
     */
    private int m_selectedTab;

    private int m_textSizeUnit = TypedValue.COMPLEX_UNIT_SP;
    private float m_textSize = 14;
    private Typeface m_typeface;

    public TabStripPageIndicator(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        m_tabLayout = new LinearLayout(context);
        // WRAP_CONTENT width lets the row grow wider than the strip, so it can scroll sideways.
        addView(m_tabLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    /** Makes the view of the tab at the position. */
    protected abstract View createTab(int position);

    /** Shows the tab's current data and selection state. */
    protected abstract void updateTab(View tab, int position, boolean selected);

    /** A title label for a tab, with the page's icon when the adapter is an IconPagerAdapter. */
    protected TextView createTitle(int position)
    {
        PagerAdapter adapter = m_viewPager.getAdapter();
        TextView title = new TextView(getContext());
        title.setGravity(Gravity.CENTER);
        title.setText(adapter.getPageTitle(position));
        title.setTextSize(m_textSizeUnit, m_textSize);
        title.setTypeface(m_typeface);
        if (adapter instanceof IconPagerAdapter) {
            // Puts the icon on the left of the title text.
            title.setCompoundDrawablesWithIntrinsicBounds(((IconPagerAdapter) adapter).getIconResId(position), 0, 0, 0);
        }
        return title;
    }

    public void setTextSize(int unit, float size)
    {
        m_textSizeUnit = unit;
        m_textSize = size;
        // Before a pager is bound the style is only stored. Afterwards the tabs are rebuilt so the
        // new titles use it.
        if (m_viewPager != null) {
            notifyDataSetChanged();
        }
    }

    public void setTypeface(Typeface typeface)
    {
        m_typeface = typeface;
        if (m_viewPager != null) {
            notifyDataSetChanged();
        }
    }

    /** Updates every tab without rebuilding them. */
    protected void refreshTabs()
    {
        for (int i = 0; i < m_tabLayout.getChildCount(); i++) {
            // The loop index is the tab position, and the tab counts as selected when it equals
            // m_selectedTab.
            updateTab(m_tabLayout.getChildAt(i), i, i == m_selectedTab);
        }
    }

    private void selectTab(int position)
    {
        m_selectedTab = position;
        refreshTabs();
        // getChildAt returns null for a position with no tab, for example when there are no tabs,
        // so scrolling is skipped.
        final View tab = m_tabLayout.getChildAt(position);
        if (tab != null) {
            // Posted so the scroll runs after pending layout, when a freshly built tab's left edge
            // and width are known.
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Centres the tab in the strip. Example: tab left 300, tab width 100, strip
                    // width 400 gives a scroll of 300 - 150 = 150.
                    smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
                }
            });
        }
    }

    // MARK: - PageIndicator

    @Override
    public void setViewPager(ViewPager view)
    {
        if (m_viewPager != null) {
            // Stops the old pager from driving this indicator once another pager is bound.
            m_viewPager.removeOnPageChangeListener(this);
        }
        m_viewPager = view;
        view.addOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    @Override
    public void setCurrentItem(int item)
    {
        m_viewPager.setCurrentItem(item);
        // Selects the tab directly as well, so the strip updates even when the pager reports no
        // page change.
        selectTab(m_pageAdapter.calculateActualPosition(item));
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener)
    {
        m_listener = listener;
    }

    @Override
    public void notifyDataSetChanged()
    {
        // Rebuilds every tab from scratch. Each click listener keeps its own tab index.
        m_tabLayout.removeAllViews();
        int count = m_pageAdapter.calculateActualCount(m_viewPager.getAdapter().getCount());
        for (int i = 0; i < count; i++) {
            final int position = i;
            View tab = createTab(i);
            tab.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // A tap goes through the same path as a change made in code.
                    setCurrentItem(position);
                }
            });
            m_tabLayout.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        selectTab(m_pageAdapter.calculateActualPosition(m_viewPager.getCurrentItem()));
    }

    @Override
    public void setPageAdapter(PageAdapter pageAdapter)
    {
        m_pageAdapter = pageAdapter;
    }

    // MARK: - ViewPager.OnPageChangeListener

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        // Scroll events go to the outer listener unchanged, in pager positions.
        if (m_listener != null) {
            m_listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position)
    {
        // The tab is selected in tab position, but the outer listener still gets the raw pager
        // position.
        selectTab(m_pageAdapter.calculateActualPosition(position));
        if (m_listener != null) {
            m_listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
        if (m_listener != null) {
            m_listener.onPageScrollStateChanged(state);
        }
    }
}
