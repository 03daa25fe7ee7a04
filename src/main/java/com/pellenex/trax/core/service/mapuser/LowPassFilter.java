package com.pellenex.trax.core.service.mapuser;

public class LowPassFilter {
    private float[] m_values = new float[3];
    private float m_alpha;

    /**
     * Creates a LowPassFilter with an alpha value of 0.85
     */
    public LowPassFilter() {
        m_alpha = 0.85f;
    }

    /**
     * Creates a LowPassFilter
     * @param alpha The weight of the previous value. Value must be between 0 and 1. Higher is smoother.
     */
    public LowPassFilter(float alpha) {
        m_alpha = alpha;
    }

    /**
     * Exponential smoothing done in place. State starts at zero, so early outputs lean toward 0,
     * e.g. alpha 0.85 and a first input of 10 give 1.5.
     */
    public void execute(float[] values) {
        final float alpha = m_alpha;
        float[] gravity = m_values;

        gravity[0] = alpha * gravity[0] + (1 - alpha) * values[0];
        values[0] = gravity[0];
        gravity[1] = alpha * gravity[1] + (1 - alpha) * values[1];
        values[1] = gravity[1];
        gravity[2] = alpha * gravity[2] + (1 - alpha) * values[2];
        values[2] = gravity[2];
    }
}
