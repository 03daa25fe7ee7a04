/*
 * Keeps the map's last type, zoom and position in a private shared-preferences file, exposed as
 * reactive preference handles. One process-wide instance is built by init and handed out by get,
 * so init must run before any caller uses get. The constructor wraps the file once and creates all
 * four handles from it.
 */
package com.pellenex.trax.main.map.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.f2prateek.rx.preferences2.Preference;
import com.f2prateek.rx.preferences2.RxSharedPreferences;

/**
 * Provides shared preferences for storing user's last zoom level and location while using the map.
 */

public class MapPreference{



    /**
     * Stays null until init runs, so get returns null before that.
     */
    private static MapPreference instance;

    private static final String MAP_TYPE = "mapType";
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
    private static final String ZOOM = "zoom";



    private static final String PREFERENCE_NAME = "TraxMapPrefs";
    public final Preference<Integer> mapType;
    public final Preference<Float> zoom;
    public final Preference<Float> longitude;
    public final Preference<Float> lattitude;






    /**
     * Each call replaces the instance with a new one over the same file.
     */
    public static void init(Context context) {

        instance = new MapPreference(context);
    }

    public static MapPreference get() {

        return instance;
    }






    /**
     * Private, so init is the only way to build an instance.
     */
    private MapPreference(Context context) {

        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

        RxSharedPreferences rxPrefs = RxSharedPreferences.create(prefs);

        // Latitude, longitude and zoom are read without an explicit default, so the library's
        // float default applies when nothing is stored.
        lattitude = rxPrefs.getFloat(LATITUDE);
        longitude = rxPrefs.getFloat(LONGITUDE);
        zoom = rxPrefs.getFloat(ZOOM);
        // Falls back to 1 when no map type is stored.
        mapType = rxPrefs.getInteger(MAP_TYPE, 1);
    }
}
