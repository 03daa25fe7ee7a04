/*
 * Shows the people currently allowed to track the user as a list, each row with a photo, a name
 * and a revoke button. Once the view exists, initData asks the tracking handler for requests
 * asynchronously. Its callback keeps only ALLOWED requests, sorts them newest first, caches them
 * in m_trackRequests and hands them to the adapter. The adapter holds one loading marker, one
 * empty marker or the requests themselves. Tapping revoke opens a confirmation dialog, and a
 * confirmed revoke calls the handler, then removes the request from the cached list and refreshes
 * the adapter. The cached list outlives the view, so onResume can refill a recreated adapter at
 * once.
 */
package com.pellenex.trax.sharing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pellenex.trax.R;
import com.pellenex.trax.WTSApplication;
import com.pellenex.trax.core.data.model.TrackRequest;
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

public class TrackingMeFragment extends Fragment {
    // static
    private static final String StatusAllowed = "ALLOWED";

    // instance
    private TrackingMeAdapter m_trackingMeAdapter;
    /**
     * Holds the last loaded and filtered list; null means nothing has loaded yet, which the
     * adapter shows as its loading row.
     */
    private List<TrackRequest> m_trackRequests;

    public TrackingMeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root of the inflated layout must be a ListView, since it is cast directly.
        ListView layout = (ListView) inflater.inflate(R.layout.requests_sharing_list_main, container, false);
        ((WTSApplication) getActivity().getApplication()).analyticsPageView("Fragment Tracking Me");

