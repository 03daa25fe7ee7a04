package com.pellenex.trax.utils;

public final class PhoneUtils {

    /**
     * "metric" or "imperial", by the current locale as ValueFormat decides it.
     */
    public static String getMesaurmentSystem() {
        return ValueFormat.isMetric() ? "metric" : "imperial";
    }
}
