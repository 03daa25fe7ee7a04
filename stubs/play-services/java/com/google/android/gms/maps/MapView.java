// Stand-in for Google Play services maps (not available under Robolectric): a plain view that fills its
// background and hands out one GoogleMap, which keeps what the app adds to it.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout
{
    private final GoogleMap m_map = new GoogleMap(this);

    public MapView(Context context)
    {
        this(context, null, 0);
    }

    public MapView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setBackgroundColor(0xFFE8E4DC);
    }

    public MapView(Context context, GoogleMapOptions options)
    {
        this(context, null, 0);
    }

    public void getMapAsync(final OnMapReadyCallback callback)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onMapReady(m_map);
            }
        });
    }

    public void onCreate(Bundle savedInstanceState)
    {
    }

    public void onResume()
    {
    }

    public void onPause()
    {
    }

    public void onDestroy()
    {
    }

    public void onSaveInstanceState(Bundle outState)
    {
    }

    public void onLowMemory()
    {
    }
}
