package com.pellenex.trax.utils;

import timber.log.Timber;

/**
 * Logs to logcat with the calling class as tag, followed by the line number.
 */
public class DebugLogTree extends Timber.DebugTree
{
    @Override
    protected String createStackElementTag(StackTraceElement element)
    {
        return super.createStackElementTag(element) + ":" + element.getLineNumber();
    }
}
