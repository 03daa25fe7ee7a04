// Stand-in for Google Play services analytics (not served): trackers keep their hits in memory.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics
{
    private static GoogleAnalytics s_instance;

    public static synchronized GoogleAnalytics getInstance(Context context)
    {
        if (s_instance == null)
        {
            s_instance = new GoogleAnalytics();
        }
        return s_instance;
    }

    public Tracker newTracker(int configResId)
    {
        return new Tracker();
    }

    public void setLocalDispatchPeriod(int seconds)
    {
    }
}
