/*
 * Base for map mode controllers in which an optional ModeControlListener can veto activation; with
 * no listener set, isAllowedToActivate returns true, and each subclass reports through isActivated
 * whether it is currently active.
 */
package com.pellenex.trax.main.map.controller;

import com.pellenex.trax.foundation.controller.ViewController;

public abstract class BaseModeController extends ViewController {
    private ModeControlListener m_listener;

    public boolean isAllowedToActivate() {
        return m_listener != null ? m_listener.shouldAllowActivation(this) : true;
    }

    public void setModeControlListener(ModeControlListener listener) {
        m_listener = listener;
    }


    public abstract boolean isActivated();

    public interface ModeControlListener {

        public boolean shouldAllowActivation(BaseModeController controller);
    }
}
