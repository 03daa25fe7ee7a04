/*
 * Static helpers that check whether two comparable values differ and record a changed field's key
 * in a set, while passing the newer value through.
 */
package com.pellenex.trax.core.data.util;

import java.util.Set;

public final class DiffUtil {

    public final static <T extends Comparable<T>> boolean diff(final T val1, final T val2) {

        // Differs when exactly one side is null, or both are non-null and compareTo is nonzero;
        // two nulls count as equal.
        return (val1 == null) ^ (val2 == null) || (val1 != null && val2 != null && val1.compareTo(val2) != 0);
    }

    public final static <T extends Comparable<T>> T evalDiff(final T val1, final T val2, String diffKey, Set<String> diffKeys) {

        if (diff(val1, val2)) {
            diffKeys.add(diffKey);
        }
        // Returns val2 whether or not it differs, so a caller can assign and record the change in
        // one call.
        return val2;
    }
}
