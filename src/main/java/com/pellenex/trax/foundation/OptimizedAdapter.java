/*
 * List adapter that keeps a two-way map between positions and their bound row views, so one row
 * can be rebound without a full refresh. getView inflates only when no recycled view is passed,
 * records the mapping and binds through updateView. When the list scraps a view, its mapping is
 * dropped and recycleView is called; this needs the adapter to be registered as the list's
 * RecyclerListener.
 */
package com.pellenex.trax.foundation;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.HashMap;
import java.util.Map;

public abstract class OptimizedAdapter extends BaseAdapter implements AbsListView.RecyclerListener {

	private final SparseArray<View> m_viewArray = new SparseArray<>();
	private final Map<View, Integer> m_viewToIndexMap = new HashMap<>();

	@Override
	public void notifyDataSetChanged() {

		// Positions may shift after a data change, so the old position-to-view pairs are cleared
		// before the list rebinds.
		m_viewArray.clear();
		m_viewToIndexMap.clear();
		super.notifyDataSetChanged();
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = createView(position, parent);
		}

		m_viewArray.put(position, convertView);
		m_viewToIndexMap.put(convertView, position);
		updateView(position, convertView);
		return convertView;
	}

	@Override
	public final void onMovedToScrapHeap(View view) {

		Integer positionRaw = m_viewToIndexMap.get(view);
		// A view this adapter never bound, or one cleared by notifyDataSetChanged, is ignored.
		if (positionRaw == null) {
			return;
		}

		int position = positionRaw;
		m_viewArray.remove(position);
		m_viewToIndexMap.remove(view);
		recycleView(position, view);
	}

	public abstract View createView(int position, ViewGroup parent);
	public abstract void updateView(int position, View view);
	protected void recycleView(int position, View view) {}

	/**
	 * Rebinds a single row; if the position has no bound view, for example because it is off
	 * screen, nothing happens.
	 */
	public void notifyDataUpdate(int position) {

		View view  = m_viewArray.get(position);
		if (view != null) {
			updateView(position, view);
		}
	}
}
