/*
 * Builds view animations that change a view's height, or that slide a view in or out from its top
 * or bottom edge while switching its visibility.
 */
package com.pellenex.trax.utils;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

public final class AnimationUtils {
    /**
     * Animates from the view's current height, not from startHeight, to endHeight; startHeight
     * only scales the duration by the share of the range still left.
     */
    public static final Animation createVerticalResizeAnimation(final View view, final int startHeight, final int endHeight, int maxDuration) {
        final int currentHeight = view.getHeight();

        float fraction = 0f;
        final float spanDiff = endHeight - startHeight;
        if (spanDiff != 0) {
            // For start 0, end 200, a current height of 100 and maxDuration 400, the fraction is
            // 0.5 and the animation lasts 200 ms; equal start and end heights leave the duration
            // at 0.
            fraction = Math.abs((endHeight - currentHeight) / spanDiff);
        }

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Each frame writes the interpolated height into the layout params and requests a
                // layout, since the view's size comes from its params.
                view.getLayoutParams().height = Math.round(endHeight * interpolatedTime + currentHeight * (1f - interpolatedTime));
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(Math.round(maxDuration * fraction));
        return animation;
    }

    public static final void animateViewVisibilitySlideTop(final View view,final boolean visible) {
        animateViewVisibilitySlide(view, visible, true);
    }

    public static final void animateViewVisibilitySlideBottom(final View view,final boolean visible) {
        animateViewVisibilitySlide(view, visible, false);
    }

    private static final void animateViewVisibilitySlide(final View view, final boolean visible, final boolean top) {
        // Runs only when the requested visibility differs from the current one; INVISIBLE counts
        // as not visible here.
        if ((view.getVisibility() == View.VISIBLE) ^ visible) {
            int targetOffset = view.getHeight();
            if(top) {
                // A negative offset moves the view above its place for top slides, and a positive
                // one moves it below for bottom slides.
                targetOffset = -targetOffset;
            }
            Animation animation;
            if (visible) {
                animation = new TranslateAnimation(0, 0, targetOffset, 0);
            } else {
                animation = new TranslateAnimation(0, 0, 0, targetOffset);
            }
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
            animation.setDuration(350L);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    // The view is made visible at the start so it is drawn while it slides in.
                    if (visible) {
                        view.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (!visible) {
                        // The view is hidden only at the end so it stays on screen while sliding
                        // out, and the animation is then cleared from it.
                        view.setVisibility(View.GONE);
                    }
                    view.setAnimation(null);
                }
            });
            view.startAnimation(animation);
        }
    }
}
