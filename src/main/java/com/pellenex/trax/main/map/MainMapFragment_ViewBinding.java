/*
 * Binds MainMapFragment's views and click handlers from its inflated layout, in the form
 * ButterKnife.bind looks up for that fragment, and removes them again on unbind.
 */
package com.pellenex.trax.main.map;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.pellenex.trax.R;

public class MainMapFragment_ViewBinding<T extends MainMapFragment> implements Unbinder {
  protected T target;

  private View fabProximityView;
  private View fabGeofenceView;
  private View fabMyLocationView;

  /**
   * Each lookup requires its view to exist, so a layout missing any of these IDs fails here rather
   * than later; the three buttons get debounced listeners that call the fragment's click methods.
   */
  @UiThread
  public MainMapFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.bottombar_view_container, "field 'm_bottomDrawer'");
    target.m_bottomDrawer = view;
    target.fabMenu = Utils.findRequiredViewAsType(source, R.id.fab_menu, "field 'fabMenu'", FloatingActionMenu.class);
    view = Utils.findRequiredView(source, R.id.fab_proximity, "field 'fabProximity' and method 'onProximityFabClicked'");
    target.fabProximity = Utils.castView(view, R.id.fab_proximity, "field 'fabProximity'", FloatingActionButton.class);
    fabProximityView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onProximityFabClicked(
        );
      }
    });
    view = Utils.findRequiredView(source, R.id.fab_geofence, "method 'onGeofenceFabClicked'");
    fabGeofenceView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onGeofenceFabClicked(
        );
      }
    });
    view = Utils.findRequiredView(source, R.id.fab_my_location, "method 'onMyLocationFabClicked'");
    fabMyLocationView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMyLocationFabClicked(
        );
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // unbind may run only once: the first call clears target at its end, so a second call throws.
    // Clearing the listeners as well as the fields lets the views drop their references to the
    // fragment.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.m_bottomDrawer = null;
    target.fabMenu = null;
    target.fabProximity = null;

    fabProximityView.setOnClickListener(null);
    fabProximityView = null;
    fabGeofenceView.setOnClickListener(null);
    fabGeofenceView = null;
    fabMyLocationView.setOnClickListener(null);
    fabMyLocationView = null;

    this.target = null;
  }
}
