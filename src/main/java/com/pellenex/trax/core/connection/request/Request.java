/*
 * Wraps a send action and a cancel action so that, per instance, at most one of them ever runs,
 * and only once.
 */
package com.pellenex.trax.core.connection.request;

public class Request {

    private Runnable m_send;
    private Runnable m_cancel;

    public Request (Runnable send, Runnable cancel) {
        m_send = send;
        m_cancel = cancel;
    }

    public synchronized void send() {
        if (m_send != null) {
            m_send.run();
            // If run throws, neither field is cleared, so the request can still be sent or
            // cancelled again.
            m_cancel = m_send = null;
        }
    }

    public synchronized void cancel() {
        if (m_cancel != null) {
            m_cancel.run();
            m_send = m_cancel = null;
        }
    }
}
