package com.pellenex.trax;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.pellenex.trax.core.handler.StatusHandler;

/**
 * Keeps the server connection, and with it the live updates, alive in the background while the
 * user is authenticated: it is a service user and connector of WTSApplication for as long as it
 * runs, and stops itself once the status says a login is required (4).
 */
public class WTSStatusUpdatesService extends Service implements StatusHandler.StatusObserver
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        WTSApplication application = (WTSApplication) getApplication();
        application.registerServiceUser(this);
        application.registerServiceConnector(this);
        application.getService().getStatusHandler().registerObserver(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onDestroy()
    {
        WTSApplication application = (WTSApplication) getApplication();
        application.getService().getStatusHandler().unregisterObserver(this);
        application.unregisterServiceConnector(this);
        application.unregisterServiceUser(this);
        super.onDestroy();
    }

    // SLOT: StatusObserver
    @Override
    public void didChangeStatus(int newStatus)
    {
        if (newStatus == StatusRequireUserPass)
        {
            stopSelf();
        }
    }

    @Override
    public void initialStatus(int newStatus)
    {
        didChangeStatus(newStatus);
    }
}
