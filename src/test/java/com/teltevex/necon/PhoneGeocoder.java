package com.teltevex.necon;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The phone's geocoder (robolectric.properties names it for all tests): Android asks Google's
 * servers, here the geocoding stand-in of AppHost.maps() answers, and nothing when it isn't started.
 */
@Implements(Geocoder.class)
public class PhoneGeocoder {

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<Address>();
        String name = AppHost.sMaps == null ? null
                : AppHost.sMaps.reverse(latitude, longitude, Locale.getDefault().getLanguage().equals("ko"));
        if (name != null && maxResults > 0) {
            Address a = new Address(Locale.getDefault());
            a.setLocality(name);
            a.setLatitude(latitude);
            a.setLongitude(longitude);
            found.add(a);
        }
        return found;
    }
}
