/*
 * Shows a screen with a toolbar and four swipeable pages: track requests, sharing my devices,
 * tracking me and shared with me, each with a tab title on a page indicator. setupView fills two
 * parallel lists in the same order, one of fragments and one of titles, and the inner adapter
 * reads both by the same position. The four fragments come from getters that create each one only
 * if its field is still null. Tapping the toolbar's back icon finishes the activity.
 */
package com.pellenex.trax.sharing;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;

import com.pellenex.trax.R;
import com.pellenex.trax.TraxMainActivity;
import com.pellenex.trax.foundation.viewpagerindicator.RequestsAndSharingPageIndicator;
import com.pellenex.trax.utils.WTSTypefaceFactory;

import java.util.ArrayList;
import java.util.List;

public class RequestsAndSharingActivity extends TraxMainActivity
{
    private Toolbar m_toolbar;
    private RequestsAndSharingPageIndicator m_indicator;
    private ViewPager m_viewPager;
    /**
     * Serves each page's fragment from m_fragments and its tab title from m_data, both read by
     * position.
     */
    private FragmentPagerAdapter m_adapter;
    
    /**
     * Index i here and index i in m_data describe the same page, and the order of adds fixes the
     * tab order.
     */
    private List<Fragment> m_fragments;
    private List<RData> m_data;
    
    private TrackRequestsFragment m_trackRequestFragment;
    private ShareMyDevicesFragment m_shareMyDevicesFragment;
    private TrackingMeFragment m_trackingMeFragment;
    private SharedWithMeFragment m_sharedMeFragment;
    

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.requests_sharing_main);
        
        setupView();
    }
    
    private void setupView()
    {
        // Each getter returns the fragment already held in its field, so on first creation four
        // new fragments are built and repeat calls reuse them.
        m_shareMyDevicesFragment = getSharingMyDevicesFragment();
        m_trackRequestFragment = getTrackRequestsFragment();
        m_trackingMeFragment = getTrackingMeFragment();
        m_sharedMeFragment = getSharedMeFragment();
                
        m_toolbar = (Toolbar) findViewById(R.id.toolbar);
        m_toolbar.setNavigationIcon(R.drawable.tool_bar_back_icon);
        m_toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        
        // Every fragment add is paired with its title add, so both lists stay the same length;
        // adding a page to only one list would give a title at the wrong position or an index past
        // the end of m_data in getPageTitle.
        m_data = new ArrayList<RData>();
        
        m_fragments = new ArrayList<Fragment>();
        m_fragments.add(m_trackRequestFragment);
        RData rdata =  new RData();
        rdata.title = getResources().getString(R.string.requests_and_sharing_track_request);
        m_data.add(rdata);
        
        m_fragments.add(m_shareMyDevicesFragment);
        rdata =  new RData();
        rdata.title = getResources().getString(R.string.requests_and_sharing_sharing_my_device);
        m_data.add(rdata);

        m_fragments.add(m_trackingMeFragment);
        rdata =  new RData();
        rdata.title = getResources().getString(R.string.requests_and_sharing_tracking_me);
        m_data.add(rdata);

        m_fragments.add(m_sharedMeFragment);
        rdata =  new RData();
        rdata.title = getResources().getString(R.string.requests_and_sharing_shared_with_me);
        m_data.add(rdata);

        m_indicator = (RequestsAndSharingPageIndicator) findViewById(R.id.requests_and_sharing_tab_page);
        m_viewPager = (ViewPager) findViewById(R.id.requests_and_sharing_pager);
        // The adapter is set on the pager before the indicator is bound to it, so the pager
        // already holds its pages when the indicator is linked.
        m_adapter = new FragmentPagerAdapter(getSupportFragmentManager());
        m_viewPager.setAdapter(m_adapter);
        // The size is given in density-independent units, so 14 scales with screen density.
        m_indicator.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        m_indicator.setTypeface(WTSTypefaceFactory.getTypeFaceForId(this, WTSTypefaceFactory.ROBOTO_REGULAR));
        m_indicator.setViewPager(m_viewPager);

        
    }

    @Override
    public void onResume()
    {
        super.onResume();

    }

    /**
     * Creates the fragment only if the field is null, otherwise hands back the same instance.
     */
    private TrackRequestsFragment getTrackRequestsFragment()
    {
        if(m_trackRequestFragment == null)
        {
            m_trackRequestFragment = new TrackRequestsFragment();
        }
        return m_trackRequestFragment;
    }

    private SharedWithMeFragment getSharedMeFragment()
    {
        if(m_sharedMeFragment == null)
        {
            m_sharedMeFragment = new SharedWithMeFragment();
        }
        return m_sharedMeFragment;
    }
    private TrackingMeFragment getTrackingMeFragment()
    {
        if(m_trackingMeFragment == null)
        {
            m_trackingMeFragment = new TrackingMeFragment();
        }
        return m_trackingMeFragment;
    }
    private ShareMyDevicesFragment getSharingMyDevicesFragment()
    {
        if(m_shareMyDevicesFragment == null)
        {
            m_shareMyDevicesFragment = new ShareMyDevicesFragment();
        }
        return m_shareMyDevicesFragment;
    }

    public void onStart()
    {
        super.onStart();
    }

    public void onStop()
    {
        super.onStop();
    }

    
    /**
     * Extends the state-saving pager adapter; getItem hands back the held fragment for a position
     * rather than building a new one.
     */
    private class FragmentPagerAdapter extends FragmentStatePagerAdapter 
    {
        @Override
        public Parcelable saveState()
        {
            return super.saveState();
        }

        public FragmentPagerAdapter(final FragmentManager fragmentManager) 
        {
            super(fragmentManager);
        }

        public CharSequence getPageTitle(int position)
        {
            return m_data.get(position).title;
        }

        public int getCount() 
        {
            // Returns 0 while the list is still null, so the pager reports no pages until
            // setupView fills it.
            return m_fragments == null ? 0 : m_fragments.size();
        }

        public Fragment getItem(final int position) 
        {
            return m_fragments.get(position);
        }
    }
    
    /**
     * Holds only a tab title, one per page, at the same index as that page's fragment.
     */
    private static class RData
    {
        public String title;
    }
    
 }
