/*
 * Tracks whether the map's side menu is open and shows that state on two views: a main button
 * whose icon switches between open and close images, and an auxiliary button that is visible only
 * while the menu is open. The open flag lives in m_isOn rather than in the views, so setOnStatus
 * and toggleOnStatus still work before onCreateView or after onDestroyView, and onCreateView
 * re-applies it. Opening is gated by isAllowedToActivate while closing is not. The listener is
 * told only about changes made by the two button clicks, not about direct calls to setOnStatus or
 * toggleOnStatus.
 */
package com.pellenex.trax.main.map.controller;

import android.view.View;
import android.widget.ImageButton;

import com.pellenex.trax.R;

public class SideMenuModeController extends BaseModeController {

    public interface SideMenuModeListener {

        /**
         * Values passed to didToggleStatus, reporting the state after the change.
         */
        int StatusOff = 0;
        int StatusOn = 1;

        void didToggleStatus(int status);
    }

    private ImageButton m_sideMenuButton;
    private View m_sideMenuAuxButton;
    private SideMenuModeListener m_listener;
    private boolean m_isOn;

    @Override
    protected void onCreateView(View rootView) {
        super.onCreateView(rootView);

        ImageButton sideMenuButton = (ImageButton) rootView.findViewById(R.id.mainmap_sidebar_btn);

        View sideMenuAuxButton = rootView.findViewById(R.id.mainmap_sidebar_auxbtn);

        sideMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing is always allowed, but opening needs isAllowedToActivate; when neither
                // holds, the click does nothing and the listener is not called.
                if (IsStatusOn() || isAllowedToActivate()) {
                    toggleOnStatus();

                    if (m_listener != null) {
                        // The status is read again after the toggle, so the listener receives the
                        // new state.
                        m_listener.didToggleStatus(IsStatusOn() ? SideMenuModeListener.StatusOn : SideMenuModeListener.StatusOff);
                    }
                }
            }
        });

        sideMenuAuxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The auxiliary button can only close the menu; it is hidden while the menu is
                // off.
                if (IsStatusOn()) {
                    setOnStatus(false);

                    if (m_listener != null) {
                        m_listener.didToggleStatus(SideMenuModeListener.StatusOff);
                    }
                }
            }
        });

        m_sideMenuButton = sideMenuButton;
        m_sideMenuAuxButton = sideMenuAuxButton;

        // Applies any state set while the views did not exist.
        updateUIOnStatus();
    }

    @Override
    protected void onDestroyView() {
        // With these null, updateUIOnStatus skips drawing until the next onCreateView.
        m_sideMenuButton = null;
        m_sideMenuAuxButton = null;

        super.onDestroyView();
    }

    /**
     * Interface
     */

    @Override
    public boolean isActivated() {
        return IsStatusOn();
    }

    /**
     * General status
     */

    public void toggleOnStatus() {
        boolean on = !IsStatusOn();
        setOnStatus(on);
    }

    public void setOnStatus(boolean on) {
        // For example, setOnStatus(true) while isAllowedToActivate is false leaves m_isOn and the
        // UI unchanged, but setOnStatus(false) always takes effect.
        if (!on || isAllowedToActivate()) {
            m_isOn = on;
            updateUIOnStatus();
        }
    }

    private void updateUIOnStatus() {
        View sideBarAuxButton = m_sideMenuAuxButton;
        ImageButton sideBarButton = m_sideMenuButton;

        if (sideBarAuxButton != null && sideBarButton != null) {
            if (m_isOn) {
                sideBarAuxButton.setVisibility(View.VISIBLE);
                sideBarButton.setImageResource(R.drawable.mainmap_sidebarclose_btn);
            } else {
                sideBarAuxButton.setVisibility(View.GONE);
                sideBarButton.setImageResource(R.drawable.mainmap_sidebar_btn);
            }
        }
    }

    /**
     * Reads m_isOn rather than the aux button's visibility, so it also works while the views
     * do not exist.
     */
    public boolean IsStatusOn() {
        return m_isOn;
    }

    /**
     * Listener
     */

    public void setSideMenuModeListener(SideMenuModeListener listener) {
        m_listener = listener;
    }
}
