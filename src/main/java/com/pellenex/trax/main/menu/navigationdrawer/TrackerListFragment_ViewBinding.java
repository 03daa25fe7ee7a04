/*
 * Wires a TrackerListFragment's recycler view, throbber view and floating action button from an
 * inflated view tree, and later undoes that wiring. The constructor looks up each required view by
 * id and stores it on the target. It also installs a debounced click listener that forwards to the
 * target's handler. unbind clears those references and the listener, and it works only once: a
 * second call finds target null and throws.
 */
package com.pellenex.trax.main.menu.navigationdrawer;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pellenex.trax.R;

public class TrackerListFragment_ViewBinding<T extends TrackerListFragment> implements Unbinder {
  protected T target;

  /**
   * Holds the button so that unbind can detach its listener.
   */
  private View view2131689880;

  @UiThread
  public TrackerListFragment_ViewBinding(final T target, View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.fragment_tracker_list_recycler_view, "field 'recyclerView'", RecyclerView.class);
    target.throbberView = Utils.findRequiredView(source, R.id.fragment_tracker_list_throbber_view, "field 'throbberView'");
    view2131689880 = Utils.findRequiredView(source, R.id.fragment_tracker_list_fab, "method 'onFloatingActionButtonClicked'");
    // DebouncingOnClickListener drops further clicks until it re-enables itself, so a rapid double
    // tap runs the handler once.
    view2131689880.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFloatingActionButtonClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.recyclerView = null;
    target.throbberView = null;

    view2131689880.setOnClickListener(null);
    view2131689880 = null;

    this.target = null;
  }
}
