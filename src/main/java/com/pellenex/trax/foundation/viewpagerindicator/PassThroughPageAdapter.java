/*
 * Identity PageAdapter: positions and page counts are both returned exactly as given, with no
 * remapping.
 */
package com.pellenex.trax.foundation.viewpagerindicator;

public class PassThroughPageAdapter implements PageAdapter {

    @Override
    public int calculateActualPosition(int position) {
        return position;
    }

    @Override
    public int calculateActualCount(int count) {
        return count;
    }
}
