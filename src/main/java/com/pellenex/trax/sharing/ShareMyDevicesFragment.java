/*
 * Shows the user's devices that are neither shared with them nor pending and are not of type
 * "phone", each expandable to list the shares granted on it, with buttons to add a share or revoke
 * one. Trackers come from a TrackerHandler observer registered only between onResume and onPause.
 * Share records are loaded once in initData. Both go into the inner adapter, which shows a loading
 * row until both lists exist and then interleaves tracker rows with the sharee rows of expanded
 * trackers. While resumed, a one-second timer drops shares whose start time plus interval has
 * passed and refreshes the rows. Expansion state lives in m_openTrackerSet, which the fragment and
 * the adapter share.
 */
package com.pellenex.trax.sharing;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pellenex.trax.R;
import com.pellenex.trax.WTSApplication;
import com.pellenex.trax.core.data.model.TrackSharee;
import com.pellenex.trax.core.data.model.Tracker;
import com.pellenex.trax.core.handler.TrackerHandler;
import com.pellenex.trax.core.handler.TrackingHandler;
import com.pellenex.trax.foundation.OptimizedAdapter;
import com.pellenex.trax.foundation.util.BitmapCache;
import com.pellenex.trax.foundation.util.BitmapCoder;
import com.pellenex.trax.utils.WTSTypefaceFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class ShareMyDevicesFragment extends Fragment
{
	/**
	 * Request code passed to startActivityForResult in shareTracker and matched again in
	 * onActivityResult.
	 */
	private static final int RequestShareTracker = 1002;
	
	private TrackerHandler m_trackerHandler;
	private TrackerHandler.TrackerListObserver m_trackerObserver;

	/**
	 * IDs of expanded trackers. buildList reads it, tracker row clicks toggle it, and shares
	 * returned from the share screen add to it.
	 */
	private Set<String> m_openTrackerSet = new HashSet<String>();

	/**
	 * Shares granted by this user, sorted newest first by initData; null until that load
	 * completes. The timer swaps in filtered copies, and the adapter only ever receives copies.
	 */
	private List<TrackSharee> m_trackSharees;
	/**
	 * Set in onCreateView and cleared in onDestroyView; callbacks check it for null before use.
	 */
	private ShareMyDevicesAdapter m_listAdapter;
	/**
	 * Runs only between onResume and onPause.
	 */
	private Timer m_timer;
	
	private DialogFragment m_revokeDialogFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d("ShareDebug" , "ShareMyDevice onCreate");
		
		super.onCreate(savedInstanceState);
		
		WTSApplication app = (WTSApplication)getActivity().getApplication();
		// Kept so onResume and onPause can register and unregister the same observer.
		m_trackerHandler = app.getService().getTrackerHandler();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ListView listView = (ListView)inflater.inflate(R.layout.requests_sharing_list_main, container, false);
		
		Log.d("ShareDebug" , "ShareMyDevice onCreateView");
		
		ShareMyDevicesAdapter adapter = new ShareMyDevicesAdapter();
		
		listView.setAdapter(adapter);
		// The adapter doubles as the list's RecyclerListener, which setRecyclerListener requires
		// of its argument.
		listView.setRecyclerListener(adapter);
		
		m_listAdapter = adapter;
		
		return listView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		Log.d("ShareDebug" , "ShareMyDevice onCreated");
		
		super.onViewCreated(view, savedInstanceState);
		
		
		// Loading starts once the view and adapter exist, so the callback can hand its result
		// straight to the adapter.
		initData();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == RequestShareTracker)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				List<String> shareIDs = data.getStringArrayListExtra("ShareTrackerShareIDList");
				
				if (shareIDs != null && shareIDs.size() > 0)
				{
					// New shares go into the fragment's list only; the adapter picks them up when
					// onResume passes the list to setTrackSharees after the result returns.
					List<TrackSharee> trackSharees = m_trackSharees;
					
					WTSApplication application = (WTSApplication)getActivity().getApplication();
					TrackingHandler handler = application.getService().getTrackingHandler();
					
					for (String shareID : shareIDs)
					{
						TrackSharee sharee = null;
						// Long.valueOf throws NumberFormatException on a non-numeric ID; IDs of
						// zero or below are skipped.
						Long actualShareID = Long.valueOf(shareID);
						
						if (actualShareID > 0L)
							sharee = handler.existingTrackSharee(actualShareID);
							
						if (sharee != null)
						{
							// Inserting at index 0 keeps the newest-first order. If the load has
							// not finished, the list is null and only the tracker is marked open.
							if (trackSharees != null)
								trackSharees.add(0, sharee);
							// Opening the tracker shows the new share without the user having to
							// tap to expand it.
							m_openTrackerSet.add(sharee.getTrackerID());
						}
					}
				}
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		Log.d("ShareDebug" , "ShareMyDevice onResume");
		
		// A null list keeps the adapter on its loading row.
		if (m_listAdapter != null)
			m_listAdapter.setTrackSharees(m_trackSharees);
			
		m_trackerHandler.registerListObserver(getTrackerObserver());
		startUpdateTimer();
	}
	
	@Override
	public void onPause()
	{
		Log.d("ShareDebug" , "ShareMyDevice onPause");
		
		stopUpdateTimer();
		m_trackerHandler.unregisterListObserver(getTrackerObserver());
		// Unregistering must pass the same instance that was registered, so the field is cleared
		// only afterwards; the next onResume then builds a fresh observer.
		m_trackerObserver = null;
		
		super.onPause();
	}
	
	@Override
	public void onDestroyView()
	{
		Log.d("ShareDebug" , "ShareMyDevice onDestroyView");
		
		m_listAdapter = null;
		
		super.onDestroyView();
	}

	@Override
	public void onDestroy()
	{
		Log.d("ShareDebug" , "ShareMyDevice onDestroy");
		
		if (m_trackSharees != null)
		{
			if (m_trackSharees.size() == 0)
				m_trackSharees = null;
		}
		
		m_trackerHandler = null;
		
		super.onDestroy();
	}
	
	/**
	 * Builds the observer lazily and reuses that one instance until onPause clears it.
	 */
	private TrackerHandler.TrackerListObserver getTrackerObserver()
	{
		
		Log.d("ShareDebug" , "ShareMyDevice getTrackerObserver");
		
		if (m_trackerObserver == null)
		{
			m_trackerObserver  = new TrackerHandler.TrackerListObserver()
			{
				@Override
				public void willLoadTrackers()
				{
					Log.d("ShareDebug" , "WillLoadTrackers");
					// Null trackers send the adapter back to its loading row.
					m_listAdapter.setTrackers(null);
				}

				@Override
				public void didLoadTrackers(List<Tracker> allTrackers)
				{
					
					Log.d("ShareDebug" , "DidLoadTrackers! " + allTrackers.size());
					
					List<Tracker> trackers = new ArrayList<Tracker>();
					
					// Only trackers that are neither shared nor pending and not of type "phone"
					// reach the adapter.
					for (Tracker tracker : allTrackers)
					{
						if (!tracker.getShared() && !tracker.getPending())
						{
							if (!"phone".contentEquals(tracker.getType()))
							{
								trackers.add(tracker);
							}
						}
					}
					
					// Sorted by name with String.compareTo, which is case-sensitive, so "Zeta"
					// sorts before "alpha".
					Collections.sort(trackers, new Comparator<Tracker>()
					{
						@Override
						public int compare(Tracker lhs, Tracker rhs)
						{
							return lhs.getName().compareTo(rhs.getName());
						}
					});
					
					m_listAdapter.setTrackers(trackers);
				}
				
				@Override
				public void didAddTracker(Tracker tracker){}
				
				@Override
				public void willRemoveTracker(Tracker tracker){}
				
				@Override
				public void didUpdateTracker(Tracker tracker, Set<String> changes){}
			};
		}
		
		return m_trackerObserver;
	}
	
	private void startUpdateTimer()
	{
		// Cancels first, so a repeated onResume never leaves two timers running.
		stopUpdateTimer();
		
		m_timer = new Timer(false);
		
		// Fires at once and then every 1000 ms on the timer's own thread; list and view work is
		// posted to the view's thread.
		m_timer.scheduleAtFixedRate(new TimerTask()
		{
			@Override
			public void run()
			{
				// A cheap check on the timer thread that skips posting when there is nothing to
				// expire.
				if (m_trackSharees == null || m_trackSharees.size() == 0)
					return;
				
				getView().post(new Runnable()
				{
					@Override
					public void run()
					{
						// Read again on the view's thread, because the field may have changed
						// between the check and the post.
						List<TrackSharee> trackSharees = m_trackSharees;
						
						if (trackSharees == null || trackSharees.size() == 0)
							return;
							
						// Drop shares whose duration has run out
						List<TrackSharee> newSharees = new ArrayList<TrackSharee>();
						long now = new Date().getTime();
						
						for (int i = 0; i < trackSharees.size(); i++)
						{
							TrackSharee sharee = trackSharees.get(i);
							
							// A share is kept while its start time plus interval lies after now.
							// For example, dateTime 1,000,000 with an interval of 3,600,000 ms
							// stays until now reaches 4,600,000.
							if (sharee.getDateTime() + sharee.getTimeInterval().longValue() > now)
								newSharees.add(sharee);
						}
						
						// The field gets a new list, so the adapter's copy is untouched until it
						// is passed in below.
						m_trackSharees = newSharees;
						
						ShareMyDevicesAdapter adapter = m_listAdapter;
						
						if (adapter != null)
						{
							// Equal sizes mean nothing expired, so only the sharee rows are passed
							// to notifyDataUpdate. Otherwise the adapter gets the new list and
							// rebuilds its tracker-to-sharee map.
							if (trackSharees.size() == newSharees.size())
							{
								int itemCount = adapter.getCount();
								
								for (int i = 0; i < itemCount; i++)
								{
									if (adapter.getItem(i) instanceof TrackSharee)
										adapter.notifyDataUpdate(i);
								}
							}
							else
							{
								adapter.setTrackSharees(newSharees);
							}
						}
					}
				});
			}
		}, 0, 1000);
	}
	
	private void stopUpdateTimer()
	{
		if (m_timer != null)
		{
			// Timer.cancel discards all scheduled runs; a run already in progress may still post
			// its update.
			m_timer.cancel();
			m_timer = null;
		}
	}
	
	/**
	 * Asynchronous load of share records; the callback replaces m_trackSharees and feeds the
	 * adapter.
	 */
	private void initData()
	{
		WTSApplication application = (WTSApplication)getActivity().getApplication();
		TrackingHandler handler = application.getService().getTrackingHandler();
		
		handler.loadTrackSharee(new TrackingHandler.TrackShareeCallback()
		{
			@Override
			public void didCompleteRequest(List<TrackSharee> result, String errorMessage)
			{
				Log.d("ShareDebug" , "Result count: " + result);
				
				List<TrackSharee> trackSharees;
				
				if (result != null)
				{
					// Copied so sorting does not reorder the handler's list. The comparator puts
					// rhs before lhs, so dateTime 200 sorts ahead of 100 (newest first).
					trackSharees = new ArrayList<TrackSharee>(result);
					
					Collections.sort(trackSharees, new Comparator<TrackSharee>()
					{
						@Override
						public int compare(TrackSharee lhs, TrackSharee rhs)
						{
							return Long.compare(rhs.getDateTime(), lhs.getDateTime());
						}
					});
					
				}
				else
				{
					// On failure an empty list is used, so the adapter leaves its loading state
					// and shows trackers with no shares instead of spinning.
					trackSharees = new ArrayList<TrackSharee>(0);
					
					Log.d("ShareDebug" , "ErrorMessage: " + errorMessage);
					Log.d("ShareDebug" , "WTF SOMETHING WHEN WRONG");
				}
				
				m_trackSharees = trackSharees;
					
				if (m_listAdapter != null)
					m_listAdapter.setTrackSharees(trackSharees);
			}
		});
	}
	
	/**
	 * Opens ShareTrackerActivity for one tracker with the emails of its current sharees. When it
	 * already has sharees, it also passes the first one's interval in minutes and marks that
	 * duration as fixed. The new share IDs come back through onActivityResult.
	 */
	private void shareTracker(String trackerID, List<TrackSharee> trackSharees)
	{
		RequestsAndSharingActivity activity = (RequestsAndSharingActivity)getActivity();
		
		// The inner intent is copied into a new one; both target ShareTrackerActivity.
		Intent intent = new Intent(new Intent(activity, ShareTrackerActivity.class));
		
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		ArrayList<String> shareeEmail = new ArrayList<String>();
		
		for (int i = 0; i < trackSharees.size(); i++)
			shareeEmail.add(trackSharees.get(i).getEmailAddress());
		
		intent.putExtra("ShareTrackerID", trackerID);
		intent.putStringArrayListExtra("ShareTrackerEmailList", shareeEmail);
		
		if (shareeEmail.size() > 0)
		{
			// Integer division on the unboxed Long: 1,800,000 ms gives 30, and 90,000 ms gives 1.
			intent.putExtra("ShareTrackerShareDuration", trackSharees.get(0).getTimeInterval() / 60000L);
			intent.putExtra("ShareTrackerIsShareDurationFixed", true);
		}
			
		startActivityForResult(intent, RequestShareTracker);
	}

	/**
	 * Asks for confirmation first; only the positive button goes on to confirmRevokeShare.
	 */
	private void revokeShare(final TrackSharee sharee)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		
		builder.setTitle(R.string.share_my_devices_revoke_confirm_title);
		builder.setMessage(R.string.share_my_devices_revoke_confirm_message);
		
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				confirmRevokeShare(sharee);
			}
		});
		
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		
		builder.show();
	}
	
	/**
	 * Shows the activity's loader and hides it in the callback whatever the outcome. On success
	 * the sharee is removed from the fragment's list, matched by equals, and the adapter is
	 * refreshed. On failure an error dialog appears only while the view still exists.
	 */
	private void confirmRevokeShare(final TrackSharee sharee)
	{
		final RequestsAndSharingActivity activity = (RequestsAndSharingActivity)getActivity();
		
		activity.showLoader();
		
		WTSApplication application = (WTSApplication)activity.getApplication();
		TrackingHandler handler = application.getService().getTrackingHandler();
		
		handler.cancelMyShareTracker(sharee, new TrackingHandler.ShareTrackerCallback()
		{
			@Override
			public void didCompleteRequest(boolean success, String errorMessage, String serverMessage)
			{
				activity.hideLoader();
				
				if (success)
				{
					if (m_trackSharees != null)
					{
						m_trackSharees.remove(sharee);
						
						if (m_listAdapter != null)
							m_listAdapter.setTrackSharees(m_trackSharees);
					}
				}
				else
				{
					if (m_listAdapter != null)
					{
						activity.showAlertDialog(getString(R.string.error), errorMessage);
					}
				}
			}
		});
	}
	
	/**
	 * Caches the child views of a sharee row; createView stores it as the row's tag and updateView
	 * reads it back.
	 */
	private static class ShareeViewHolder
	{
		public ImageView imageView;
		public TextView name;
		public TextView time;
		public View revokeButton;
		public View divider;
	}
	
	/**
	 * Same tag-based cache for a tracker header row.
	 */
	private static class TrackerViewHolder
	{
		public View holder;
		public View expandIcon;
		public View collapseIcon;
		public TextView label;
		public TextView sublabel;
		public View shareButton;
		public View divider;
	}
	
	/**
	 * Flattens trackers and sharees into m_list, which holds Tracker objects, TrackSharee objects
	 * or Integer markers for the empty and loading rows. createView inflates a row for each view
	 * type, and updateView binds data and click handlers to it.
	 */
	private class ShareMyDevicesAdapter extends OptimizedAdapter
	{
		/**
		 * These constants serve both as view type values, which must stay within 0 to
		 * getViewTypeCount() - 1, and as the Integer markers stored in m_list.
		 */
		private static final int TypeTracker = 0;
		private static final int TypeSharee = 1;
		private static final int TypeEmpty = 2;
		private static final int TypeLoading = 3;
		
		/**
		 * A 24dp photo edge in pixels; for example, density 2.0 gives 48.
		 */
		final int SizePhoto;
		
		private LayoutInflater m_inflater;
		
		private Typeface m_robotoNormal;
		private Typeface m_robotoItalic;
		
		private List<Tracker> m_trackerList;
		private List<TrackSharee> m_trackShareeList;
		/**
		 * Maps each listed tracker ID to its sharees. buildList rebuilds it only after data
		 * changes, and tracker rows read their share counts from it.
		 */
		private Map<String, List<TrackSharee>> m_trackShareeMap;
		
		private List<Object> m_list;
		
		private BitmapCache m_bitmapCache;
		
		/**
		 * Set by both setters so buildList recomputes the map; expand/collapse calls buildList
		 * without it and reuses the existing map.
		 */
		private boolean m_shouldProcessData;
		
		public ShareMyDevicesAdapter()
		{
			Context context = getActivity();
			Resources res = context.getResources();
			
			m_bitmapCache = new BitmapCache();
			SizePhoto = Math.round(24 * res.getDisplayMetrics().density);
			
			m_inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			m_robotoNormal = WTSTypefaceFactory.getTypeFaceForId(context, WTSTypefaceFactory.ROBOTO_REGULAR);
			m_robotoItalic = WTSTypefaceFactory.getTypeFaceForId(context, WTSTypefaceFactory.ROBOTO_ITALIC);

			m_trackShareeMap = new HashMap<String, List<TrackSharee>>();
			
			m_list = new ArrayList<Object>();
			// Starts on the loading row until both trackers and sharees arrive.
			m_list.add(TypeLoading);
		}
		
		public void setTrackers(List<Tracker> trackers)
		{
			if (trackers != null)
			{
				// Copied so later changes to the caller's list do not reach the adapter.
				trackers = new ArrayList<Tracker>(trackers);
				Log.d("ShareDebug" , "ShareMyDeviceFragment set trackers: " + trackers.size());
			}
			else
				Log.d("ShareDebug" , "List IS NULLL");
			
			m_trackerList = trackers;
			m_shouldProcessData = true;
			buildList();
		}
		
		public void setTrackSharees(List<TrackSharee> trackSharees)
		{
			if (trackSharees != null)
				trackSharees = new ArrayList<TrackSharee>(trackSharees);
			
			// The sharee set changed, so cached photos are dropped; updateView decodes them again
			// on demand.
			m_bitmapCache.clearCache();
			m_trackShareeList = trackSharees;
			m_shouldProcessData = true;
			buildList();
		}

		private void buildList()
		{
			Log.d("ShareDebug" , "BUILDING LIST");
			
			List<Tracker> trackerList = m_trackerList;
			List<TrackSharee> trackShareeList = m_trackShareeList;
			Map<String, List<TrackSharee>> trackShareeMap = m_trackShareeMap;
			List<Object> list = m_list;
			
			list.clear();
			
			// Both lists must be non-null; until then a single loading row shows. An empty tracker
			// list gives a single empty row, whatever the shares.
			if (trackerList != null && trackShareeList != null)
			{
				if (trackerList.size() == 0)
				{
					list.add(TypeEmpty);
				}
				else
				{
					if (m_shouldProcessData)
					{
						m_shouldProcessData = false;
						
						trackShareeMap.clear();

						for (Tracker tracker : trackerList)
							trackShareeMap.put(tracker.getTrackerID(), new ArrayList<TrackSharee>());
							
						// Sharees whose tracker is not in the filtered tracker list are silently
						// dropped.
						for (TrackSharee sharee : trackShareeList)
						{
							String trackerID = sharee.getTrackerID();
							List<TrackSharee> mappedList = trackShareeMap.get(trackerID);
							
							if (mappedList != null)
								mappedList.add(sharee);
						}
					}
	
					// Example: trackers A and B, with A open and holding sharees s1 and s2, give
					// m_list = [A, s1, s2, B].
					for (Tracker tracker : trackerList)
					{
						list.add(tracker);
						
						String trackerID = tracker.getTrackerID();
						
						if (m_openTrackerSet.contains(trackerID))
						{
							List<TrackSharee> mappedList = trackShareeMap.get(trackerID);
							
							for (TrackSharee sharee : mappedList)
								list.add(sharee);
						}
					}
				}
			}
			else
			{
				list.add(TypeLoading);
			}
			
			notifyDataSetChanged();
		}
		
		/**
		 * Rows are not selectable as a whole; interaction goes through the click listeners inside
		 * each row.
		 */
		@Override
		public boolean areAllItemsEnabled()
		{
			return false;
		}

		@Override
		public boolean isEnabled(int position)
		{
			return false;
		}

		@Override
		public int getCount()
		{
			return m_list.size();
		}

		@Override
		public Object getItem(int pos)
		{
			return m_list.get(pos);
		}

		@Override
		public long getItemId(int position)
		{
			// The position doubles as the ID, so IDs are not stable across rebuilds.
			return position;
		}
		
		@Override
		public int getViewTypeCount()
		{
			return 4;
		}
		
		@Override
		public int getItemViewType(int position)
		{
			// Integer markers return their own value; anything else yields -1.
			int response = -1;

			Object object = m_list.get(position);

			if (object instanceof Tracker)
				response = TypeTracker;
			else if (object instanceof TrackSharee)
				response = TypeSharee;
			else if (object instanceof Integer)
				response = (Integer)object;
			
			return response;
		}

		@Override
		public View createView(int position, ViewGroup parent)
		{
			int type = getItemViewType(position);
			View view = null;
			
			if (type == TypeEmpty || type == TypeLoading)
			{
				view = m_inflater.inflate(R.layout.requests_sharing_empty_list_row, null);
				
				TextView textView = (TextView)view.findViewById(R.id.requests_sharing_empty_list_textview);
				View progressBar = view.findViewById(R.id.requests_sharing_empty_list_progressbar);
				
				textView.setTypeface(m_robotoItalic);
				
				if (type == TypeEmpty)
				{
					textView.setText(R.string.share_my_devices_data_none);
					progressBar.setVisibility(View.GONE);
				}
				else if (type == TypeLoading)
				{
					textView.setText(R.string.share_my_devices_data_loading);
					progressBar.setVisibility(View.VISIBLE);
				}
			}
			else if (type == TypeTracker)
			{
				TrackerViewHolder holder = new TrackerViewHolder();
				
				view = m_inflater.inflate(R.layout.share_my_devices_header, null);
				
				holder.holder = view.findViewById(R.id.share_my_devices_holder);
				holder.expandIcon = view.findViewById(R.id.share_my_devices_expand);
				holder.collapseIcon = view.findViewById(R.id.share_my_devices_collapse);
				holder.label = (TextView)view.findViewById(R.id.share_my_devices_label);
				holder.label.setTypeface(m_robotoNormal);
				holder.sublabel = (TextView)view.findViewById(R.id.share_my_devices_sublabel);
				holder.sublabel.setTypeface(m_robotoItalic);
				holder.shareButton = view.findViewById(R.id.share_my_devices_share);
				holder.divider = view.findViewById(R.id.share_my_devices_divider);
				
				view.setTag(holder);
			}
			else if (type == TypeSharee)
			{
				ShareeViewHolder holder = new ShareeViewHolder();
				
				view = m_inflater.inflate(R.layout.share_my_devices_row, null);
				
				view.findViewById(R.id.share_my_devices_img_bg).getBackground().setColorFilter(0xFF999999, PorterDuff.Mode.SRC_ATOP);
				
				holder.imageView = (ImageView)view.findViewById(R.id.share_my_devices_img);
				holder.name = (TextView)view.findViewById(R.id.share_my_devices_name);
				holder.name.setTypeface(m_robotoNormal);
				holder.time = (TextView)view.findViewById(R.id.share_my_devices_time);
				holder.time.setTypeface(m_robotoItalic);
				holder.revokeButton = view.findViewById(R.id.share_my_devices_revoke_btn);
				holder.divider = view.findViewById(R.id.share_my_devices_divider);
				
				view.setTag(holder);
			}
			
			return view;
		}

		@Override
		public void updateView(final int position, View view)
		{
			int type = getItemViewType(position);

			if (type == TypeSharee)
			{
				ShareeViewHolder holder = (ShareeViewHolder)view.getTag();
				
				final TrackSharee sharee = (TrackSharee)getItem(position);
				String shareeID = String.valueOf(sharee.getShareeID());
				BitmapCache bitmapCache = m_bitmapCache;
				
				// Photos are cached under the sharee ID as a string. On a miss they are decoded at
				// SizePhoto square and cached, and a null or empty photo falls back to the
				// placeholder image.
				Bitmap photo = bitmapCache.loadFromCache(shareeID);
				
				if (photo == null)
				{
					byte[] rawPhoto = sharee.getPhoto();
					
					if (rawPhoto != null && rawPhoto.length > 0)
					{
						photo = BitmapCoder.createBitmap(rawPhoto, SizePhoto, SizePhoto);
						bitmapCache.addToCache(shareeID, photo);
					}
				}
				
				if (photo != null)
					holder.imageView.setImageBitmap(photo);
				else
					holder.imageView.setImageResource(R.drawable.sidebarmenu_pic_placeholder);
				
				String username;
				String firstName = sharee.getFirstName();
				String lastName = sharee.getLastName();
				
				// Name fallback: "first last", then either name alone, then the email. For emails
				// with that device suffix, only the part before "@" is shown.
				if (firstName != null && firstName.length() > 0 && lastName != null && lastName.length() > 0)
				{
					username = String.format("%s %s", firstName, lastName);
				}
				else if (firstName != null && firstName.length() > 0)
				{
					username = firstName;
				}
				else if (lastName != null && lastName.length() > 0)
				{
					username = lastName;
				}
				else
				{
					String email = sharee.getEmailAddress();
					
					if (email != null && email.contains("@devices.example"))
						email = email.split("@")[0];
						
					username = email;
				}
				
				holder.name.setText(username);
				// The time text is cleared on every bind.
				holder.time.setText("");
				
				holder.revokeButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						revokeShare(sharee);
					}
				});
				
				boolean isTop;
				
				// A sharee row always follows its tracker in m_list, so position - 1 is never
				// below zero here.
				if (getItemViewType(position - 1) == TypeTracker)
					isTop = true;
				else
					isTop = false;
				
				boolean isBottom;
				
				// The last row, or a row followed by a tracker, closes the group; a lone sharee is
				// both top and bottom and gets the single background.
				if (position == getCount() - 1 || getItemViewType(position + 1) == TypeTracker)
					isBottom = true;
				else
					isBottom = false;
				
				int paddingLeft = view.getPaddingLeft();
				int paddingTop = view.getPaddingTop();
				int paddingRight = view.getPaddingRight();
				int paddingBottom = view.getPaddingBottom();
				
				if (isTop || isBottom)
				{
					// Top only gives the top drawable, bottom only the bottom drawable, and both
					// the single drawable; neither falls to the middle drawable below.
					if (!isTop)
						view.setBackgroundResource(R.drawable.ui_list_expand_bottom);
					else if (!isBottom)
						view.setBackgroundResource(R.drawable.ui_list_expand_top);
					else
						view.setBackgroundResource(R.drawable.ui_list_expand_single);
				}
				else
				{
					view.setBackgroundResource(R.drawable.ui_list_expand_middle);
				}
				
				// Setting a background resource resets the padding
				view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

				holder.divider.setVisibility(isBottom ? View.INVISIBLE : View.VISIBLE);
			}
			else if (type == TypeTracker)
			{
				TrackerViewHolder holder = (TrackerViewHolder)view.getTag();

				final Tracker tracker = (Tracker)getItem(position);
				final String trackerID = tracker.getTrackerID();
				// buildList created an entry for every tracker in m_list, so the lookup finds a
				// list here.
				final List<TrackSharee> trackSharees = m_trackShareeMap.get(trackerID);
				
				final int trackShareeSize = trackSharees.size();
				// A tracker counts as open only if it is in the set and has sharees, so an ID left
				// in the set after its shares expired shows as collapsed.
				final boolean isOpen = (m_openTrackerSet.contains(trackerID) && trackShareeSize > 0);
				
				holder.label.setText(tracker.getName());
				holder.collapseIcon.setVisibility(isOpen ? View.VISIBLE : View.GONE);
				holder.expandIcon.setVisibility(isOpen ? View.GONE : View.VISIBLE);
				
				View.OnClickListener expandCollapseListener = null;
				
				if (trackShareeSize > 0)
				{
					expandCollapseListener = new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Toggles expansion and rebuilds the rows from the existing map,
							// without recomputing it.
							boolean wasOpen = m_openTrackerSet.contains(trackerID);
							
							if (wasOpen)
								m_openTrackerSet.remove(trackerID);
							else
								m_openTrackerSet.add(trackerID);
								
							buildList();
						}
					};
					
					if (trackShareeSize > 1)
						holder.sublabel.setText(getString(R.string.share_my_devices_shared_many, trackShareeSize));
					else
						holder.sublabel.setText(getString(R.string.share_my_devices_shared_one));
				}
				else
				{
					holder.sublabel.setText(getString(R.string.share_my_devices_shared_none));
				}
					
				// With no sharees the listener is null and clicking is disabled, so the header
				// does nothing.
				holder.holder.setOnClickListener(expandCollapseListener);
				holder.holder.setClickable(expandCollapseListener != null);
				
				holder.shareButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Passes the sharee list captured at bind time, as used by shareTracker
						// for emails and duration.
						shareTracker(trackerID, trackSharees);
					}
				});
				
				// The divider is hidden under an open tracker, whose sharees follow it, and on the
				// last row.
				holder.divider.setVisibility(!isOpen && position < getCount() - 1 ? View.VISIBLE : View.INVISIBLE);
			}
		}
	}
	
}
