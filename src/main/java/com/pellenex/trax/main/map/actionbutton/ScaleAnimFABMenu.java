/*
 * Floating action menu whose toggle icon shrinks, swaps its image at the smallest size, then grows
 * back while rotating. The constructors build an opening and a closing animator set once; open and
 * close call the library first, then, if the menu does not report the target state yet and icon
 * animation is enabled, cancel the opposite set and start their own. EndListener lets each shrink
 * step act only when it finishes.
 */
package com.pellenex.trax.main.map.actionbutton;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import com.github.clans.fab.FloatingActionMenu;
import com.pellenex.trax.R;

public class ScaleAnimFABMenu extends FloatingActionMenu {
    //Const
    public static final int FULL_ANIMATION_DURATION = 300;

    //Attributes
    private AnimatorSet openAnimatorSet;
    private AnimatorSet closeAnimatorSet;

    public ScaleAnimFABMenu(Context context) {
        this(context, null);
    }

    public ScaleAnimFABMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScaleAnimFABMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initIconAnimations();
    }

    protected void initIconAnimations() {
        // Installs an empty toggle set with the library, so the icon motion comes from
        // openAnimatorSet and closeAnimatorSet below.
        setIconToggleAnimatorSet(new AnimatorSet());

        // Opening turns the icon from 0° to 45°; closing turns it back from 45° to 0°.
        Animator rotationOpen = ObjectAnimator.ofFloat(getMenuIconView(), "rotation", 0f, 45f);
        Animator rotationClose = ObjectAnimator.ofFloat(getMenuIconView(), "rotation", 45f, 0f);
        AnimatorSet scaleSmall = new AnimatorSet();
        // Only end values are given, so each scale animator starts from the icon's current scale.
        scaleSmall.play(ObjectAnimator.ofFloat(getMenuIconView(), "scaleX", 0.1f)).with(ObjectAnimator.ofFloat(getMenuIconView(), "scaleY", 0.1f));
        AnimatorSet scaleBig = new AnimatorSet();
        scaleBig.play(ObjectAnimator.ofFloat(getMenuIconView(), "scaleX", 1f)).with(ObjectAnimator.ofFloat(getMenuIconView(), "scaleY", 1f));

        rotationOpen.setDuration(FULL_ANIMATION_DURATION);
        rotationClose.setDuration(FULL_ANIMATION_DURATION);
        scaleSmall.setDuration(FULL_ANIMATION_DURATION / 2);
        scaleBig.setDuration(FULL_ANIMATION_DURATION / 2);

        // Each set gets its own shrink clone so the listener that swaps the image is attached only
        // to that set's step.
        Animator scaleSmallThenChangeNormal = scaleSmall.clone();
        scaleSmallThenChangeNormal.addListener(new EndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Swapping at the end of the shrink changes the image while it is at 0.1 scale,
                // where the switch is barely visible.
                getMenuIconView().setImageResource(R.drawable.fab_add);
            }
        });
        Animator secondScaleSmallThenChangeDismiss = scaleSmall.clone();
        secondScaleSmallThenChangeDismiss.addListener(new EndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                getMenuIconView().setImageResource(R.drawable.ic_more_vert_white_24dp);
            }
        });

        openAnimatorSet = new AnimatorSet();
        openAnimatorSet.setInterpolator(new LinearInterpolator());
        // Timeline: shrink (0–150 ms) and rotation (0–300 ms) start together, and the grow step
        // starts after the shrink ends, so grow and rotation both finish at 300 ms.
        openAnimatorSet.play(scaleSmallThenChangeNormal).before(scaleBig);
        openAnimatorSet.play(rotationOpen).with(scaleSmallThenChangeNormal);

        closeAnimatorSet = new AnimatorSet();
        closeAnimatorSet.setInterpolator(new LinearInterpolator());
        closeAnimatorSet.play(secondScaleSmallThenChangeDismiss).before(scaleBig);
        closeAnimatorSet.play(rotationClose).with(secondScaleSmallThenChangeDismiss);
    }

    @Override
    public void open(boolean animate) {
        super.open(animate);

        // Checked after super.open, so the icon set starts only while the menu is not yet reported
        // open.
        if (!isOpened()) {
            if (isIconAnimated()) {
                // Cancelling the closing set first keeps two sets from driving the icon at the
                // same time.
                closeAnimatorSet.cancel();
                openAnimatorSet.start();
            }
        }
    }

    @Override
    public void close(boolean animate) {
        super.close(animate);

        if (isOpened()) {
            if (isIconAnimated()) {
                openAnimatorSet.cancel();
                closeAnimatorSet.start();
            }
        }
    }

    /**
     * Empty defaults so each listener above only needs to implement onAnimationEnd.
     */
    protected abstract class EndListener implements Animator.AnimatorListener {
        @Override
        public void onAnimationStart(Animator animator) {
        }

        @Override
        public void onAnimationCancel(Animator animator) {
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }
    }
}
