// Stand-in for Google Play services analytics (not served): a tracker that keeps every hit it is
// sent (with the current screen name under "&cd") in a list instead of dispatching it.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker
{
    private final List<Map<String, String>> m_hits = new ArrayList<Map<String, String>>();
    private String m_screenName;

    public synchronized void send(Map<String, String> params)
    {
        Map<String, String> hit = new HashMap<String, String>(params);
        if (m_screenName != null)
        {
            hit.put("&cd", m_screenName);
        }
        m_hits.add(hit);
    }

    public synchronized void setScreenName(String screenName)
    {
        m_screenName = screenName;
    }

    public synchronized List<Map<String, String>> getHits()
    {
        return new ArrayList<Map<String, String>>(m_hits);
    }
}
