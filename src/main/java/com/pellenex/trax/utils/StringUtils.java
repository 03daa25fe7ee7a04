/*
 * Thin static wrappers over Android text helpers. isValidEmail rejects null or empty input before
 * matching the platform email pattern, and buildDisplayText delegates to NotificationInfo.
 */
package com.pellenex.trax.utils;

import android.text.TextUtils;
import android.util.Patterns;

import com.pellenex.trax.core.data.notification.NotificationInfo;

public final class StringUtils
{
    public static boolean isValidEmail(String email)
    {
        // The empty check runs first, so a null never reaches the matcher.
        return !isNullOrEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isNullOrEmpty(String string)
    {
        return TextUtils.isEmpty(string);
    }

    public static String escapeHtml(String string)
    {
        return TextUtils.htmlEncode(string);
    }

    public static CharSequence buildDisplayText(String format, String... args)
    {
        return NotificationInfo.buildDisplayText(format, args);
    }
}
