/*
 * Shows a tracker's name and color, how long ago its location was updated, its battery level, its
 * address, its distance from the phone and its masked photo. Clicks on history, follow and
 * settings are forwarded to the listener. The fragment gets the tracker handler from the
 * application service in onCreate, observes it from onResume to onPause, and refills the view when
 * the tracker it shows is updated. It assumes its activity is a TraxActivity whose application is
 * a WTSApplication.
 */
package com.pellenex.trax.main.menu.bottomdrawer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.pellenex.trax.R;
import com.pellenex.trax.TraxActivity;
import com.pellenex.trax.WTSApplication;
import com.pellenex.trax.core.data.model.Tracker;
import com.pellenex.trax.core.handler.TrackerHandler;
import com.pellenex.trax.core.service.TraxService;
import com.pellenex.trax.core.tools.Geocoder;
import com.pellenex.trax.foundation.views.CustomBattery;
import com.pellenex.trax.main.map.FollowingTrackerController;
import com.pellenex.trax.utils.ColorUtils;
import com.pellenex.trax.utils.DrawableUtils;
import com.pellenex.trax.utils.MapUtils;
import com.pellenex.trax.utils.ValueFormat;
import com.pellenex.trax.utils.WTSUtils;

import java.util.List;
import java.util.Set;

public class BottomDrawerTrackerFragment extends Fragment implements TrackerHandler.TrackerListObserver
{

