/*
 * Shows the three geofence drawing tools (polygon, rectangle, free hand), passes the tapped one to
 * the map's GeofenceModeController, then pops itself off the back stack. The host activity must be
 * a TraxActivity, because onCreateView casts it to reach the main map fragment and its controller.
 * The highlighted tool is read from m_currentActive, so setCurrentActiveMode must be called before
 * the view is created for the highlight to show.
 */
package com.pellenex.trax.main.map.geofence;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pellenex.trax.R;
import com.pellenex.trax.TraxActivity;
import com.pellenex.trax.main.map.MainMapFragment;
import com.pellenex.trax.main.map.controller.GeofenceModeController;

public class GeofenceDrawModePickerFragment extends Fragment {
    /**
     * Mode codes passed to selectGeofenceTool and matched by changeDrawableOnActiveMode.
     */
    public final static int MODE_POLYGON_FENCE = 0;
    public final static int MODE_RECT_FENCE = 1;
    public final static int MODE_FREE_HAND_FENCE = 2;

    public static boolean isActive = false;

    /**
     * Defaults to polygon when setCurrentActiveMode is not called before the view is created.
     */
    private int m_currentActive = GeofenceDrawModePickerFragment.MODE_POLYGON_FENCE;

    private TextView m_polygonFenceText;
    private TextView m_freeHandFenceText;
    private TextView m_squareFenceText;

    private ImageView m_polygonFenceIcon;
    private ImageView m_freeHandFenceIcon;
    private ImageView m_squareFenceIcon;

    private RelativeLayout m_polygonFenceContainerView;
    private RelativeLayout m_freeHandFenceContainerView;
    private RelativeLayout m_squareFenceContainerView;

    public GeofenceDrawModePickerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_geofence_draw_mode_picker, container, false);

        m_polygonFenceText = (TextView) view.findViewById(R.id.fragment_geofence_drawer_mode_polygon_text);
        m_freeHandFenceText = (TextView) view.findViewById(R.id.fragment_geofence_drawer_mode_free_hand_text);
        m_squareFenceText = (TextView) view.findViewById(R.id.fragment_geofence_drawer_mode_square_fence_text);

        m_polygonFenceIcon = (ImageView) view.findViewById(R.id.fragment_geofence_drawer_mode_polygon_fence_icon);
        m_freeHandFenceIcon = (ImageView) view.findViewById(R.id.fragment_geofence_drawer_mode_free_hand_fence_icon);
        m_squareFenceIcon = (ImageView) view.findViewById(R.id.fragment_geofence_drawer_mode_square_fence_icon);

        m_polygonFenceContainerView = (RelativeLayout) view.findViewById(R.id.fragment_geofence_drawer_mode_polygon_container);
        m_freeHandFenceContainerView = (RelativeLayout) view.findViewById(R.id.fragment_geofence_drawer_mode_free_hand_container);
        m_squareFenceContainerView = (RelativeLayout) view.findViewById(R.id.fragment_geofence_drawer_mode_rect_container);

        TraxActivity activity = (TraxActivity) getActivity();
        MainMapFragment mainMapFragment = activity.getMainMapFragment();
        // The controller is captured as final so the click listeners below can use it.
        final GeofenceModeController controller = mainMapFragment.getGeofenceModeCtrl();

        m_polygonFenceContainerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controller.selectGeofenceTool(MODE_POLYGON_FENCE);
                // Each choice is applied before the back stack is popped, which dismisses this
                // picker.
                getFragmentManager().popBackStack();
            }
        });

        m_squareFenceContainerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controller.selectGeofenceTool(MODE_RECT_FENCE);
                getFragmentManager().popBackStack();
            }
        });

        m_freeHandFenceContainerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controller.selectGeofenceTool(MODE_FREE_HAND_FENCE);
                getFragmentManager().popBackStack();
            }
        });

        // The highlight is applied only here, so a later setCurrentActiveMode call does not update
        // an existing view.
        changeDrawableOnActiveMode(m_currentActive);

        return view;
    }

    public void setCurrentActiveMode(int newMode) {
        m_currentActive = newMode;
    }

    private void changeDrawableOnActiveMode(int activeMode) {
        int textColor = ContextCompat.getColor(getContext(), R.color.geofence_drawer_mode_active_text_color);

        // Only the active tool gets the active color and icon; the other two keep what the layout
        // inflated, and a value outside the three modes highlights nothing.
        if (activeMode == MODE_POLYGON_FENCE) {
            m_polygonFenceText.setTextColor(textColor);
            m_polygonFenceIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.geofence_toolbar_polygon_active));
        } else if (activeMode == MODE_FREE_HAND_FENCE) {
            m_freeHandFenceText.setTextColor(textColor);
            m_freeHandFenceIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.geofence_free_active));
        } else if (activeMode == MODE_RECT_FENCE) {
            m_squareFenceText.setTextColor(textColor);
            m_squareFenceIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.geofence_rectang_active));
        }
    }
}
