/*
 * Declares one back-key callback that returns a boolean result.
 */
package com.pellenex.trax.foundation;

public interface OnKeyBackPressListener {

	public boolean onKeyBackPressed();
}
