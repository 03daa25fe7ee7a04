package com.pellenex.trax.core.service.mapuser;

public class BufferFilter {
    final private float m_low, m_high, m_slope, m_offset;

    /**
     * The barriers must differ, or slope and offset divide by zero.
     */
    public BufferFilter(float lowBarrier, float highBarrier) {
        m_low = lowBarrier;
        m_high = highBarrier;
        m_slope = 1.0f / (m_high - m_low);
        m_offset = -m_low / (m_high - m_low);
    }

    public void execute(float[] oldValues, float[] newValues) {
        oldValues[0] = this.morph(oldValues[0], newValues[0]);
        oldValues[1] = this.morph(oldValues[1], newValues[1]);
        oldValues[2] = this.morph(oldValues[2], newValues[2]);
    }

    /**
     * Differences below low are dropped, and those at or above high jump straight to the new
     * value. In between, with low 1, high 3 and diff 2, slope is 0.5 and offset is -0.5, giving
     * old + 0.5.
     */
    private float morph(float oldVal, float newVal) {
        float diff = newVal - oldVal;
        if (diff >= 0) {
            if (diff < m_low) {
                //the difference is too low, keep the old value
            } else if (m_high <= diff) {
                //the difference is too high, buffer it by overriding
                oldVal = newVal;
            } else {
                //the difference is in between, buffer it against the old value
                oldVal = m_slope * diff + oldVal + m_offset;
            }
        } else {
            if (-diff < m_low) {
                //the difference is too low, keep the old value
            } else if (m_high <= -diff) {
                //the difference is too high, buffer it by overriding
                oldVal = newVal;
            } else {
                //the difference is in between, buffer it toward the old value
                oldVal = m_slope * diff + oldVal - m_offset;
            }
        }

        return oldVal;
    }
}
