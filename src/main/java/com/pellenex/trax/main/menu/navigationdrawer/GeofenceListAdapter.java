/*
 * Shows the user's geofences as rows in a RecyclerView and reacts to changes reported by the
 * geofence handler, which calls the observer methods below. Load callbacks swap the list and
 * switch a shared throbber view between a spinner and a "no results" label. Add and remove
 * callbacks edit the list in place. Geofences whose type is "dyna" are kept out of the list. Each
 * row shows the geofence's name and photo in its colour, and a tap, a long press or the options
 * icon is passed to a GeofenceListItemListener. The inflater, resources, context and throbber view
 * must be set before the RecyclerView or the handler uses the adapter.
 */
package com.pellenex.trax.main.menu.navigationdrawer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellenex.trax.R;
import com.pellenex.trax.core.data.model.Geofence;
import com.pellenex.trax.core.handler.GeofenceHandler;
import com.pellenex.trax.utils.ColorUtils;
import com.pellenex.trax.utils.WTSUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class GeofenceListAdapter extends RecyclerView.Adapter<GeofenceListAdapter.GeofenceListViewHolder> implements GeofenceHandler.GeofenceListObserver {

    /**
     * Backing list for every row position. setGeofences and the empty-load branch replace the
     * whole list, while didAddGeofence and willRemoveGeofence change it in place.
     */
    private List<Geofence>     m_geofences = new ArrayList<>();
    private LayoutInflater     m_inflater;
    private Resources          m_resources;
    private Context            m_context;
    private GeofenceListItemListener m_listener;
    /**
     * Shared loading / empty-state view, owned by the fragment layout. The observer callbacks
     * dereference it without a null check.
     */
    private View m_throbberView;
    /**
     * Original text of the throbber label, saved the first time it is replaced by the "no results"
     * text so a later willLoadGeofences can put it back.
     */
    private CharSequence m_throbberLoadingText;

    public static class GeofenceListViewHolder extends RecyclerView.ViewHolder {

        public ImageView profileImageMask;
        public ImageView profileImageTint;
        public TextView geofenceNameText;
        public ImageView optionsImageButton;
        public View container;

        public GeofenceListViewHolder(View itemView)
        {
            super(itemView);

            this.profileImageMask = (ImageView) itemView.findViewById(R.id.fragment_geofence_list_item_profile_image_mask);
            this.profileImageTint = (ImageView) itemView.findViewById(R.id.fragment_geofence_list_item_profile_image_tint);
            this.geofenceNameText = (TextView) itemView.findViewById(R.id.fragment_geofence_list_item_geofence_name_text);
            this.optionsImageButton = (ImageView) itemView.findViewById(R.id.fragment_geofence_list_item_options_image);
            this.container = itemView.findViewById(R.id.fragment_geofence_list_item_container);
        }
    }

    @Override
    public GeofenceListViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = m_inflater.inflate(R.layout.fragment_geofence_list_item, parent, false);

        GeofenceListViewHolder geofenceItemHolder = new GeofenceListViewHolder(view);

        return geofenceItemHolder;
    }

    @Override
    public void onBindViewHolder(GeofenceListViewHolder geofenceItemHolder, int position)
    {
        final Geofence geofence = m_geofences.get(position);

        // The row colour comes from the geofence's colour string and is used for both the name
        // text and the tinted background.
        int geofenceColor = ColorUtils.parseColor(m_geofences.get(position).getColorString());

        geofenceItemHolder.geofenceNameText.setText(geofence.getName());

        geofenceItemHolder.geofenceNameText.setTextColor(geofenceColor);

        // colorize geofence image background
        geofenceItemHolder.profileImageTint.getDrawable().mutate().setColorFilter(new PorterDuffColorFilter(geofenceColor, PorterDuff.Mode.SRC_IN));

        // get geofence image and set it in mask
        byte[] image = m_geofences.get(position).getPhoto();

        // Both bitmaps start null, so a missing, empty or undecodable photo falls through to the
        // plain mask drawable below.
        Bitmap imageMask = null;
        Bitmap imageBitmap = null;
        // The mask is only decoded when there are photo bytes to put inside it.
        if(image != null && image.length > 0)
        {
            imageMask = BitmapFactory.decodeResource(m_resources, R.drawable.geofence_mask);
            imageBitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        }

        // decodeByteArray returns null when the bytes are not a decodable image, which also
        // selects the fallback.
        if(imageBitmap != null && imageMask != null)
        {
            WTSUtils.setImageInMask(geofenceItemHolder.profileImageMask, imageMask, imageBitmap);
        }
        else
        {
            // Resetting the drawable matters for recycled holders, which would otherwise keep the
            // previous row's photo.
            geofenceItemHolder.profileImageMask.setImageDrawable(ContextCompat.getDrawable(m_context, R.drawable.geofence_mask));
        }

        // Listeners are set again on every bind because holders are recycled. Each one captures
        // this position's geofence as a final local.
        geofenceItemHolder.optionsImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopUpOptions(geofence);
            }
        });

        geofenceItemHolder.container.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showPopUpOptions(geofence);
                // Returning true consumes the long press, so the tap listener does not also run.
                return true;
            }
        });

        // A plain tap opens the geofence through the listener and does nothing when no listener is
        // set.
        geofenceItemHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(m_listener != null)
                {
                    m_listener.onGeofenceItemClicked(geofence);
                }
            }
        });
    }

    /**
     * Builds a dialog titled with the geofence name whose item list comes from the
     * geofence_list_options array. The chosen index is sent to the matching listener callback.
     */
    private void showPopUpOptions(final Geofence geofence)
    {
        // m_context must be one that can show a dialog. The fragment passes its own context.
        AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
        builder.setTitle(geofence.getName())
                .setItems(R.array.geofence_list_options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Options are matched by their position in geofence_list_options:
                        // settings, edit, delete. A missing listener just closes the dialog.
                        if(m_listener != null)
                        {
                            // The 'which' argument contains the index position
                            // of the selected item
                            if(which == 0)
                            {
                                m_listener.onGeofenceSettingsButtonClicked(geofence);
                            }
                            else if(which == 1)
                            {
                                Log.d("DEVLOG", "Clicking edit geofence");
                                m_listener.onEditGeofenceButtonClicked(geofence);
                            }
                            else if(which == 2)
                            {
                                m_listener.onDeleteGeofenceButtonClicked(geofence);
                            }
                        }
                    }
                });

        builder.show();
    }

    @Override
    public int getItemCount() {
        return m_geofences.size();
    }

    /**
     * Takes the caller's list as the adapter's own and edits it in place. For example, [a, dyna,
     * b] becomes [a, b]. Only the first "dyna" entry is removed.
     */
    public void setGeofences(List<Geofence> geofences) {

        //removing dyna geofence from the list.
        for(Geofence geofence : geofences) {
            // The loop breaks right after removing, because continuing a for-each loop after
            // List.remove would throw ConcurrentModificationException.
            if (geofence.getType().equals("dyna")) {
                geofences.remove(geofence);
                break;
            }
        }
        m_geofences = geofences;
    }

    public void setInflater(LayoutInflater inflater) {
        m_inflater = inflater;
    }

    public void setResources(Resources resources) { m_resources = resources; }

    public void setContext(Context context) { m_context = context; }

    public void setListener(GeofenceListItemListener listener) { m_listener = listener; }

    /**
     * Must be called before any observer callback, since they all touch the throbber view.
     */
    public void setThrobberView (View throbberView) { m_throbberView = throbberView; }

    // region GeofenceListObserver

    @Override
    public void willLoadGeofences() {
        // Shows the throbber with its spinner. If the label was earlier changed to "no results",
        // its saved loading text is restored first.
        m_throbberView.setVisibility(View.VISIBLE);
        if (m_throbberLoadingText != null) {
            ((TextView) m_throbberView.findViewById(R.id.fragment_throbber_text)).setText(m_throbberLoadingText);
        }
        m_throbberView.findViewById(R.id.fragment_throbber_loader).setVisibility(View.VISIBLE);
    }

    @Override
    public void didLoadGeofences(List<Geofence> geofences) {
        // A null or empty result clears the previous list. The throbber becomes a "no results"
        // label with its spinner hidden.
        if (geofences == null || geofences.size() == 0)
        {
            m_throbberView.setVisibility(View.VISIBLE);

            TextView label = (TextView)
            m_throbberView.findViewById(R.id.fragment_throbber_text);

            // Only the first replacement saves the label, so the saved value stays the original
            // loading text and never becomes the "no results" text.
            if (m_throbberLoadingText == null) {
                m_throbberLoadingText = label.getText();
            }
            label.setText(m_resources.getString(R.string.fragment_list_pages_geofences_no_results_text));

            m_throbberView.findViewById(R.id.fragment_throbber_loader).setVisibility(View.GONE);

            // A fresh empty list is assigned rather than clearing the old one, which may be a list
            // the handler passed in.
            m_geofences = new ArrayList<>();
            notifyDataSetChanged();
        }
        else
        {
            m_throbberView.setVisibility(View.GONE);
            // setGeofences removes the "dyna" entry before the rows are refreshed.
            setGeofences(geofences);
            notifyDataSetChanged();
        }
    }

    @Override
    public void didAddGeofence(Geofence geofence) {
        //no need to add dyna geofence to the list.
        if (!geofence.getType().equals("dyna")) {
            // New geofences are appended to the end of the list.
            m_geofences.add(geofence);
            notifyDataSetChanged();
        }
    }

    @Override
    public void didUpdateGeofence(Geofence geofence, Set<String> diff) {
    }

    @Override
    public void willRemoveGeofence(Geofence geofence) {
        // Removes the first element equal to the argument. If there is none, the list is
        // unchanged, but the full refresh still runs.
        m_geofences.remove(geofence);
        notifyDataSetChanged();
    }
    // endregion

    public interface GeofenceListItemListener
    {
        /**
         * Called for a plain row tap. The three methods below are called from the options dialog,
         * by item index.
         */
        void onGeofenceItemClicked(Geofence geofence);
        void onGeofenceSettingsButtonClicked(Geofence geofence);
        void onDeleteGeofenceButtonClicked(Geofence geofence);
        void onEditGeofenceButtonClicked(Geofence geofence);
    }

}
