package com.pellenex.trax.core.service;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import com.pellenex.trax.R;
import com.pellenex.trax.core.connection.BaseConnection.ConnectionMessageStatus;

/**
 * Common base of the service handlers: resources for user-facing texts, and delivery of callbacks
 * on the main thread until close().
 */
public abstract class BaseServiceHandler {

    private Resources m_resources;
    private volatile Handler m_handler = new Handler(Looper.getMainLooper());

    public void setResources(Resources resources) {
        m_resources = resources;
    }

    public Resources getResources() {
        return m_resources;
    }

    public String getString(int resId) {
        return getResources().getString(resId);
    }

    /**
     * Runs the callback on the main thread: at once when already on it, posted otherwise. Dropped
     * after close().
     */
    public void performCallback(Runnable callback) {
        Handler handler = m_handler;
        if (handler != null) {
            if (handler.getLooper().getThread() == Thread.currentThread()) {
                callback.run();
            } else {
                handler.post(callback);
            }
        }
    }

    /**
     * Always posts, so the callback runs after the caller has returned. Dropped after close().
     */
    public void performCallbackAfter(Runnable callback) {
        Handler handler = m_handler;
        if (handler != null) {
            handler.post(callback);
        }
    }

    /**
     * Removes pending callbacks; later ones are discarded.
     */
    public void close() {
        Handler handler = m_handler;
        m_handler = null;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * The user-facing text for a failed request, or null for OK.
     */
    public String getErrorMessage(ConnectionMessageStatus status) {
        switch (status) {
            case OK:
                return null;
            case NOT_CONNECTED:
                return getString(R.string.err_connection_not_connected);
            case BAD_REQUEST:
                return getString(R.string.err_connection_bad_request);
            case UNAUTHORIZED:
                return getString(R.string.err_connection_unauthorized);
            case ADDITIONAL_NEEDED:
                return getString(R.string.err_connection_additional_needed);
            case INCORRECT_INPUT:
                return getString(R.string.err_connection_incorrect_input);
            case NOT_FOUND:
                return getString(R.string.err_connection_not_found);
            default:
                return getString(R.string.err_connection_server);
        }
    }

    /**
     * A short variant of getErrorMessage, null for OK.
     */
    public String getErrorMessageShort(ConnectionMessageStatus status) {
        switch (status) {
            case OK:
                return null;
            case NOT_CONNECTED:
                return getString(R.string.err_connection_not_connected_short);
            case SERVER_ERROR:
                return getString(R.string.err_connection_server_short);
            default:
                return getString(R.string.err_connection_failed_short);
        }
    }
}
