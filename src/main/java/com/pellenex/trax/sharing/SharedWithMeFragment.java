/*
 * Loads the track sharers from the tracking handler, sorts them newest first and shows them in a
 * list whose adapter also has a loading row and an empty row. The loaded list is kept in
 * m_trackSharers, where null means the load has not finished. Between onResume and onPause, a
 * one-second timer posts a pass to the UI thread. That pass keeps only the sharers whose tracker
 * still exists and whose sharing window has not ended, stores the result and pushes it to the
 * adapter. Each row shows the tracker's photo, its colour and its name.
 */
package com.pellenex.trax.sharing;

import android.content.Context;
import android.content.res.Resources;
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
import com.pellenex.trax.core.data.model.TrackSharer;
import com.pellenex.trax.core.data.model.Tracker;
import com.pellenex.trax.core.handler.TrackerHandler;
import com.pellenex.trax.core.handler.TrackingHandler;
import com.pellenex.trax.foundation.OptimizedAdapter;
import com.pellenex.trax.foundation.util.BitmapCache;
import com.pellenex.trax.foundation.util.BitmapCoder;
import com.pellenex.trax.utils.ColorUtils;
import com.pellenex.trax.utils.WTSTypefaceFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SharedWithMeFragment extends Fragment
{
    /**
     * Null before onCreateView and after onDestroyView, so every path that pushes data checks it
     * first.
     */
    private SharedWithMeAdapter m_listAdapter;
    private TrackerHandler m_trackerHandler;
    /**
     * Null until the load callback runs, which the adapter shows as a loading row. The timer
     * replaces it with a new filtered list rather than editing it in place.
     */
    private List<TrackSharer> m_trackSharers;
    /**
     * Exists only while the fragment is resumed.
     */
    private Timer m_timer;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        WTSApplication app = (WTSApplication)getActivity().getApplication();
        m_trackerHandler = app.getService().getTrackerHandler();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ListView layout;
        
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        layout = (ListView)inflater.inflate(R.layout.requests_sharing_list_main, container, false);
        SharedWithMeAdapter adapter = new SharedWithMeAdapter();
        layout.setAdapter(adapter);
        // The same adapter is registered as recycler listener, so it must implement
        // ListView.RecyclerListener.
        layout.setRecyclerListener(adapter);
        m_listAdapter = adapter;
        
        return(layout);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        
        // Runs after onCreateView, so m_listAdapter is normally set, but the callback may arrive
        // later and checks it again.
        initData();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume()
    {
        if (m_listAdapter != null)
        {
            // Re-pushes the kept list, so a view recreated after onDestroyView shows the data
            // without reloading; if the load has not finished, the null list shows as the loading
            // row.
            m_listAdapter.setTrackSharers(m_trackSharers);
        }
        
        // startUpdateTimer cancels any earlier timer first, so repeated resumes never leave two
        // timers running.
        startUpdateTimer();
        
        super.onResume();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause()
    {
        // While paused, expired sharers are not pruned; the first tick after resume runs with zero
        // delay and removes them.
        stopUpdateTimer();
        
        super.onPause();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroyView()
    {
        // Late load callbacks and timer passes then skip the adapter of a destroyed view.
        m_listAdapter = null;
        
        super.onDestroyView();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy()
    {
        // An empty list is reset to null, which setTrackSharers shows as the loading row instead
        // of the empty row; a non-empty list is kept.
        if (m_trackSharers != null && m_trackSharers.size() == 0)
        {
            m_trackSharers = null;
        }
        
        // Makes any prune pass that is already posted to the UI thread return early.
        m_trackerHandler = null;
        
        super.onDestroy();
    }

    /**
     * Loads the track sharers, newest first, and hands them to the list adapter.
     */
    private void initData()
    {
        WTSApplication application = (WTSApplication)getActivity().getApplication();
        com.pellenex.trax.core.handler.TrackingHandler th = application.getService().getTrackingHandler();
        // The error string is ignored; a null result is handled the same as an empty one.
        th.loadTrackSharer(new TrackingHandler.TrackSharerCallback()
        {
            @Override
            public void didCompleteRequest(List<TrackSharer> result, String error)
            {
                List<TrackSharer> trackSharers;
                
                if (result != null)
                {
                    // Sorting a copy leaves the list passed in by the handler unchanged.
                    trackSharers = new ArrayList<TrackSharer>(result);
                    // Descending by getDateTime: with lhs at 100 and rhs at 200 the comparator
                    // returns 1, so rhs comes first. Explicit comparisons avoid the overflow that
                    // casting a long difference to int could cause.
                    Collections.sort(trackSharers, new Comparator<TrackSharer>()
                    {
                        @Override
                        public int compare(TrackSharer lhs, TrackSharer rhs)
                        {
                            if (rhs.getDateTime() > lhs.getDateTime())
                            {
                                return(1);
                            }
                            return((rhs.getDateTime() < lhs.getDateTime()) ? -1 : 0);
                        }
                    });
                }
                else
                {
                    // A failed or empty load shows the no-data row, not the loading row.
                    trackSharers = new ArrayList<TrackSharer>(0);
                }
                
                // Stored even when the adapter is gone, so onResume can push it later.
                m_trackSharers = trackSharers;
                
                if (m_listAdapter != null)
                {
                    m_listAdapter.setTrackSharers(trackSharers);
                }
            }
        });
    }
    
    /**
     * Every second drops sharers whose tracker is gone or whose sharing time has run out.
     */
    private void startUpdateTimer()
    {
        stopUpdateTimer();
        
        // Non-daemon timer thread, first run immediately, then every 1000 ms at a fixed rate.
        m_timer = new Timer(false);
        m_timer.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
                // Runs on the timer thread and only reads the field; the list work itself is
                // posted to the view's UI thread.
                if (m_trackSharers != null && m_trackSharers.size() > 0)
                {
                    getView().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Null after onDestroy, which stops a pass that was posted before
                            // destruction.
                            if (m_trackerHandler == null)
                            {
                                return;
                            }
                            
                            List<TrackSharer> sharers = m_trackSharers;
                            List<TrackSharer> newSharers = new ArrayList<TrackSharer>();
                            // A sharer is kept while dateTime plus timeInterval is later than now
                            // in milliseconds. For example, with dateTime 1,000,000 and interval
                            // 60,000, it is dropped once now reaches 1,060,000.
                            long now = new Date().getTime();
                            
                            for (int i = 0; i < sharers.size(); i++)
                            {
                                TrackSharer sharer = sharers.get(i);
                                // A null result means the tracker is no longer known, so the
                                // sharer is dropped.
                                Tracker tracker = m_trackerHandler.existingTracker(sharer.getTrackerID());
                                
                                if (tracker != null && sharer.getDateTime() + sharer.getTimeInterval() > now)
                                {
                                    newSharers.add(sharer);
                                }
                            }

                            // Assigned on every tick even if nothing changed, and setTrackSharers
                            // clears the photo cache each time. Once the list is empty, the
                            // adapter shows the empty row and later ticks skip the pass.
                            m_trackSharers = newSharers;
                            
                            if (m_listAdapter != null)
                            {
                                m_listAdapter.setTrackSharers(newSharers);
                            }
                        }
                    });
                }
            }
        }, 0L, 1000L);
    }
    
    /**
     * Can be called when no timer is running.
     */
    private void stopUpdateTimer()
    {
        if (m_timer != null)
        {
            m_timer.cancel();
            m_timer = null;
        }
    }
    
    
    /**
     * Filled only for sharer rows; the loading and empty rows keep an all-null holder.
     */
    private static class ItemHolder
    {
        View        divider;
        TextView    textLabel;
        View        imageBG;
        ImageView   imageView;
    }
    
    
    /**
     * m_data mixes Integer marker items for the loading and empty rows with TrackSharer items.
     */
    private class SharedWithMeAdapter extends OptimizedAdapter
    {
        /**
         * These constants are also the marker values stored in m_data, because getItemViewType
         * returns an Integer item unchanged as its type.
         */
        private static final int TypeSharer = 0;
        private static final int TypeEmpty = 1;
        private static final int TypeLoading = 2;

        /**
         * 24 dp in pixels; at density 2.0 this is 48.
         */
        private final int SizePhoto;
        
        private List<Object> m_data;
        private LayoutInflater m_inflater;
        private BitmapCache m_bitmapCache = new BitmapCache();
        private Typeface m_robotoNormal, m_robotoItalic;
        
        public SharedWithMeAdapter()
        {
            Context context = getActivity();
            Resources res = context.getResources();
            
            WTSApplication app = (WTSApplication) getActivity().getApplication();
            // Reported each time an adapter is built, that is, on every onCreateView.
            app.analyticsPageView("Fragment Share With Me");            

            SizePhoto = Math.round(24.f * res.getDisplayMetrics().density);
            
            m_inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            m_robotoNormal = WTSTypefaceFactory.getTypeFaceForId(context, WTSTypefaceFactory.ROBOTO_REGULAR);
            m_robotoItalic = WTSTypefaceFactory.getTypeFaceForId(context, WTSTypefaceFactory.ROBOTO_ITALIC);

            m_data = new ArrayList<Object>();
            // Shows the loading row until setTrackSharers is first called.
            m_data.add(TypeLoading);
        }
        
        public void setTrackSharers(List<TrackSharer> trackSharers)
        {
            // Cached photos are dropped on every data change, so they are decoded again on the
            // next bind.
            m_bitmapCache.clearCache();
            
            m_data.clear();
            // Null shows the loading row, an empty list shows the empty row, and otherwise there
            // is one row per sharer.
            if (trackSharers == null)
            {
                m_data.add(TypeLoading);
            }
            else
            if (trackSharers.size() > 0)
            {
                m_data.addAll(trackSharers);
            }
            else
            {
                m_data.add(TypeEmpty);
            }

            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position)
        {
            // Stays -1 only for items that are neither markers nor sharers.
            int response = -1;
            if (getItem(position) instanceof Integer)
            {
            	response = ((Integer) getItem(position));
            }
            else
            if (getItem(position) instanceof TrackSharer)
            {
                response = TypeSharer;
            }
            return(response);
        }

        @Override
        public int getViewTypeCount()
        {
            // Must match the three type constants for view recycling to work.
            return(3);
        }

        @Override
        public int getCount()
        {
            return(m_data.size());
        }

        @Override
        public Object getItem(int position)
        {
            return(m_data.get(position));
        }

        @Override
        public long getItemId(int position)
        {
            return(position);
        }

        @Override
        public boolean areAllItemsEnabled()
        {
            return(false);
        }

        @Override
        public boolean isEnabled(int position)
        {
            // No row responds to clicks.
            return(false);
        }

        /**
         * Builds a new row for the item's type and always tags it with a holder, so updateView can
         * cast the tag on any row.
         */
        @Override
        public View createView(int position, ViewGroup parent)
        {
            ItemHolder holder;
            View v;
            
            v = null;
            holder = new ItemHolder();

            int type = getItemViewType(position);
            if (type == TypeEmpty || type == TypeLoading)
            {
                // Inflated without a parent, so the layout params of the row's root come from the
                // list.
                v = m_inflater.inflate(R.layout.requests_sharing_empty_list_row, null);
                TextView textView = (TextView)v.findViewById(R.id.requests_sharing_empty_list_textview);
                View progressBar = v.findViewById(R.id.requests_sharing_empty_list_progressbar);
                
                textView.setTypeface(m_robotoItalic);
                if (type == TypeEmpty)
                {
                    textView.setText(R.string.requests_and_sharing_no_data);
                    progressBar.setVisibility(View.GONE);
                }
                else
                if (type == TypeLoading)
                {
                    textView.setText(R.string.requests_and_sharing_loading);
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
            else
            if (type == TypeSharer)
            {
            v = m_inflater.inflate(R.layout.share_me_row, null);
            
            holder.textLabel = (TextView)v.findViewById(R.id.share_me_row_name);
            holder.imageView = (ImageView)v.findViewById(R.id.share_me_row_img);
            holder.imageBG = v.findViewById(R.id.share_me_row_img_bg);
            holder.divider = v.findViewById(R.id.share_me_row_divider);
            }
            
            v.setTag(holder);
            
            return(v);
        }
        
        @Override
        public void updateView(int position, View view)
        {
            // Only sharer rows need binding; the placeholder rows are fully set up in createView.
            ItemHolder holder = (ItemHolder)view.getTag();
                        
            int type = getItemViewType(position);
            if (type == TypeSharer)
            {
            
            TrackSharer sharer = (TrackSharer)m_data.get(position);
            String sharerID = String.valueOf(sharer.getSharerID());
            // May return null once the tracker is gone; the code below then falls back to a
            // placeholder photo, grey and no name.
            Tracker tracker = m_trackerHandler.existingTracker(sharer.getTrackerID());
            // The cache key is the sharer ID, not the tracker ID.
            Bitmap photo = m_bitmapCache.loadFromCache(sharerID);

            // Decodes only when nothing is cached and the tracker has photo bytes, scaled to a
            // SizePhoto square.
            if (photo == null && tracker != null)
            {
                byte[] rawPhoto = tracker.getPhoto();    
                
                if (rawPhoto != null && rawPhoto.length > 0)
                {
                    photo = BitmapCoder.createBitmap(rawPhoto, SizePhoto, SizePhoto);
                    
                    m_bitmapCache.addToCache(sharerID, photo);
                }
            }

            if (photo != null)
            {
                holder.imageView.setImageBitmap(photo);
            }
            else
            {
                holder.imageView.setImageResource(R.drawable.sidebarmenu_pic_placeholder);
            }

            // Falls back to opaque grey when the tracker is missing.
            int colorBG = tracker != null ? ColorUtils.parseColor(tracker.getColorString()) : 0xff999999;
            // SRC_ATOP tints only the opaque pixels of the background drawable.
            holder.imageBG.getBackground().setColorFilter(colorBG, PorterDuff.Mode.SRC_ATOP);
            
            // A null name clears any text left from a recycled row.
            String name = tracker != null ? tracker.getName() : null;
            holder.textLabel.setText(name);
            
            // Hides the divider on the last row but keeps its space. For example, with 3 rows,
            // positions 0 and 1 show it and position 2 does not.
            holder.divider.setVisibility((position < getCount() - 1) ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

}
