/*
 * Shows the signed-in user's pending tracking requests, newest first, and lets them grant or deny
 * each one from its row. Loading starts once the view exists: the handler callback keeps only
 * requests in the requested status, sorts them, stores them in the fragment's shared list and
 * hands that list to the adapter. The adapter holds either request objects or a single Integer
 * marker for the loading or empty row, and it picks the row layout from that. Granting or denying
 * calls the tracking handler, and on success removes the request from the shared list, refreshes
 * the adapter and marks all track-request notifications as read.
 */
package com.pellenex.trax.sharing;

import android.content.Context;
import android.content.DialogInterface;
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
import com.pellenex.trax.core.data.model.TrackRequest;
import com.pellenex.trax.core.data.notification.NotificationInfo;
import com.pellenex.trax.core.handler.NotificationHandler;
import com.pellenex.trax.core.handler.TrackingHandler;
import com.pellenex.trax.core.tools.Profiler;
import com.pellenex.trax.foundation.OptimizedAdapter;
import com.pellenex.trax.foundation.util.BitmapCache;
import com.pellenex.trax.foundation.util.BitmapCoder;
import com.pellenex.trax.utils.WTSTypefaceFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TrackRequestsFragment extends Fragment {

	/**
	 * Null before onCreateView and after onDestroyView; each asynchronous callback checks it so a
	 * result that arrives after the view is gone touches no views.
	 */
	private TrackRequestsAdapter m_trackRequestAdapter;
	/**
	 * Filtered and sorted requests from the last load, or null while nothing has loaded yet, which
	 * the adapter shows as the loading row.
	 */
	private List<TrackRequest> m_trackRequests;
	private DialogFragment m_rejectDialogFragment;

	/**
	 * Only requests whose status matches this text exactly are listed; any other status is dropped
	 * in initData.
	 */
	private static final String StatusRequested = "REQUESTED";
	
	/**
	 * Read by the adapter to decide whether a row's name is drawn bold (notification unread) or
	 * normal.
	 */
	private NotificationHandler m_notifHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WTSApplication app = (WTSApplication) getActivity().getApplicationContext();
		app.analyticsPageView("Fragment Track Request");
		m_notifHandler = app.getService().getNotificationHandler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout root must be a ListView, since the cast here fails for any other root type.
		ListView v = (ListView) inflater.inflate(R.layout.requests_sharing_list_main, container, false);

		TrackRequestsAdapter adapter = new TrackRequestsAdapter();
		v.setAdapter(adapter);
		// The adapter is also the recycler listener, so it is told when rows leave the screen.
		v.setRecyclerListener(adapter);

		m_trackRequestAdapter = adapter;

		return v;
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		initData();
	}

	@Override
	public void onResume() {
		if (m_trackRequestAdapter != null) {
			// Re-pushes the stored list to a newly built adapter; if loading has not finished the
			// list is still null and the loading row stays.
			m_trackRequestAdapter.setTrackRequests(m_trackRequests);
		}
		Profiler.passScreen("Track requests");
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// Dropping the adapter here makes late callbacks skip their UI updates and error dialogs.
		m_trackRequestAdapter = null;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		
		m_notifHandler = null;
		
		// An empty list is reset to null so a later onResume shows the loading row instead of the
		// empty row; a non-empty list is kept.
		if (m_trackRequests != null && m_trackRequests.size() == 0) {
			m_trackRequests = null;
		}

		super.onDestroy();
	}

	private void initData() {
		WTSApplication app = (WTSApplication) getActivity().getApplication();

		TrackingHandler trackingHandler = app.getService().getTrackingHandler();

		// The callback may run after onResume, so it both stores the result and updates the
		// adapter if one exists.
		trackingHandler.loadTrackRequest(new TrackingHandler.TrackRequestCallBack() {
			@Override
			public void didCompleteRequest(List<TrackRequest> requests, String errorMessage) {
				Log.d("ALDER", "Get into request callback");
				
				List<TrackRequest> result;
				
				// A null list from the handler is treated as "no requests": an empty list is
				// stored, which the adapter shows as the empty row, not the loading row.
				if (requests != null) {
					result = new ArrayList<TrackRequest>();
					
					for (TrackRequest req : requests) {
						
						if (req.getStatus().contentEquals(StatusRequested)) {
							result.add(req);
						}
					}
					
					// Newest requests first
					Collections.sort(result, new Comparator<TrackRequest>() {
						@Override
						public int compare(TrackRequest lhs, TrackRequest rhs) {
							// Passing rhs first reverses the natural order, so stamps 100 and 200
							// sort as 200, 100.
							return Long.compare(rhs.getDateStamp(), lhs.getDateStamp());
						}
					});
					
				} else {
					result = new ArrayList<TrackRequest>(0);
				}
				
				m_trackRequests = result;

				if (m_trackRequestAdapter != null) {
					m_trackRequestAdapter.setTrackRequests(result);
				}
			}
		});
	}

	/**
	 * Asks the user to confirm first; only the Yes button goes on to the actual denial, and No
	 * just closes the dialog.
	 */
	private void rejectPermission(final TrackRequest request) {
		if (m_rejectDialogFragment == null) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
			// set title
			alertDialogBuilder.setTitle(getString(R.string.track_requests_deny_confirm_title));
			// set message
			alertDialogBuilder.setMessage(getString(R.string.track_requests_deny_confirm_message));
			// set positive button
			alertDialogBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					confirmRejectPermission(request);
					dialog.dismiss();
				}
			});
			// set negative button
			alertDialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();

			// show it
			alertDialog.show();
		}
	}

	private void confirmRejectPermission(final TrackRequest request) {
		// Requires the hosting activity to be a RequestsAndSharingActivity, which owns the loader
		// and the error dialog.
		final RequestsAndSharingActivity activity = (RequestsAndSharingActivity) getActivity();
		activity.showLoader();
		WTSApplication app = (WTSApplication) activity.getApplicationContext();
		TrackingHandler trackingHandler = app.getService().getTrackingHandler();
		trackingHandler.denyTrackingPermission(request, new TrackingHandler.TrackingPermissionCallBack() {
			
			@Override
			public void didCompleteRequest(boolean success, String errorMessage, String serverMessage) {
				activity.hideLoader();

				if (success) {
					// Removal relies on equals, so it finds the request when the same instance
					// from the stored list is passed in, as the row listeners do.
					m_trackRequests.remove(request);

					if (m_trackRequestAdapter != null) {
						m_trackRequestAdapter.setTrackRequests(m_trackRequests);
						sendTrackRequestNotificationReadStatus();
					}
				} else {
					if (m_trackRequestAdapter != null) {
						// The error is only shown while the view still exists; otherwise the
						// failure passes silently.
						activity.showAlertDialog(getString(R.string.error), errorMessage);
					}
				}

			}
		});
	}
	
	
	/**
	 * Logs the page view again and then marks every track-request notification as read, passing no
	 * completion callback.
	 */
	public void sendTrackRequestNotificationReadStatus() {
        WTSApplication app = (WTSApplication) getActivity().getApplicationContext();
        app.analyticsPageView("Fragment Track Request");
        NotificationHandler handler = app.getService().getNotificationHandler();
        handler.updateAllTrackRequestNotificationsToReadStatus(null);
    }

	private void allowPermission(final TrackRequest request) {
		final RequestsAndSharingActivity activity = (RequestsAndSharingActivity) getActivity();
		activity.showLoader();

		WTSApplication app = (WTSApplication) activity.getApplicationContext();
		TrackingHandler trackingHandler = app.getService().getTrackingHandler();
		trackingHandler.grantTrackingPermission(request, new TrackingHandler.TrackingPermissionCallBack() {
			@Override
			public void didCompleteRequest(boolean success, String errorMessage, String serverMessage) {
				activity.hideLoader();

				if (success) {
					// Same success path as a denial: drop the row, refresh, then clear unread
					// state.
					m_trackRequests.remove(request);

					if (m_trackRequestAdapter != null) {
						m_trackRequestAdapter.setTrackRequests(m_trackRequests);
						sendTrackRequestNotificationReadStatus();
					}
				} else if (m_trackRequestAdapter != null) {
					activity.showAlertDialog(getString(R.string.error), errorMessage);
				}
			}
		});
	}

	private class TrackRequestsAdapter extends OptimizedAdapter {
		private static final int TypeRequest = 0;
		private static final int TypeEmpty = 1;
		private static final int TypeLoading = 2;

		private BitmapCache m_bitmapCache;
		private LayoutInflater m_inflater;
		/**
		 * Photo edge in pixels for 24 dp; at density 2.0 it is 48, and at 1.5 it is 36.
		 */
		private final int SizePhoto;
		/**
		 * Holds either TrackRequest rows or exactly one Integer marker (TypeLoading or TypeEmpty),
		 * never both kinds at once.
		 */
		private List<Object> m_data;

		private Typeface m_robotoNormal;
		private Typeface m_robotoItalic;
		private Typeface m_robotoBold;
		
		public TrackRequestsAdapter() {
			m_bitmapCache = new BitmapCache();

			Context context = getActivity();
			SizePhoto = Math.round(24 * context.getResources().getDisplayMetrics().density);

			m_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			m_robotoNormal = WTSTypefaceFactory.getTypeFaceForId(context, WTSTypefaceFactory.ROBOTO_REGULAR);
			m_robotoItalic = WTSTypefaceFactory.getTypeFaceForId(context, WTSTypefaceFactory.ROBOTO_ITALIC);
			m_robotoBold = WTSTypefaceFactory.getTypeFaceForId(context, WTSTypefaceFactory.ROBOTO_BOLD);
			
			m_data = new ArrayList<Object>();
			// Starts in the loading state until setTrackRequests is called.
			m_data.add(TypeLoading);
		}

		public void setTrackRequests(List<TrackRequest> requests) {
			// The cache is keyed by request ID, so it is emptied whenever the row set is replaced.
			m_bitmapCache.clearCache();

			m_data.clear();
			// Maps input to rows: null gives one loading row, an empty list one empty row, and
			// three requests give three request rows.
			if (requests == null) {
				m_data.add(TypeLoading);
			} else if (requests.size() > 0) {
				m_data.addAll(requests);
			} else {
				m_data.add(TypeEmpty);
			}

			notifyDataSetChanged();
		}

		public int getItemViewType(int position) {
			// An Integer marker returns its own value (1 or 2) and a request returns 0, which
			// keeps every type inside the range 0 to 2 that getViewTypeCount declares.
			int type = -1;
			Object object = getItem(position);

			if (object instanceof Integer) {
				type = (Integer) getItem(position);
			} else if (object instanceof TrackRequest) {
				type = TypeRequest;
			}

			return type;
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public int getCount() {
			return m_data.size();
		}

		@Override
		public Object getItem(int position) {
			return m_data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public boolean areAllItemsEnabled() {
			return false;
		}

		/**
		 * Rows never react to taps as list items; only the allow and deny buttons inside request
		 * rows do.
		 */
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public View createView(int position, ViewGroup parent) {
			// Marker rows get an empty holder; only request rows fill its fields, and updateView
			// only reads them for request rows.
			ItemHolder holder = new ItemHolder();;
			View v = null;
			
			int type = getItemViewType(position);

			if (type == TypeEmpty || type == TypeLoading) {
				v = m_inflater.inflate(R.layout.requests_sharing_empty_list_row, null);

				TextView text = (TextView) v.findViewById(R.id.requests_sharing_empty_list_textview);
				View loader = v.findViewById(R.id.requests_sharing_empty_list_progressbar);
				text.setTypeface(m_robotoItalic);

				if (type == TypeEmpty) {
					text.setText(R.string.track_requests_data_none);
					loader.setVisibility(View.GONE);
				} else if (type == TypeLoading) {
					text.setText(R.string.track_requests_data_loading);
					loader.setVisibility(View.VISIBLE);
				}
			} else if (type == TypeRequest) {
				v = m_inflater.inflate(R.layout.track_requests_row, null);

				holder.textLabel = (TextView) v.findViewById(R.id.track_requests_row_name);
				holder.imageView = (ImageView) v.findViewById(R.id.track_requests_row_img);
				holder.imageBG = v.findViewById(R.id.track_requests_row_img_bg);
				holder.allowButton = v.findViewById(R.id.track_requests_row_approve_btn);
				holder.rejectButton = v.findViewById(R.id.track_requests_row_deny_btn);
				holder.divider = v.findViewById(R.id.track_requests_row_divider);
			}
			
			v.setTag(holder);

			return v;
		}

		@Override
		public void updateView(int position, View v) {
			ItemHolder holder = (ItemHolder) v.getTag();

			int type = getItemViewType(position);
			
			if (type == TypeRequest) {
				final TrackRequest request = (TrackRequest) m_data.get(position);
				
				String id = String.valueOf(request.getRequestID());
				
				BitmapCache cache = m_bitmapCache;

				// On a cache miss the photo bytes are decoded to a SizePhoto square and cached; a
				// request without photo bytes caches nothing and falls back to the placeholder.
				Bitmap bitmap = cache.loadFromCache(id);

				if (bitmap == null) {
					byte[] data = request.getPhoto();
					if (data != null && data.length > 0) {
						bitmap = BitmapCoder.createBitmap(data, SizePhoto, SizePhoto);
						cache.addToCache(id, bitmap);
					}
				}

				if (bitmap != null) {
					holder.imageView.setImageBitmap(bitmap);
				} else {
					holder.imageView.setImageResource(R.drawable.sidebarmenu_pic_placeholder);
				}
				
				holder.imageBG.getBackground().setColorFilter(0xFF999999, PorterDuff.Mode.SRC_ATOP);
				
				String firstName = request.getFirstName();
				String lastName = request.getLastName();
				String name;
				
				// Name choice: "Ann" and "Lee" give "Ann Lee", "Ann" alone gives "Ann", and with
				// neither the email address is used.
				if (firstName != null && firstName.length() > 0 && lastName != null && lastName.length() > 0) {
					name = String.format("%s %s", firstName, lastName);
				} else if (firstName != null && firstName.length() > 0) {
					name = firstName;
				} else if (lastName != null && lastName.length() > 0) {
					name = lastName;
				} else {
					name = request.getEmailAddress();
					// Addresses containing this domain marker are cut to the part before the at
					// sign; other addresses are shown whole.
					if (name != null && name.contains("@app.example")) {
						name = name.split("@")[0];
					}
				}
				
				holder.textLabel.setText(name);
				
				Long notificationId = request.getNotificationID();
				
				NotificationInfo notification = null;
				
				if(notificationId!=null){
					notification = m_notifHandler.existingNotification(notificationId);
				}
				
				
				// Bold only when a notification is found for the request and it is still unread; a
				// missing ID or unknown notification shows normal text.
				if(notification==null || notification.getReadStatus()){
					holder.textLabel.setTypeface(m_robotoNormal);
				}
				else{
					holder.textLabel.setTypeface(m_robotoBold);
				}
				
				// Listeners are set again on each bind because recycled rows must act on the
				// request now shown, not an earlier one.
				holder.allowButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						allowPermission(request);
					}
				});

				holder.rejectButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						rejectPermission(request);
					}
				});

				// Hides the divider under the last row; with three rows, position 2 gets
				// INVISIBLE, which keeps its space.
				holder.divider.setVisibility(position < getCount() - 1 ? View.VISIBLE : View.INVISIBLE);
			}
		}
	}

	// Static Classes used as view holders

	private static class ItemHolder {

		/**
		 * Views found once in createView and reused by updateView through the row's tag, avoiding
		 * repeated findViewById calls.
		 */
		TextView textLabel;
		ImageView imageView;
		View imageBG;
		View allowButton;
		View rejectButton;
		View divider;
	}
}
