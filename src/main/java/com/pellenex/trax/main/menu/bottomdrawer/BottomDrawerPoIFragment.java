/*
 * Shows when a place of interest was recorded and the street address found for its coordinates.
 * The time is set at once, while the address comes later through a reverse geocoder callback. The
 * place must be set before the view is created, because content is filled only once, in
 * onCreateView.
 */
package com.pellenex.trax.main.menu.bottomdrawer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.pellenex.trax.R;
import com.pellenex.trax.core.tools.Geocoder;
import com.pellenex.trax.settings.tracker.data.PlaceOfInterest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class  BottomDrawerPoIFragment extends Fragment

{
    private TextView m_adressText;
    private TextView m_timeStampText;
    private PlaceOfInterest m_placeOfInterest;



    public BottomDrawerPoIFragment()
    {
        super();

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause() { super.onPause(); }

    @Override
    public void onDestroy(){super.onDestroy(); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view =  inflater.inflate(R.layout.fragment_bottom_poi_drawer, container, false);

        m_adressText = (TextView)view.findViewById(R.id.fragment_bottom_drawer_poi_adress_text);
        m_timeStampText = (TextView)view.findViewById(R.id.fragment_bottom_drawer_poi_time_text);
        // Called only after both text views are bound, because it writes to them.
        fillFragmentContent();

        return view;
    }

    private void fillFragmentContent()
    {

        // Without a place of interest, both texts keep their layout defaults.
        if(m_placeOfInterest != null)
        {
            LatLng location = m_placeOfInterest.getCoordinates();
            Date timeStamp = m_placeOfInterest.getTimeStamp();
            // Minute precision on a 24-hour clock, with digits and symbols taken from the device's
            // default locale.
            SimpleDateFormat outFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            String dateString = outFmt.format(timeStamp);
            m_timeStampText.setText(dateString);
            Geocoder reverseGeocoder = new Geocoder(getActivity());
            // The callback may run after the fragment has left its activity. The failure branch
            // checks getActivity so it can load a string; the success branch sets the text
            // directly.
            reverseGeocoder.requestAddress(location.latitude,location.longitude, new Geocoder.GeocoderRequestCallback() {
                @Override
                public void onCompletion(boolean p_success, String p_data)
                {
                    if(p_success)
                    {
                        m_adressText.setText(p_data);
                    }
                    else if(getActivity() != null)
                    {
                        m_adressText.setText(((getActivity().getResources()).getString(R.string.fragment_bottom_drawer_failed_address)));
                    }
                }
            });
        }

    }

/**
 * Must be called before the view is created; a later call does not refresh text that is already
 * shown.
 */
public void setPlaceOfInterest(PlaceOfInterest p_placeOfInterest)
{
    m_placeOfInterest = p_placeOfInterest;
}



}
