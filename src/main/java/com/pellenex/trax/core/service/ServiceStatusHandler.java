package com.pellenex.trax.core.service;

import com.pellenex.trax.core.handler.StatusHandler;

import java.util.HashSet;
import java.util.Set;

class ServiceStatusHandler extends BaseServiceHandler implements StatusHandler {

    private int m_currentStatus = 0;
    private Set<StatusObserver> m_observers;

    public ServiceStatusHandler() {
        m_observers = new HashSet<>();
    }

    @Override
    public void close() {
        performCallback(new Runnable() {
            @Override
            public void run() {
                // Returns to the same initial status of 0, so a later registration starts from a
                // clean state.
                m_currentStatus = 0;
                m_observers.clear();
            }
        });
        super.close();
    }

    public int getCurrentStatus() {
        return m_currentStatus;
    }

    public int getObserverCount() {
        return m_observers.size();
    }

    @Override
    public void registerObserver(final StatusObserver observer) {
        performCallback(new Runnable() {
            @Override
            public void run() {
                // Registering twice is ignored, so an observer receives initialStatus only once.
                if (!m_observers.contains(observer)) {
                    m_observers.add(observer);
                    observer.initialStatus(m_currentStatus);
                }
            }
        });
    }

    @Override
    public void unregisterObserver(final StatusObserver observer) {
        performCallback(new Runnable() {
            @Override
            public void run() {
                m_observers.remove(observer);
            }
        });
    }

    public void informNewStatus(final int status) {
        performCallback(new Runnable() {
            @Override
            public void run() {
                // Repeating the current status notifies no one. Observers only hear real changes.
                if (m_currentStatus != status) {
                    m_currentStatus = status;
                    Set<StatusObserver> observers = m_observers;
                    for (StatusObserver observer : observers) {
                        observer.didChangeStatus(status);
                    }
                }
            }
        });
    }

}
