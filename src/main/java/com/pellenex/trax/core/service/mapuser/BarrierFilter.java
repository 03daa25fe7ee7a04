/*
 * Smooths three-channel readings by keeping the last values and moving each one halfway toward a
 * new reading only when the jump is larger than the barrier; smaller changes are ignored.
 */
package com.pellenex.trax.core.service.mapuser;

public class BarrierFilter {
    private float[] m_oldValues = new float[3];
    private float m_barrier;

    public BarrierFilter(float barrier) {
        m_barrier = barrier;
    }

    public float[] execute(float[] newValues) {
        m_oldValues[0] = checkAndCalc(m_oldValues[0], newValues[0]);
        m_oldValues[1] = checkAndCalc(m_oldValues[1], newValues[1]);
        m_oldValues[2] = checkAndCalc(m_oldValues[2], newValues[2]);
        // Returns the internal array itself, so callers see it change on the next call.
        return m_oldValues;
    }

    private float checkAndCalc(float oldVal, float newVal) {
        float diff = oldVal - newVal;
        // With a barrier of 1 and a stored 0, a reading of 3 gives 1.5, while a reading of 0.5
        // leaves 0; stored values start at 0.
        if (diff < -m_barrier || m_barrier < diff) {
            return (oldVal + newVal) / 2;
        } else {
            return oldVal;
        }
    }
}
