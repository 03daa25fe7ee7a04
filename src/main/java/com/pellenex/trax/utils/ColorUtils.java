/*
 * Turns a color string into an ARGB int and falls back to black for empty or unparseable input.
 */
package com.pellenex.trax.utils;

import android.graphics.Color;

public class ColorUtils {
    public static int parseColor(String p_color) {
        int m_returnColor;
        if (StringUtils.isNullOrEmpty(p_color)) {
            p_color = "#000000";
        }
        try {
            p_color = p_color.trim();
            if (p_color.indexOf("#") == 0) {
                m_returnColor = Color.parseColor(p_color);
            } else if (p_color.matches("^[0-9a-fA-F]{6,}$")) {
                m_returnColor = Color.parseColor("#" + p_color);
            } else {
                m_returnColor = Color.parseColor(p_color);
            }
        } catch (IllegalArgumentException e) {
            m_returnColor = Color.parseColor("#000000");
        }
        return m_returnColor;
    }
}
