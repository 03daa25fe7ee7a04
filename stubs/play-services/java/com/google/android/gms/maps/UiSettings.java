// Stand-in for Google Play services maps (not available under Robolectric): map UI settings.
package com.google.android.gms.maps;

public final class UiSettings
{
    private boolean m_compassEnabled = true;

    public void setCompassEnabled(boolean enabled)
    {
        m_compassEnabled = enabled;
    }

    public boolean isCompassEnabled()
    {
        return m_compassEnabled;
    }
}
