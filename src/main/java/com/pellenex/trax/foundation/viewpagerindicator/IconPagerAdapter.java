package com.pellenex.trax.foundation.viewpagerindicator;

/**
 * Supplies a drawable resource id for each page, for indicators that show icons.
 */
public interface IconPagerAdapter {

    /**
     * Get icon representing the page at {@code index} in the adapter.
     */
    public int getIconResId(int index);

    /**
     * Return total number of pages.
     */
    public int getCount();
}
