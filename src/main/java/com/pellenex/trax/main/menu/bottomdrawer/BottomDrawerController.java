/*
 * Builds one of three drawer fragments, picking by which argument is non-null, and adds it to the
 * container while the drawer view slides up. Hiding slides the view down and removes the fragment.
 * To switch drawers while one is shown, show calls hide with p_showAnotherOne set to true, and the
 * hide animation's end callback calls show again with the new item. The two listeners are handed
 * to fragments only when they are created, so they must be set before the drawer is shown.
 */
package com.pellenex.trax.main.menu.bottomdrawer;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.pellenex.trax.R;
import com.pellenex.trax.core.data.model.Geofence;
import com.pellenex.trax.core.data.model.Tracker;
import com.pellenex.trax.settings.tracker.data.PlaceOfInterest;

/**
 * Shows one bottom drawer fragment at a time (tracker, geofence or place of interest) in
 * R.id.bottombar_view_container, and slides the drawer view in and out. m_isVisible tells whether
 * a drawer fragment is currently added, or is waiting to be shown after a hide animation.
 */
public class BottomDrawerController
{
    private View m_bottomDrawer;
    private FragmentActivity m_activity;
    private Animation m_botToUp;
    private Animation m_upToBot;
    private boolean m_isVisible;
    private Fragment m_activeFragment;
    /**
     * Passed into each new tracker or geofence fragment when it is built; changing them later does
     * not reach a fragment already on screen.
     */
    BottomDrawerTrackerFragment.BottomDrawerTrackerListener m_trackerListener;
    BottomDrawerGeofenceFragment.BottomDrawerGeofenceListener m_geofenceListener;


    public BottomDrawerController(View p_bottomDrawer,FragmentActivity p_activity)
    {
        this.m_bottomDrawer = p_bottomDrawer;
        this.m_activity = p_activity;

        // Both animations are loaded once and reused for every show and hide; hide installs a new
        // listener on m_upToBot each time it runs.
        m_botToUp = AnimationUtils.loadAnimation(m_activity.getApplicationContext(), R.anim.bottom_up);
        m_upToBot = AnimationUtils.loadAnimation(m_activity.getApplicationContext(),R.anim.bottom_down);
        m_isVisible = false;
    }

    public void showBottomNavigationDrawer(Geofence p_selectedGeofence)
    {
        showBottomNavigationDrawer(null, p_selectedGeofence,null);
    }

    public void showBottomNavigationDrawer(Tracker p_selectedTracker)
    {
        showBottomNavigationDrawer(p_selectedTracker, null,null);
    }

    public void showBottomNavigationDrawer(PlaceOfInterest p_selectedPoI){showBottomNavigationDrawer(null, null,p_selectedPoI);}

    public void showBottomNavigationDrawer(final Tracker p_selectedTracker, final Geofence p_selectedGeofence,final PlaceOfInterest p_selectedPoI)
    {
        if(m_isVisible)
        {
            // Hide the current drawer first; the new one is shown when the hide animation ends
            hideBottomNavigationDrawer(true, p_selectedTracker, p_selectedGeofence,p_selectedPoI);
        }
        else
        {
            Fragment fragment;
            // A tracker takes precedence over a geofence. When both are null, the place of
            // interest fragment is built, even if p_selectedPoI is null as well.
            if(p_selectedTracker != null)
            {
                fragment = new BottomDrawerTrackerFragment();
                ((BottomDrawerTrackerFragment)fragment).setListener(m_trackerListener);
                ((BottomDrawerTrackerFragment)fragment).setTracker(p_selectedTracker);
            }
            else if(p_selectedGeofence != null)
            {
                fragment = new BottomDrawerGeofenceFragment();
                ((BottomDrawerGeofenceFragment)fragment).setListener(m_geofenceListener);
                ((BottomDrawerGeofenceFragment)fragment).setGeofence(p_selectedGeofence);
            }
            else {
                fragment = new BottomDrawerPoIFragment();
                ((BottomDrawerPoIFragment)fragment).setPlaceOfInterest(p_selectedPoI);
            }

            // Kept so that hide can remove exactly this fragment; the transaction uses add rather
            // than replace, so the previous drawer must already have been removed.
            m_activeFragment = fragment;
            m_isVisible = true;
            FragmentTransaction transaction = m_activity.getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.bottombar_view_container,fragment,"BottomDrawer").commit();
            m_bottomDrawer.startAnimation(m_botToUp);
            m_bottomDrawer.setVisibility(View.VISIBLE);
        }
    }

    public void hideBottomNavigationDrawer()
    {
        hideBottomNavigationDrawer(false,null,null,null);
    }

   /**
    * With p_showAnotherOne true, m_isVisible stays true until the animation ends, so a show call
    * made in between goes through this method again.
    */
   public void hideBottomNavigationDrawer(final boolean p_showAnotherOne,final Tracker p_newTracker, final Geofence p_newGeofence,PlaceOfInterest p_PoI)
    {
        if(m_isVisible)
        {
            // Replaces any earlier listener. Only a switch request chains into show; a plain hide
            // does nothing when the animation ends.
            m_upToBot.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}
                @Override
                public void onAnimationEnd(Animation animation) { if(p_showAnotherOne){m_isVisible = false; showBottomNavigationDrawer(p_newTracker,p_newGeofence,p_PoI); } }
                @Override
                public void onAnimationRepeat(Animation animation) {}
            });

            m_bottomDrawer.startAnimation(m_upToBot);
            
            // The fragment is removed and the view set to GONE in this same call; the animation's
            // end only triggers the follow-up show.
            if(m_activeFragment!=null)
            {
                FragmentTransaction transaction = m_activity.getSupportFragmentManager().beginTransaction();
                transaction.remove(m_activeFragment).commit();
            }

            m_bottomDrawer.setVisibility(View.GONE);
            // For a plain hide the flag is cleared at once, because no callback will clear it.
            if(!p_showAnotherOne)
            {
                m_isVisible = false;
            }
        }
    }

    public void setTrackerListener(BottomDrawerTrackerFragment.BottomDrawerTrackerListener p_trackerListener)
    {
        m_trackerListener = p_trackerListener;
    }

    public void setGeofenceListener(BottomDrawerGeofenceFragment.BottomDrawerGeofenceListener p_geofenceListener)
    {
        m_geofenceListener = p_geofenceListener;
    }

    /**
     * Also true during a switch, from the start of the hide animation until the next drawer is
     * created.
     */
    public boolean isVisible()
    {
        return m_isVisible;
    }
}
