/*
 * Wraps a Notification model: it forwards the id, read status and timestamp to the model, lazily
 * parses the model's raw data string into a cached JSONObject for subclasses, and offers
 * buildDisplayText to put HTML-escaped, bolded values into a format string. Subclasses build their
 * text from getData() inside their constructors.
 */
package com.pellenex.trax.core.data.notification;

import android.text.Html;

import com.pellenex.trax.core.data.model.Notification;
import com.pellenex.trax.utils.StringUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NotificationInfo
{
    private static final String NotifDataSound = "sound";

    protected Notification m_notification;
    private JSONObject m_data;
    private String m_rawData;

    NotificationInfo(Notification notification)
    {
        m_notification = notification;
    }

    //NotificationInfo interface
    public abstract CharSequence getDisplayText();


    //Forwarded from Notification
    public Long getNotificationID()
    {
        return m_notification.getNotificationID();
    }

    public void setNotificationID(Long notifID)
    {
        m_notification.setNotificationID(notifID);
    }

    public boolean getReadStatus()
    {
        return m_notification.getReadStatus();
    }

    public void setReadStatus(boolean readStatus)
    {
         m_notification.setReadStatus(readStatus);
    }

    public Date getTimeStamp()
    {
        return m_notification.getTimestamp();
    }


    //Common notification data management
    public String getNotificationSound()
    {
        JSONObject data = getData();
        return data.optString(NotifDataSound);
    }

    JSONObject getData()
    {
        String rawData = m_notification.getData();
        // The cache is refreshed when nothing has been parsed yet or when the model returns a
        // different String object; the comparison is by reference, not by content.
        if(m_data == null || m_rawData != rawData)
        {
            m_rawData = rawData;
            try
            {
                m_data = new JSONObject(rawData);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                // Malformed data falls back to an empty object, so every opt lookup returns its
                // default instead of throwing.
                m_data = new JSONObject();
            }
        }

        return m_data;
    }


    //Tools
    public static CharSequence buildDisplayText(String stringFormat, String ... formatParamString)
    {
        for(int i = 0; i < formatParamString.length; i ++)
        {
            // The caller's argument array is overwritten in place. For example, format "%s left
            // %s" with "Car" and "Home" gives "<b>Car</b> left <b>Home</b>", which Html.fromHtml
            // then turns into styled text.
            formatParamString[i] = String.format("<b>%s</b>", StringUtils.escapeHtml(formatParamString[i]));
        }

        String displayString = String.format(stringFormat, (Object[])formatParamString);
        return Html.fromHtml(displayString);
    }

}
