/*
 * Container holding two overlapping text views that take turns showing status messages.
 * showMessage writes the new text into the idle view, fades it in while fading the other one out,
 * and animates the container's height from its current value to the height the new text needs.
 * m_textViewIndex marks the view currently showing. m_animHeight, when zero or above, overrides
 * the measured height while the animation runs and is reset to -1 when it ends or is cancelled, so
 * onMeasure measures the text again.
 */
package com.pellenex.trax.foundation.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.pellenex.trax.utils.WTSTypefaceFactory;

/**
 * Status message view that cross-fades between messages
 * and animates its height to fit the current one.
 */
public class StatusView extends ViewGroup {

    /**
     * Two views are enough for a cross-fade, one fading out and one fading in; showMessage
     * alternates between them by index modulo the array length.
     */
    private TextView[] m_textViews = new TextView[2];

    private int m_textViewIndex = 0;
    private Animation m_inAnimation;
    private Animation m_outAnimation;
    private CharSequence m_lastMessage;
    /**
     * Height that onMeasure uses while the height animation runs; -1 means measure from content.
     */
    private int m_animHeight = -1;
    private Animator m_heightAnimator;

    public StatusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public StatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public StatusView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        Typeface typeface;
        if (!isInEditMode()) {
            typeface = WTSTypefaceFactory.getTypeFaceForId(context, WTSTypefaceFactory.ROBOTO_BOLD);
        } else {
            typeface = Typeface.DEFAULT_BOLD;
        }
        final TextView[] views = m_textViews;
        for (int i = 0; i < views.length; i++) {
            TextView textView = new TextView(context) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    // Forcing a zero height when the text is empty makes an empty message collapse
                    // the status area rather than keep a line's height.
                    if (getText().length() == 0) {
                        setMeasuredDimension(getMeasuredWidth(), 0);
                    }
                }
            };
            textView.setTextColor(Color.WHITE);
            textView.setTypeface(typeface);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            textView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            views[i] = textView;
            addView(textView, params);
        }

        // Starts on the last view so that the first showMessage writes into index 0.
        m_textViewIndex = views.length - 1;

        Animation inAnimation = new AlphaAnimation(0, 1);
        inAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        inAnimation.setDuration(350);
        // Fill-after keeps each view at its end alpha, so the faded-out view stays invisible
        // instead of snapping back when the animation finishes.
        inAnimation.setFillEnabled(true);
        inAnimation.setFillAfter(true);
        m_inAnimation = inAnimation;

        Animation outAnimation = new AlphaAnimation(1, 0);
        outAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        outAnimation.setDuration(350);
        outAnimation.setFillEnabled(true);
        outAnimation.setFillAfter(true);
        m_outAnimation = outAnimation;

        // Sample text shown only in the layout editor preview.
        if (isInEditMode()) {
            views[m_textViewIndex].setText("STATUS STATUS STATUS");
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);

        // While the height animation runs, the animated value takes precedence over the content
        // height.
        int h = m_animHeight;
        if (h < 0) {
            // find height of the current text view
            TextView view = m_textViews[m_textViewIndex];
            // The width is exact less the horizontal padding and the height is unconstrained, so
            // the text view reports the height its wrapped lines need.
            view.measure(
                    MeasureSpec.makeMeasureSpec(w - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            h = view.getMeasuredHeight();
            // Padding is added only for non-empty content: 40px of text with 4px top and bottom
            // padding gives 48, while an empty message gives 0 with no padding.
            if (h > 0) {
                // add vertical padding when text is visible
                h += getPaddingTop() + getPaddingBottom();
            }
        }

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int ll = getPaddingLeft();
        int tt = getPaddingTop();
        int rr = getPaddingRight();
        int bb = getPaddingBottom();
        // Both views get the same padded rectangle, so they overlap exactly for the cross-fade.
        for (final TextView view : m_textViews) {
            view.layout(ll, tt, getWidth() - rr, getHeight() - bb);
        }
    }

    public void showMessage(CharSequence message) {
        CharSequence lastMessage = m_lastMessage;
        // Equal messages, including two nulls, are dropped so that repeated calls don't restart
        // the fade.
        if (lastMessage == message || (lastMessage != null && message != null &&
                lastMessage.equals(message))) {
            // prevent replication of the same message
            return;
        }
        m_lastMessage = message;

        // update UI
        final TextView[] views = m_textViews;
        final int currentIndex = m_textViewIndex;
        final int nextIndex = (currentIndex + 1) % views.length;

        final TextView next = views[nextIndex];
        final TextView current = views[currentIndex];

        // The index is switched first, so later measure passes size the view from the incoming
        // text.
        m_textViewIndex = nextIndex;
        // Bringing the incoming view to the front draws it over the outgoing one.
        next.bringToFront();
        next.setText(message);
        next.forceLayout();
        next.startAnimation(m_inAnimation);
        current.startAnimation(m_outAnimation);

        // animate height change
        next.measure( MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The measurement above uses the current width and the same rule as onMeasure, so the
        // target height is known before layout runs.
        int newHeight = next.getMeasuredHeight();

        if (newHeight > 0) {
            // add vertical padding when text is visible
            newHeight += getPaddingTop() + getPaddingBottom();
        }

        // The start value is the currently laid-out height, which may be mid-animation; no
        // animator is created when the heights already match.
        final int oldHeight = getHeight();
        if (oldHeight != newHeight) {
            if (m_heightAnimator != null) {
                // Cancelling fires onAnimationCancel, which resets m_animHeight to -1 before the
                // new animator's first update sets it again.
                m_heightAnimator.cancel();
                m_heightAnimator = null;
            }
            ValueAnimator animator = ValueAnimator.ofFloat(oldHeight, newHeight);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.setDuration(300);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Each frame stores the truncated height and requests layout, and onMeasure
                    // then reports that height.
                    m_animHeight = ((Float) animation.getAnimatedValue()).intValue();
                    StatusView.this.requestLayout();
                }
            });
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                // Going back to -1 lets later measure passes size the view from its content again.
                @Override
                public void onAnimationEnd(Animator animation) {
                    // measure from content again
                    m_animHeight = -1;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    m_animHeight = -1;
                }
            });
            animator.start();
            m_heightAnimator = animator;
        }
    }
}
