package com.pellenex.trax.main.menu.bottomdrawer;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the platform geocoder service, which Robolectric lacks: one address with a single
 * line, as current platforms give.
 */
@Implements(Geocoder.class)
public class PlatformGeocoderShadow
{
    @Implementation
    protected static boolean isPresent()
    {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults)
    {
        Address address = new Address(Locale.ROOT);
        address.setAddressLine(0, String.format(Locale.ROOT, "Street at %.2f, %.2f", latitude, longitude));
        return Collections.singletonList(address);
    }
}
