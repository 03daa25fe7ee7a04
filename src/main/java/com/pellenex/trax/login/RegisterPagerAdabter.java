/*
 * Supplies the nine guide pages to a ViewPager and passes page selections on to an optional
 * listener. Every page is a WTSRegisterGuidePagerPage built once, at adapter construction, with
 * its layout and exit-button flag packed into its arguments. getItem returns those same instances
 * by position. The adapter is also a page-change listener, so it must be registered on the
 * ViewPager for onPageSelected to reach the listener given to setListener.
 */
package com.pellenex.trax.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.pellenex.trax.R;
import com.pellenex.trax.login.GettingStartedGuideFragments.WTSRegisterGuidePagerPage;

public class RegisterPagerAdabter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
    /**
     * Must match the length of m_fragments, because getItem indexes the array directly and a
     * larger count would throw for the extra positions.
     */
    private int NUM_ITEMS = 9;
    /**
     * Array order is page order; only the last entry, the exit page, passes true, so only its
     * button gets a click handler.
     */
    private Fragment[] m_fragments = new Fragment[] {setupFragment(new WTSRegisterGuidePagerPage(), R.layout.fragment_wtsregister_guide_landing_page, false),
                                                     setupFragment(new WTSRegisterGuidePagerPage(), R.layout.fragment_getting_started_tracker_info, false),
                                                     setupFragment(new WTSRegisterGuidePagerPage(), R.layout.fragment_getting_started_device_manual, false),
                                                     setupFragment(new WTSRegisterGuidePagerPage(), R.layout.fragment_getting_started_led_indications, false),
                                                     setupFragment(new WTSRegisterGuidePagerPage(), R.layout.fragment_wtsregister_guide_tracker_info_page, false),
                                                     setupFragment(new WTSRegisterGuidePagerPage(), R.layout.fragment_wtsregister_guide_geofence_info_page, false),
                                                     setupFragment(new WTSRegisterGuidePagerPage(), R.layout.fragment_wtsregister_guide_proximity_info_page, false),
                                                     setupFragment(new WTSRegisterGuidePagerPage(), R.layout.fragment_wtsregister_guide_augmented_reality_info_page, false),
                                                     setupFragment(new WTSRegisterGuidePagerPage(), R.layout.fragment_wtsregister_guide_exit_page, true)};

    private WTSRegisterPageSelectListener m_listener;

    public RegisterPagerAdabter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Callback for the host, given the zero-based index of the newly selected page.
     */
    public interface WTSRegisterPageSelectListener {
        void onPageChange(int page);
    }

    /**
     * Writes the button flag and layout ID under the keys the page reads in onCreateView, then
     * returns the same fragment so it can be used inline in the array initializer.
     */
    private Fragment setupFragment(Fragment fragment, int layout, boolean button) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(WTSRegisterGuidePagerPage.BUTTON_ACTIVE, button);
        bundle.putInt(WTSRegisterGuidePagerPage.LAYOUT_KEY, layout);

        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public Fragment getItem(int position) {
        return m_fragments[position];
    }

    @Override
    public int getCount() {
        return NUM_ITEMS;
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    public void setListener(WTSRegisterPageSelectListener listener) {
        this.m_listener = listener;
    }

    @Override
    public void onPageSelected(int pageID) {
        // With no listener set, selections are simply ignored.
        if (m_listener != null) {
            m_listener.onPageChange(pageID);
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }
}
