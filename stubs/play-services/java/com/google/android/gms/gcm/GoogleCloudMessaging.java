// Stand-in for Google Play services GCM (not served, and needs the Play services app): registration
// returns a local id made from the app package and the sender ids; message types come from the
// intent's "message_type" extra.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging
{
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static GoogleCloudMessaging s_instance;

    private final String m_packageName;
    private final String m_uuid = UUID.randomUUID().toString();

    private GoogleCloudMessaging(Context context)
    {
        m_packageName = context.getPackageName();
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context)
    {
        if (s_instance == null)
        {
            s_instance = new GoogleCloudMessaging(context);
        }
        return s_instance;
    }

    public String getMessageType(Intent intent)
    {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }

    public String register(String... senderIds) throws IOException
    {
        return "local-" + m_packageName + "-" + TextUtils.join(",", senderIds) + "-" + m_uuid;
    }
}
