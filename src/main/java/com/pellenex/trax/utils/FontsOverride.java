package com.pellenex.trax.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

import timber.log.Timber;

/**
 * Replaces one of the static default typefaces of Typeface (e.g. MONOSPACE) by an asset font.
 */
public final class FontsOverride
{
    public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName)
    {
        try
        {
            Typeface regular = Typeface.createFromAsset(context.getAssets(), fontAssetName);
            Field field = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            field.setAccessible(true);
            field.set(null, regular);
        }
        catch (Exception e)
        {
            // A missing asset or field keeps the system font.
            Timber.w(e, "Could not override font %s", staticTypefaceFieldName);
        }
    }
}
