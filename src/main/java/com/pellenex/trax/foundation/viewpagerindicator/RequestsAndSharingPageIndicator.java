/*
 * Makes each tab a plain title label with 16dp of padding on each side. The selected tab's text is
 * drawn in app_theme_color and the rest in gray.
 */
package com.pellenex.trax.foundation.viewpagerindicator;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.pellenex.trax.R;

/**
 * Text tabs titled from the pager adapter's page titles; the current one in the app colour.
 */
public class RequestsAndSharingPageIndicator extends TabStripPageIndicator
{
    public RequestsAndSharingPageIndicator(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected View createTab(int position)
    {
        TextView title = createTitle(position);
        // Converts 16dp to pixels. At density 2 this gives 32 px.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        title.setPadding(padding, 0, padding, 0);
        return title;
    }

    @Override
    protected void updateTab(View tab, int position, boolean selected)
    {
        ((TextView) tab).setTextColor(selected ? getResources().getColor(R.color.app_theme_color) : Color.GRAY);
    }
}
