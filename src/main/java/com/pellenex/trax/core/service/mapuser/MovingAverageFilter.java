/*
 * Keeps a running average of the last windowSize inputs in a ring buffer, updating it in constant
 * time instead of summing the whole window.
 */
package com.pellenex.trax.core.service.mapuser;

public class MovingAverageFilter {
    private float[] m_window;
    private int m_reading;
    private float m_average;
    private int m_averageCount;

    public MovingAverageFilter(int windowSize) {
        m_average = 0;
        m_averageCount = 0;
        m_reading = 0;
        m_window = new float[windowSize];
    }

    public float execute(float newValue) {
        //put the new value into the window
        float[] window = m_window;
        int oldCount = m_averageCount;
        int newCount = Math.min(oldCount + 1, window.length);
        int reading = m_reading;
        // windowSize must be at least 1, since a zero-length window makes this modulo throw
        // ArithmeticException.
        int nextReading = (reading + 1) % window.length;
        // Before the window is full the slot being replaced still holds 0; with size 2, inputs 4,
        // 6, 8 give 4, then 5, then (10-4+8)/2=7.
        m_average = (m_average * oldCount - window[reading] + newValue) / newCount;
        window[reading] = newValue;
        m_averageCount = newCount;
        m_reading = nextReading;

        return m_average;
    }
}
