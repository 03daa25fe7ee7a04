package com.pellenex.trax.foundation.viewpagerindicator;

/**
 * This is a helper interface for storing pages count and actual page index
 * in the pager and corresponding underlying indicator.
 */

public interface PageAdapter {

    /**
     * Calculate actual position of a tab based on pager and indicator count basis.
     */
    int calculateActualPosition(int position);

    /**
     * Calculate actual count of pages based on its original value.
     */
    int calculateActualCount(int count);

}
