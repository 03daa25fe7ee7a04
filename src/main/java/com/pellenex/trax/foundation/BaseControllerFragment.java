/*
 * Passes each fragment lifecycle step on to the child controllers given to setChildControllers, in
 * the order they were given. On the way in (attach, create, view created, resume) the fragment's
 * own step runs first and the children follow. On the way out (pause, destroy view, destroy) the
 * children run first and super runs last, so each child undoes its work while the fragment is
 * still in its earlier state. Both attach and create hand the current activity to every
 * controller.
 */
package com.pellenex.trax.foundation;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.pellenex.trax.foundation.controller.ViewController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A fragment that forwards its lifecycle to child ViewControllers. Subclasses register the
 * children in their constructor, so the list is ready before the first lifecycle call.
 */
public abstract class BaseControllerFragment extends Fragment
{
    private final List<ViewController> m_childControllers = new ArrayList<>();

    /**
     * Replaces any earlier list instead of adding to it. Controllers set after a lifecycle step
     * has passed do not get that step replayed.
     */
    protected void setChildControllers(ViewController... controllers)
    {
        m_childControllers.clear();
        m_childControllers.addAll(Arrays.asList(controllers));
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // A retained fragment is re-attached to each new activity without a new onCreate.
        for (ViewController controller : m_childControllers) {
            controller.dispatchAttach(getActivity());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        for (ViewController controller : m_childControllers) {
            // Calls the controller's public onCreate directly, not a dispatch method; like
            // dispatchAttach, it stores the activity.
            controller.onCreate(getActivity());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        for (ViewController controller : m_childControllers) {
            controller.dispatchCreateView(view);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        for (ViewController controller : m_childControllers) {
            controller.dispatchResume();
        }
    }

    @Override
    public void onPause()
    {
        // Children pause before super.onPause(), the reverse of the order used by onResume.
        for (ViewController controller : m_childControllers) {
            controller.dispatchPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView()
    {
        for (ViewController controller : m_childControllers) {
            controller.dispatchDestroyView();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        for (ViewController controller : m_childControllers) {
            controller.dispatchDestroy();
        }
        super.onDestroy();
    }
}
