/*
 * Process-wide singleton that stores the ID of the followed tracker in SharedPreferences and keeps
 * the screen on while one is followed. setPreferences must be called before followTracker or
 * stopFollowing have any effect. initializeFlags(Activity) supplies the window whose
 * keep-screen-on flag is toggled. Each change to the followed ID reapplies that flag.
 */
package com.pellenex.trax.main.map;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.WindowManager;

public class FollowingTrackerController {

    public static final String PREFS_FOLLOWING = "TraxFollowingPrefs";

    /**
     * Created lazily by getInstance and kept in this static field for the life of the process.
     */
    private static FollowingTrackerController m_instance = null;

    private Activity m_activity;
    private SharedPreferences m_preferences;

    public void initializeFlags(Activity activity) {
        this.m_activity = activity;
        initializeFlags();
    }
    /**
     * With no activity this does nothing; with one, a non-empty stored ID adds FLAG_KEEP_SCREEN_ON
     * and anything else clears it.
     */
    public void initializeFlags() {
        if (m_activity != null) {
            if (isFollowing()) {
                m_activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                m_activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

        }
    }

    public void followTracker(String trackerID) {
        if (m_preferences != null) {
            SharedPreferences.Editor editor = m_preferences.edit();
            editor.putString(PREFS_FOLLOWING, trackerID);
            editor.apply();
            initializeFlags();
        }
    }

    public void setPreferences(SharedPreferences preferences) {
        this.m_preferences = preferences;
    }
    public void stopFollowing() {
        if (m_preferences != null) {
            SharedPreferences.Editor editor = m_preferences.edit();
            // Following is cleared by storing an empty string, which isFollowing treats the same
            // as a missing entry.
            editor.putString(PREFS_FOLLOWING, "");
            editor.apply();
            initializeFlags();
        }
    }
    public boolean isFollowing() {
        // Null preferences, an absent ID and an empty ID all count as not following.
        return m_preferences != null && !m_preferences.getString(PREFS_FOLLOWING, "").isEmpty();
    }

    public String getFollowedTrackerID() {
        return m_preferences.getString(PREFS_FOLLOWING, "");
    }

    public static FollowingTrackerController getInstance() {
        if (m_instance == null) {
            m_instance = new FollowingTrackerController();
        }

        return m_instance;
    }

}
