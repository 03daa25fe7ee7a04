// Stand-in for Firebase (not available under Robolectric, and the app configures nothing of it):
// initializeApp returns the one instance and does nothing else.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp
{
    private static FirebaseApp s_instance;

    public static synchronized FirebaseApp initializeApp(Context context)
    {
        if (s_instance == null)
        {
            s_instance = new FirebaseApp();
        }
        return s_instance;
    }
}