    private ImageView m_trackerProfileImage;
    private ImageView m_trackerProfileImageBase;
    private TextView m_trackerName;
    private TextView m_trackerAddress;
    private Button m_trackerHistoryButton;
    private Button m_trackerFollowButton;
    private Button m_trackerSettingsButton;
    private CustomBattery m_customBatteryView;
    private TextView m_batteryLabel;
    private TextView m_distanceLabel;
    private TextView m_timeLabel;
    private Tracker m_tracker;
    private LatLng m_userLocation;
    private BottomDrawerTrackerListener m_listener;
    /**
     * Valid from onCreate until onDestroy, where it is set back to null.
     */
    private TrackerHandler m_trackerHandler;
    private ImageView m_distanceIcon;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // These casts fail unless the application is a WTSApplication; the service must already
        // exist, because its handler is read right away.
        WTSApplication app = (WTSApplication) getActivity().getApplication();
        TraxService service = app.getService();
        m_trackerHandler = service.getTrackerHandler();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Paired with unregistering in onPause, so update callbacks, which write to the views,
        // only arrive while the fragment is resumed.
        m_trackerHandler.registerListObserver(this);
    }

    @Override
    public void onPause()
    {
        m_trackerHandler.unregisterListObserver(this);
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        // Safe to drop here because onPause has already unregistered this observer.
        m_trackerHandler = null;
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view =  inflater.inflate(R.layout.fragment_bottom_tracker_drawer, container, false);
        m_trackerName = (TextView)view.findViewById(R.id.fragment_bottom_drawer_tracker_topic_text);
        m_trackerAddress = (TextView)view.findViewById(R.id.fragment_bottom_drawer_tracker_description_text);
        m_trackerHistoryButton = (Button) view.findViewById(R.id.fragment_bottom_drawer_tracker_history_button);
        m_trackerFollowButton = (Button) view.findViewById(R.id.fragment_bottom_drawer_tracker_follow_button);
        m_trackerSettingsButton = (Button)view.findViewById(R.id.fragment_bottom_drawer_tracker_settings_button);
        m_trackerProfileImage =  (ImageView)view.findViewById(R.id.fragment_bottom_drawer_tracker_profile_image);
        m_trackerProfileImageBase = (ImageView)view.findViewById(R.id.fragment_bottom_drawer_tracker_profile_base);
        m_customBatteryView = (CustomBattery) view.findViewById(R.id.fragment_bottom_drawer_tracker_custom_battery_view);
        m_batteryLabel = (TextView)view.findViewById(R.id.fragment_bottom_drawer_tracker_custom_battery_text);
        m_distanceLabel = (TextView)view.findViewById(R.id.fragment_bottom_drawer_tracker_distance_text);
        m_distanceIcon = (ImageView) view.findViewById(R.id.fragment_bottom_drawer_tracker_distance_icon);
        m_timeLabel = (TextView)view.findViewById(R.id.fragment_bottom_drawer_tracker_time_text);

        // If no tracker was set, filling does nothing and the views keep their layout defaults.
        fillFragmentContent(m_tracker);

        m_trackerHistoryButton.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v)
        {
            if(m_listener != null)
            {
                m_listener.onHistoryButtonClicked(m_tracker);
            }

        }

        });

        m_trackerFollowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if(m_listener != null)
                {
                    // The button itself is passed so the listener can change its label.
                    m_listener.onFollowButtonClicked(m_tracker,m_trackerFollowButton);
                }
            }
        });


        m_trackerSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if(m_listener != null)
                {
                    m_listener.onSettingsButtonClicked(m_tracker);
                }
            }
        });
        view.invalidate();

        return view;
    }

    /**
     * Called from onCreateView and from didUpdateTracker. It needs bound views and an attached
     * fragment, since it uses getResources, getString and getActivity.
     */
    public void fillFragmentContent(Tracker p_tracker)
    {
        if(p_tracker != null)
        {
            int trackerColor = ColorUtils.parseColor(p_tracker.getColorString());

            m_trackerName.setText(p_tracker.getName());
            m_trackerName.setTextColor(trackerColor);

            // Each call tints the current background, so a refill works on the drawable produced
            // by the previous call.
            m_trackerFollowButton.setBackground(DrawableUtils.tintDrawable(m_trackerFollowButton.getBackground(),trackerColor));
            m_trackerHistoryButton.setBackground(DrawableUtils.tintDrawable(m_trackerHistoryButton.getBackground(),trackerColor));
            m_trackerSettingsButton.setBackground((DrawableUtils.tintDrawable(m_trackerSettingsButton.getBackground(),trackerColor)));

            FollowingTrackerController p_followController = FollowingTrackerController.getInstance();

            // The label is set to unfollow only when this tracker is the one being followed;
            // otherwise the button text is left as it is.
            if(p_followController.isFollowing() && (p_followController.getFollowedTrackerID().equals(p_tracker.getTrackerID())))
            {
                m_trackerFollowButton.setText((R.string.fragment_bottom_drawer_unfollow));
            }

            long actTime = System.currentTimeMillis();
            // Gives text relative to now; for example, an update 90000 ms ago is one whole minute,
            // so it reads as 1 minute ago, and flags 0 means the default style.
            CharSequence lastUpdated = DateUtils.getRelativeTimeSpanString(p_tracker.getLocationLastUpdated(),actTime,DateUtils.SECOND_IN_MILLIS, 0x00000000);

            m_timeLabel.setText(lastUpdated);

            if(m_trackerProfileImageBase.getDrawable() != null)
            {
                m_trackerProfileImageBase.getDrawable().setColorFilter(trackerColor, PorterDuff.Mode.SRC_IN);
            }

            // Scaled to a percentage and truncated by the cast: a level of 0.876 gives 87, so the
            // battery view receives 87 / 10 = 8 and the label reads 87%.
            int batteryLevel = (int)((p_tracker.getBatteryLevel())*100);

            m_customBatteryView.setBatteryLevel(batteryLevel / 10);
            // Requests a redraw of the battery view with its new level.
            m_customBatteryView.postInvalidate();
            m_batteryLabel.setText(String.valueOf(batteryLevel) + '%');

            // The address arrives asynchronously. On failure, the text is set only while the
            // fragment is still added, because getString needs an attached fragment.
            Geocoder geocoder = new Geocoder(getContext());
            geocoder.requestAddress(p_tracker.getLatitude(), p_tracker.getLongitude(), new Geocoder.GeocoderRequestCallback()
            {
                @Override
                public void onCompletion(boolean p_result, String p_data)
                {
                    if(p_result)
                    {
                        m_trackerAddress.setText(p_data);
                    }
                    else
                    {
                        if(isAdded())
                        {
                            m_trackerAddress.setText(getString(R.string.fragment_bottom_drawer_failed_address));
                        }
                    }
                }
            });

            // Requires the activity to be a TraxActivity. Without a phone location, the icon is
            // dimmed and a message replaces the distance.
            TraxActivity activity = (TraxActivity)getActivity();
            Location userLoc = activity.getMainMapFragment().getUserLocation();
            if(userLoc != null)
            {
                double trackerLat = p_tracker.getLatitude();
                double trackerLon = p_tracker.getLongitude();
                float distance = MapUtils.calculateDistance(userLoc.getLatitude(),userLoc.getLongitude(),trackerLat,trackerLon);
                m_distanceIcon.setAlpha(1.0f);
                m_distanceLabel.setText(ValueFormat.formatDistance(getResources(),distance));
            }
            else
            {
                m_distanceIcon.setAlpha(0.4f);
                m_distanceLabel.setText(getString(R.string.fragment_tracker_bottom_drawer_no_phone_location));
            }

            byte[] trackerPhoto = p_tracker.getPhoto();
            // Only null is ruled out here; an empty or undecodable array makes decodeByteArray
            // return null, and then the image is left unchanged.
            if(trackerPhoto != null)
            {
                Bitmap geofencePhoto = BitmapFactory.decodeByteArray(trackerPhoto,0,trackerPhoto.length);
                Bitmap geofenceMask = BitmapFactory.decodeResource(getResources(), R.drawable.avatar_mask);

                if(geofencePhoto != null)
                {
                    WTSUtils.setImageInMask(m_trackerProfileImage,geofenceMask, geofencePhoto);
                }
            }
        }

    }

    public void setListener(BottomDrawerTrackerListener p_trackerListener)
    {
        m_listener = p_trackerListener;
    }

    public void setTracker(Tracker p_tracker)

    {
        m_tracker = p_tracker;
    }

    /**
     * Only tracker updates matter to this drawer; the other list events are ignored.
     */
    @Override
    public void willLoadTrackers() {}

    @Override
    public void didLoadTrackers(List<Tracker> p_trackers) {}

    @Override
    public void didAddTracker(Tracker p_tracker) {}

    @Override
    public void didUpdateTracker(Tracker p_tracker,Set<String> p_compared)
    {
        // Trackers are matched by ID. The view is refilled from the updated object, but m_tracker
        // still holds the object passed to setTracker, and that is what the click handlers send.
        if(m_tracker != null && p_tracker.getTrackerID().equals(m_tracker.getTrackerID()))
        {
            fillFragmentContent(p_tracker);
        }
    }

    @Override
    public void willRemoveTracker(Tracker p_tracker) {}

    /**
     * Implemented by the host to act on the drawer's three buttons; each method receives the
     * tracker set through setTracker.
     */
    public interface BottomDrawerTrackerListener
    {
        void onSettingsButtonClicked(Tracker p_tracker);
        void onHistoryButtonClicked(Tracker p_tracker);
        void onFollowButtonClicked(Tracker p_tracker,Button p_followButton);
    }
}
