// Stand-in for Google Play services common (the Play services app is not available under Robolectric):
// this host always reports the services as available.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil
{
    public static int isGooglePlayServicesAvailable(Context context)
    {
        return ConnectionResult.SUCCESS;
    }
}