        TrackingMeAdapter adapter = new TrackingMeAdapter();
        layout.setAdapter(adapter);
        // The adapter is also registered for recycle callbacks, so it must implement the list's
        // recycler listener.
        layout.setRecyclerListener(adapter);
        m_trackingMeAdapter = adapter;
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts only once the view exists; the callback still checks the adapter field
        // because the view may be gone when the result arrives.
        initData();
    }

    @Override
    public void onResume() {
        if (m_trackingMeAdapter != null) {
            // Re-applies any list loaded earlier to the adapter, which otherwise starts in its
            // loading state after the view is recreated.
            m_trackingMeAdapter.setTrackRequests(m_trackRequests);
        }
        Profiler.passScreen("Tracking me");
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Dropping the adapter reference keeps late load or revoke callbacks from updating a list
        // that is no longer shown.
        m_trackingMeAdapter = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (m_trackRequests != null && m_trackRequests.size() == 0) {
            m_trackRequests = null; // reset reference for loading message
        }
        super.onDestroy();
    }

    private void initData() {
        WTSApplication application = (WTSApplication) getActivity().getApplication();
        TrackingHandler handler = application.getService().getTrackingHandler();

        handler.loadTrackRequest(new TrackingHandler.TrackRequestCallBack() {
            @Override
            public void didCompleteRequest(List<TrackRequest> result, String errorMessage) {
                List<TrackRequest> requests;
                // A null result is treated as a failure and becomes an empty list, so the user
                // sees the no-data row rather than an endless loading row.
                if (result != null) {
                    requests = new ArrayList<TrackRequest>();
                    // filter result based on status
                    for (TrackRequest request : result) {
                        if (request.getStatus().contentEquals(StatusAllowed)) {
                            requests.add(request);
                        }
                    }
                    // sort by date stamp, newest first
                    Collections.sort(requests, new Comparator<TrackRequest>() {
                        // The arguments are passed as rhs, lhs: for lhs 100 and rhs 200 the result
                        // is positive, so the request stamped 200 is placed first.
                        @Override
                        public int compare(TrackRequest lhs, TrackRequest rhs) {
                            // A larger stamp sorts first.
                            return Long.compare(rhs.getDateStamp(), lhs.getDateStamp());
                        }
                    });
                } else {
                    // on failure, use an empty list
                    requests = new ArrayList<TrackRequest>(0);
                }
                // The list is stored before the adapter check, so onResume can still show it if
                // the view is destroyed right now.
                m_trackRequests = requests;
                if (m_trackingMeAdapter != null) {
                    m_trackingMeAdapter.setTrackRequests(requests);
                }
            }
        });
    }

    /**
     * Asks for confirmation first; only the yes button goes on to the network revoke, and both
     * buttons close the dialog.
     */
    private void revokePermission(final TrackRequest request) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(getString(R.string.track_me_revoke_confirm_title));
        alertDialogBuilder.setMessage(getString(R.string.track_me_revoke_confirm_message));
        alertDialogBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                confirmRevokePermission(request);
                dialog.dismiss();
            }
        });
        alertDialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void confirmRevokePermission(final TrackRequest request) {
        // The hosting activity must be a RequestsAndSharingActivity, which supplies the loader and
        // the alert dialog used here.
        final RequestsAndSharingActivity activity = (RequestsAndSharingActivity) getActivity();
        activity.showLoader();

        WTSApplication application = (WTSApplication) activity.getApplicationContext();
        TrackingHandler handler = application.getService().getTrackingHandler();

        handler.revokeTrackingPermission(request, new TrackingHandler.TrackingPermissionCallBack() {
            @Override
            public void didCompleteRequest(boolean success, String errorMessage, String serverMessage) {
                // The loader is hidden on both success and failure.
                activity.hideLoader();
                if (success) {
                    // Removes the same request object that was passed to the dialog; if the list
                    // becomes empty, the adapter then shows its no-data row.
                    m_trackRequests.remove(request);
                    if (m_trackingMeAdapter != null) {
                        m_trackingMeAdapter.setTrackRequests(m_trackRequests);
                    }
                } else if (m_trackingMeAdapter != null) {
                    activity.showAlertDialog(getString(R.string.error), errorMessage);
                }
            }
        });
    }

    /**
     * Caches a row's child views so updateView need not look them up again; empty and loading rows
     * keep an empty holder.
     */
    private static class ItemHolder {
        ImageView imageView;
        View imageBG;
        TextView textLabel;
        View revokeButton;
        View divider;
    }

    private class TrackingMeAdapter extends OptimizedAdapter {
        /**
         * Holds either Integer markers (TypeEmpty, TypeLoading) or TrackRequest objects; the
         * constructor and setTrackRequests never put both kinds in at once.
         */
        private List<Object> m_data;
        private LayoutInflater m_inflater;
        private final int SizePhoto;
        /**
         * Holds decoded photos keyed by the request ID as text.
         */
        private BitmapCache m_bitmapCache = new BitmapCache();
        private Typeface m_robotoNormal, m_robotoItalic;

        private static final int TypeRequest = 0;
        private static final int TypeEmpty = 1;
        private static final int TypeLoading = 2;
        
        public TrackingMeAdapter() {
            Context context = getActivity();

            // Converts 24 dp into pixels for the photo size: density 2.0 gives 48 px, and 1.5
            // gives 36 px.
            SizePhoto = Math.round(24f * context.getResources().getDisplayMetrics().density);

            m_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            m_robotoNormal = WTSTypefaceFactory.getTypeFaceForId(context, WTSTypefaceFactory.ROBOTO_REGULAR);
            m_robotoItalic = WTSTypefaceFactory.getTypeFaceForId(context, WTSTypefaceFactory.ROBOTO_ITALIC);

            m_data = new ArrayList<Object>();
            m_data.add(TypeLoading); // initially, list is in loading state
        }

        public void setTrackRequests(List<TrackRequest> trackRequests) {
            // Clearing the cache for each new list means photos from the previous list are not
            // reused and get decoded again from the request bytes.
            m_bitmapCache.clearCache();
            m_data.clear();
            if (trackRequests == null) {
                m_data.add(TypeLoading); // still loading...
            } else if (trackRequests.size() > 0) {
                m_data.addAll(trackRequests);
            } else {
                m_data.add(TypeEmpty); // nobody tracking
            }
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            int response = -1;
            // A marker's integer value is itself the view type, and requests map to 0, which keeps
            // all types within the three counted below.
            if (getItem(position) instanceof Integer) {
                response = (Integer) getItem(position);
            } else if (getItem(position) instanceof TrackRequest) {
                response = TypeRequest;
            }
            return response;
        }

        @Override
        public int getViewTypeCount() {
            // Must cover all three type constants, because list view types have to run from 0 to
            // this count minus one.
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

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // No row is clickable as a whole; only the revoke button in request rows responds.
            return false;
        }

        @Override
        public View createView(int position, ViewGroup parent) {
            ItemHolder holder = new ItemHolder();
            View convertView = null;

            int type = getItemViewType(position);
            // Loading and empty rows share one layout and differ only in their text and in whether
            // the progress bar shows.
            if (type == TypeEmpty || type == TypeLoading) {
                convertView = m_inflater.inflate(R.layout.requests_sharing_empty_list_row, null);
                TextView textView = (TextView) convertView.findViewById(R.id.requests_sharing_empty_list_textview);
                View progressBar = convertView.findViewById(R.id.requests_sharing_empty_list_progressbar);

                textView.setTypeface(m_robotoItalic);
                if (type == TypeEmpty) {
                    textView.setText(R.string.requests_and_sharing_no_data);
                    progressBar.setVisibility(View.GONE);
                } else if (type == TypeLoading) {
                    textView.setText(R.string.requests_and_sharing_loading);
                    progressBar.setVisibility(View.VISIBLE);
                }
            } else if (type == TypeRequest) {
                convertView = m_inflater.inflate(R.layout.track_me_row, null);
                holder.textLabel = (TextView) convertView.findViewById(R.id.track_me_row_name);
                holder.textLabel.setTypeface(m_robotoNormal);
                holder.imageView = (ImageView) convertView.findViewById(R.id.track_me_row_img);
                holder.imageBG = convertView.findViewById(R.id.track_me_row_img_bg);
                holder.revokeButton = convertView.findViewById(R.id.track_me_row_revoke_btn);
                holder.divider = convertView.findViewById(R.id.track_me_row_divider);
            }

            // Every row gets a holder, so updateView can always read the tag.
            convertView.setTag(holder);
            return convertView;
        }

        @Override
        public void updateView(int position, View convertView) {
            ItemHolder holder = (ItemHolder) convertView.getTag();
            int type = getItemViewType(position);
            if (type == TypeRequest) {
                // Captured as final so the revoke listener below acts on this row's request.
                final TrackRequest request = (TrackRequest) m_data.get(position);
                final String requestID = String.valueOf(request.getRequestID());
                final BitmapCache bitmapCache = m_bitmapCache;
                Bitmap photo = bitmapCache.loadFromCache(requestID);

                // Decodes and caches only when the request carries non-empty photo bytes;
                // otherwise the placeholder image is shown and nothing is cached.
                if (photo == null) {
                    byte[] rawPhoto = request.getPhoto();
                    if (rawPhoto != null && rawPhoto.length > 0) {
                        photo = BitmapCoder.createBitmap(rawPhoto, SizePhoto, SizePhoto);
                        bitmapCache.addToCache(requestID, photo);
                    }
                }
                // set image
                if (photo != null) {
                    holder.imageView.setImageBitmap(photo);
                } else {
                    holder.imageView.setImageResource(R.drawable.sidebarmenu_pic_placeholder);
                }
                // Tints the opaque pixels of the photo background a fixed gray.
                holder.imageBG.getBackground().setColorFilter(0xFF999999, PorterDuff.Mode.SRC_ATOP);

                // set user name
                String firstName = request.getFirstName();
                String lastName = request.getLastName();
                String username;
                // The name falls back from "First Last" to either part alone and then to the
                // email; with only the last name "Lee", the row shows "Lee".
                if (firstName != null && firstName.length() > 0 && lastName != null && lastName.length() > 0) {
                    username = String.format("%s %s", firstName, lastName);
                } else if (firstName != null && firstName.length() > 0) {
                    username = firstName;
                } else if (lastName != null && lastName.length() > 0) {
                    username = lastName;
                } else {
                    String email = request.getEmailAddress();
                    if (email != null && email.contains("@mail.example")) {
                        email = email.split("@")[0];
                    }
                    username = email;
                }
                holder.textLabel.setText(username);

                // remove tail divider for last row
                holder.divider.setVisibility((position < getCount() - 1) ? View.VISIBLE : View.INVISIBLE);

                // A new listener is set on every update because a row is reused for other
                // positions.
                holder.revokeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        revokePermission(request);
                    }
                });
            }
        }
    }
}
