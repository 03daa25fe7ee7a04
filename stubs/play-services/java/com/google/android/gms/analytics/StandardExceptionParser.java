// Stand-in for Google Play services analytics (not served): describes an exception as
// "Name (@Class:method:line) {thread}" from its root cause.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

/**
 * Describes the root cause from its top stack frame and ignores both constructor arguments, which
 * the library uses to prefer frames from the app's packages.
 */
public class StandardExceptionParser
{
    public StandardExceptionParser(Context context, Collection<String> additionalPackages)
    {
    }

    public String getDescription(String threadName, Throwable t)
    {
        while (t.getCause() != null)
        {
            t = t.getCause();
        }
        StringBuilder sb = new StringBuilder(t.getClass().getSimpleName());
        StackTraceElement[] trace = t.getStackTrace();
        if (trace.length > 0)
        {
            StackTraceElement e = trace[0];
            sb.append(" (@").append(e.getClassName()).append(':').append(e.getMethodName()).append(':').append(e.getLineNumber()).append(')');
        }
        if (threadName != null)
        {
            sb.append(" {").append(threadName).append('}');
        }
        return sb.toString();
    }
}
