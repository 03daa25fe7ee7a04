/*
 * Averages each slot of a value array with its own MovingAverageFilter, so channels with the same
 * window size are smoothed separately.
 */
package com.pellenex.trax.core.service.mapuser;

public class CompoundMovingAverageFilter {
    private MovingAverageFilter[] m_filters;

    public CompoundMovingAverageFilter(int windowSize, int count) {
        MovingAverageFilter[] filters = new MovingAverageFilter[count];
        for (int i = 0; i < count; i++) {
            filters[i] = new MovingAverageFilter(windowSize);
        }
        this.m_filters = filters;
    }

    public void execute(float[] values) {
        int count = values.length;
        MovingAverageFilter[] filters = m_filters;
        // values.length must not exceed count; each index always uses the same filter, so the
        // channels' histories never mix.
        for (int i = 0; i < count; i++) {
            values[i] = filters[i].execute(values[i]);
        }
    }
}
