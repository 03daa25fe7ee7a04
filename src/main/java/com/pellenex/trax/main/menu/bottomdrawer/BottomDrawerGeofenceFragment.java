/*
 * Shows a geofence's name in its color, tints the two buttons and the profile overlay with that
 * color, and puts the geofence photo inside a mask. Clicks on the settings and edit buttons are
 * sent to the listener together with the geofence. The geofence and listener are meant to be set
 * right after construction, because onCreateView reads them to fill the view.
 */
package com.pellenex.trax.main.menu.bottomdrawer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellenex.trax.R;
import com.pellenex.trax.core.data.model.Geofence;
import com.pellenex.trax.utils.ColorUtils;
import com.pellenex.trax.utils.DrawableUtils;
import com.pellenex.trax.utils.WTSUtils;

public class BottomDrawerGeofenceFragment  extends Fragment

{
    private ImageView m_profileImage;
    private ImageView m_profileTintImage;
    private TextView m_geofenceNameText;
    private Button m_editGeofenceButton;
    private Button m_settingsButton;
    /**
     * Set through setGeofence before the view exists. The click handlers pass it on as is, even
     * when it is null.
     */
    private Geofence m_geofence;
    private BottomDrawerGeofenceListener m_listener;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view =  inflater.inflate(R.layout.fragment_bottom_drawer_geofence, container, false);

        m_geofenceNameText = (TextView)view.findViewById(R.id.fragment_bottom_drawer_geofence_topic_text);
        m_editGeofenceButton= (Button) view.findViewById(R.id.fragment_bottom_drawer_geofence_edit_geofence_button);
        m_settingsButton = (Button) view.findViewById(R.id.fragment_bottom_drawer_geofence_settings_button);
        m_profileImage = (ImageView)view.findViewById(R.id.fragment_bottom_drawer_geofence_profile);
        m_profileTintImage = (ImageView)view.findViewById(R.id.fragment_bottom_drawer_geofence_tint);

        // Runs after every view above is bound, since filling writes to all of them; without a
        // geofence the views keep their layout defaults.
        if(m_geofence != null)
        {
            fillFragmentContent(m_geofence);
        }

        m_settingsButton.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v)
        {
           // With no listener, the click is ignored.
           if(m_listener != null)
           {
               m_listener.onGeofenceSettingsClicked(m_geofence);
           }

        }

        });

        m_editGeofenceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if(m_listener != null)
                {
                    m_listener.onEditGeofenceClicked(m_geofence);
                }
            }
        });


        return view;
    }

    /**
     * Needs the views bound in onCreateView and an attached fragment for getResources; p_geofence
     * must not be null, because its fields are read without checks.
     */
    public void fillFragmentContent(Geofence p_geofence)
    {
        int geofenceColor= ColorUtils.parseColor(p_geofence.getColorString());
        m_geofenceNameText.setText(p_geofence.getName());
        m_geofenceNameText.setTextColor(geofenceColor);
        // The tinted drawable returned by tintDrawable becomes the new background.
        m_editGeofenceButton.setBackground(DrawableUtils.tintDrawable(m_editGeofenceButton.getBackground(),geofenceColor));
        m_settingsButton.setBackground(DrawableUtils.tintDrawable(m_settingsButton.getBackground(),geofenceColor));

        // SRC_IN keeps the drawable's shape but replaces its colors with the geofence color; if
        // there is no drawable, this step is skipped.
        if(m_profileTintImage.getDrawable() != null)
        {
            m_profileTintImage.getDrawable().setColorFilter(geofenceColor, PorterDuff.Mode.SRC_IN);
        }

        // The bytes are decoded directly as image data; a null or empty array leaves the profile
        // image as it was.
        byte[] base64String = p_geofence.getPhoto();

        if(base64String != null && base64String.length > 0 )
        {
            Bitmap geofencePhoto = BitmapFactory.decodeByteArray(base64String,0,base64String.length);
            Bitmap geofenceMask = BitmapFactory.decodeResource(getResources(), R.drawable.geofence_mask);

            // decodeByteArray returns null for data it cannot decode, in which case the image is
            // left unchanged.
            if(geofencePhoto != null)
            {
                WTSUtils.setImageInMask(m_profileImage,geofenceMask, geofencePhoto);
            }
        }
    }

    public void setGeofence(Geofence p_selectedGeofence)
    {
        m_geofence = p_selectedGeofence;
    }

    public void setListener(BottomDrawerGeofenceListener p_geofenceListener)

    {
        m_listener = p_geofenceListener;
    }

    /**
     * Implemented by the host to handle the drawer's two buttons; both methods receive the
     * geofence held by the fragment.
     */
    public interface BottomDrawerGeofenceListener
    {
        void onGeofenceSettingsClicked(Geofence p_geofence);
        void onEditGeofenceClicked(Geofence p_geofence);

    }
}
