package com.pellenex.trax.sharing;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.pellenex.trax.R;

public class ShareTrackerActivityTest
{
    static void type(ShareTrackerActivity activity, String address)
    {
        EditText footer = (EditText) activity.findViewById(R.id.share_tracker_footer_email);
        footer.setText(address);
        footer.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }
}
