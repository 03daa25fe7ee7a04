/*
 * Links a view's visibility to an AnimatorSet: the constructor points the set at the view and
 * registers this helper as its listener. When fading in, the view is made visible as the animation
 * starts; when fading out, it is made INVISIBLE, keeping its layout space, once the animation
 * ends. Callers start the animation through getAnimatorSet.
 */
package com.pellenex.trax.foundation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.view.View;

public class FadeInAnimatorHelper implements Animator.AnimatorListener {

	private AnimatorSet m_animatorSet;
	private View m_animatedView;
	private boolean m_fadeIn;

	public FadeInAnimatorHelper(View animatedView, boolean fadeIn, AnimatorSet animatorSet) {
		this.m_animatorSet = animatorSet;
		this.m_animatedView = animatedView;
		this.m_fadeIn = fadeIn;
		this.m_animatorSet.setTarget(m_animatedView);
		this.m_animatorSet.addListener(this);
	}

	public AnimatorSet getAnimatorSet() {
		return this.m_animatorSet;
	}

	public void setStartDelay(long toDelayMillis) {
		m_animatorSet.setStartDelay(toDelayMillis);
	}

	@Override
	public void onAnimationStart(Animator animator) {
		// Must be visible before the first frame, or the fade-in would not be seen.
		if (m_fadeIn)
			m_animatedView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAnimationEnd(Animator animator) {
		// Hidden only after the fade has run, so the fade-out stays visible.
		if (!m_fadeIn)
			m_animatedView.setVisibility(View.INVISIBLE);
	}

	/**
	 * A cancel is followed by onAnimationEnd under the Animator contract, so the fade-out hiding
	 * still happens.
	 */
	@Override
	public void onAnimationCancel(Animator animator) {}

	@Override
	public void onAnimationRepeat(Animator animator) {}
}
