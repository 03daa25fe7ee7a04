package com.pellenex.trax.main.menu;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pellenex.trax.R;

/**
 * Fragment for entering the subscription key of a tracker.
 */

public class AddSubscriptionFragment extends Fragment {


    /* Member Variables ----------------------- */

    private EditText m_subscriptionInput;


    private TextView m_doNotHaveSubTextLink;

    /**
     * ID and PIN are only stored here for the host activity to read back; this fragment never uses
     * them.
     */
    private String m_trackerID;
    private String m_trackerPin;




    /* Constructor ---------------------------- */


    public AddSubscriptionFragment() {
        // empty public constructor
    }




    /* Lifecycle Methods ---------------------- */


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // False because the fragment manager attaches the view itself.
        View view = inflater.inflate(R.layout.fragment_add_subscription, container, false);

        m_subscriptionInput = (EditText) view.findViewById(R.id.fragment_add_subscription_sub_input);
        m_doNotHaveSubTextLink = (TextView) view.findViewById(R.id.fragment_add_subscription_no_sub_link_text);

        // Opens the address from the string resource in whatever app handles ACTION_VIEW.
        m_doNotHaveSubTextLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri adress = Uri.parse(view.getContext().getString(R.string.fragment_add_subscription_no_sub_href));
                Intent openlink = new Intent(Intent.ACTION_VIEW, adress);
                startActivity(openlink);
            }
        });
        m_doNotHaveSubTextLink.setMovementMethod(LinkMovementMethod.getInstance());
        return view;
    }




    /* Getters and Setters -------------------- */

    /**
     * Sets the tracker ID that needs the sub
     *
     * @param id The ID
     */
    public void setTrackerID(String id) { m_trackerID = id; }




    /**
     * Sets the tracker PIN that needs the sub
     *
     * @param pin The PIN
     */
    public void setTrackerPin(String pin) { m_trackerPin = pin; }




    /**
     * Gets the tracker ID that needs the sub
     *
     * @return The tracker ID
     */
    public String getTrackerID() {
        return m_trackerID;
    }




    /**
     * Gets the tracker PIN that needs the sub
     *
     * @return The tracker PIN
     */
    public String getTrackerPin() { return m_trackerPin; }




    /**
     * Gets the sub key string for this tracker
     *
     * @return The subkey
     */
    public String getSubscriptionKey() {

        // Reads the field each time, so it holds whatever the user has typed so far; valid only
        // after onCreateView has run.
        String key = m_subscriptionInput.getText().toString();

        return key;
    }



}
