/*
 * Shows the history list layout as a list fragment and reports the screen to the profiler each
 * time it resumes.
 */
package com.pellenex.trax.settings.tracker.history;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pellenex.trax.R;
import com.pellenex.trax.core.tools.Profiler;

public class TrackerHistoryListFragment extends ListFragment
{

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		// Inflated with no parent, so the layout's root gets default layout parameters.
		return inflater.inflate(R.layout.tracker_history_list_main, null);
	}

    @Override
    public void onResume()
    {
        super.onResume();

        Profiler.passScreen("Tracker history list");
    }
}
