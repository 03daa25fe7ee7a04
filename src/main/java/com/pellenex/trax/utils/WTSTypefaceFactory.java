/*
 * Loads fonts from the app's assets by integer id and keeps each loaded Typeface in a static map,
 * so later requests for the same id reuse it; the id is an index into the path array.
 */
package com.pellenex.trax.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class WTSTypefaceFactory
{   
    public static final int ROBOTO_BOLD = 0;
    public static final int ROBOTO_REGULAR = 1;
    public static final int ROBOTO_ITALIC = 2;
    
    /**
     * Each id constant is a position here, so reordering entries changes which font an id yields;
     * entries 3 and 4 have no constant but load when 3 or 4 is passed.
     */
    private final static String [] paths = {
        "fonts/Roboto-Bold.ttf",
        "fonts/Roboto-Regular.ttf",
        "fonts/Roboto-Italic.ttf",
        "fonts/OpenSans-Light.ttf",
        "fonts/OpenSans-Regular.ttf"
    };        
    
    private final static Map<Integer, Typeface> sm_typefaceCache = new HashMap<>();
    
    public static Typeface getTypeFaceForId(Context context, int structureId)
    {
        Typeface typeface = null;
        
        // Holding the map's lock across lookup and creation means two threads asking for one id
        // load it once.
        synchronized  (sm_typefaceCache)
        {
            typeface = sm_typefaceCache.get(structureId);        

            // Negative or too-large ids skip loading and return null.
            if ((typeface == null) && (structureId >= 0) && (structureId < paths.length))
            {
                typeface = Typeface.createFromAsset(context.getAssets(), paths[structureId]);       
                sm_typefaceCache.put(structureId, typeface);
            }
        }

        return typeface;
    }
}
