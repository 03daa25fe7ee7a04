/*
 * Unit tests that run fixed inputs through the moving-average, compound moving-average, barrier,
 * low-pass and buffer filters and check the results against worked numbers. The moving-average and
 * low-pass filters carry state from one execute call to the next, so the order of calls in each
 * test is part of what is checked.
 */
package com.pellenex.trax.core.service.mapuser;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class FiltersTest
{
    @Test
    public void movingAveragesAverageTheLastWindowOfValues()
    {
        MovingAverageFilter average = new MovingAverageFilter(3);
        // With a window of 3 and inputs 1 to 5: 1/1=1, (1+2)/2=1.5, (1+2+3)/3=2, then the oldest
        // value drops out, giving (2+3+4)/3=3 and (3+4+5)/3=4.
        float[] expected = {1, 1.5f, 2, 3, 4};
        for (int i = 0; i < expected.length; i++)
        {
            assertEquals(expected[i], average.execute(i + 1), 1e-5);
        }

        CompoundMovingAverageFilter compound = new CompoundMovingAverageFilter(2, 2);
        float[] values = {2, 10};
        compound.execute(values);
        values = new float[] {4, 20};
        compound.execute(values);
        // The array is overwritten in place, and each position is averaged over its own two calls:
        // (2+4)/2=3 and (10+20)/2=15.
        assertArrayEquals(new float[] {3, 15}, values, 1e-5f);
    }

    @Test
    public void barrierLowPassAndBufferFiltersSmoothTheirValues()
    {
        assertArrayEquals(new float[] {2, 0, -2}, new BarrierFilter(1).execute(new float[] {4, 0.5f, -4}), 0);

        LowPassFilter lowPass = new LowPassFilter(0.5f);
        float[] values = {10, 0, 4};
        lowPass.execute(values);
        assertArrayEquals(new float[] {5, 0, 2}, values, 1e-5f);
        values = new float[] {10, 0, 4};
        lowPass.execute(values);
        // State from the first call carries over: 7.5 is halfway from 5 to 10, and 3 is halfway
        // from 2 to 4. A fresh filter would repeat 5 and 2.
        assertArrayEquals(new float[] {7.5f, 0, 3}, values, 1e-5f);

        float[] old = {0, 0, 0};
        new BufferFilter(1, 3).execute(old, new float[] {0.5f, 2, 5});
        // The first argument is updated in place. The negative case below expects the same result
        // with every sign flipped.
        assertArrayEquals(new float[] {0, 0.5f, 5}, old, 1e-5f);
        float[] down = {0, 0, 0};
        new BufferFilter(1, 3).execute(down, new float[] {-0.5f, -2, -5});
        assertArrayEquals(new float[] {0, -0.5f, -5}, down, 1e-5f);
    }
}
