/*
 * Reserves a gap below each row of a vertical RecyclerView, as tall as the divider's intrinsic
 * height, and draws the divider in that gap. The divider spans the list's width inside its left
 * and right padding.
 */
package com.pellenex.trax.foundation;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the theme's list divider below every row of a vertical RecyclerView.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration
{
    private final Drawable m_divider;

    public DividerItemDecoration(Context context, AttributeSet attrs)
    {
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        m_divider = a.getDrawable(0);
        a.recycle();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        // Only the bottom offset is set, so every row gets the gap, the last one included, and
        // onDraw fills exactly that space.
        outRect.set(0, 0, 0, m_divider.getIntrinsicHeight());
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state)
    {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Adds the bottom margin and the rounded translationY so the divider moves with a row
            // while it animates. Example: bottom 100, margin 4, translationY 2.6 gives top 107.
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            m_divider.setBounds(left, top, right, top + m_divider.getIntrinsicHeight());
            m_divider.draw(c);
        }
    }
}
