package com.pellenex.trax.main.map;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pellenex.trax.R;

/**
 * Full-screen "tracker added" page shown by AddTrackerActivity. The toolbar is hidden by then,
 * so the page's own Done button closes the activity.
 */
public class TrackerInformationFragment extends Fragment
{
    public TrackerInformationFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_tracker_information, container, false);
        view.findViewById(R.id.fragment_tracker_information_done_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getActivity().finish();
            }
        });
        return view;
    }
}
