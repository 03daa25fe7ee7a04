package com.pellenex.trax.foundation.controller;

import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;
import android.view.View;

/**
 * A piece of a fragment's screen logic that follows the fragment's lifecycle. The owning
 * BaseControllerFragment calls the public dispatch* methods, which run the protected hooks.
 */
public abstract class ViewController
{
    private FragmentActivity m_activity;

    public void onCreate(FragmentActivity activity)
    {
        m_activity = activity;
    }

    protected void onCreateView(View rootView)
    {
    }

    protected void onResume()
    {
    }

    protected void onPause()
    {
    }

    protected void onDestroyView()
    {
    }

    protected void onDestroy()
    {
    }

    public FragmentActivity getActivity()
    {
        return m_activity;
    }

    public Resources getResources()
    {
        return m_activity.getResources();
    }

    // MARK: - Dispatch (called by BaseControllerFragment)

    /** A retained fragment keeps its controllers across activity re-creation. */
    public void dispatchAttach(FragmentActivity activity)
    {
        m_activity = activity;
    }

    public void dispatchCreateView(View rootView)
    {
        onCreateView(rootView);
    }

    public void dispatchResume()
    {
        onResume();
    }

    public void dispatchPause()
    {
        onPause();
    }

    public void dispatchDestroyView()
    {
        onDestroyView();
    }

    public void dispatchDestroy()
    {
        onDestroy();
    }
}
