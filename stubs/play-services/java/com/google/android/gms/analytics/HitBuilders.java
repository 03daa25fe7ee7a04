// Stand-in for Google Play services analytics (not served): hit builders that fill a parameter map
// with the measurement-protocol keys.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Each builder fills a map with measurement-protocol keys, starting with the hit type under &t,
 * and chains its setters; build() returns a copy, so later sets leave earlier results unchanged.
 */
public class HitBuilders
{
    @SuppressWarnings("unchecked")
    protected static class HitBuilder<T extends HitBuilder<T>>
    {
        private final Map<String, String> m_params = new HashMap<String, String>();

        HitBuilder(String hitType)
        {
            m_params.put("&t", hitType);
        }

        T set(String key, String value)
        {
            m_params.put(key, value);
            return (T) this;
        }

        public Map<String, String> build()
        {
            return new HashMap<String, String>(m_params);
        }
    }

    public static class AppViewBuilder extends HitBuilder<AppViewBuilder>
    {
        public AppViewBuilder()
        {
            super("screenview");
        }
    }

    public static class ExceptionBuilder extends HitBuilder<ExceptionBuilder>
    {
        public ExceptionBuilder()
        {
            super("exception");
        }

        public ExceptionBuilder setDescription(String description)
        {
            return set("&exd", description);
        }

        public ExceptionBuilder setFatal(boolean fatal)
        {
            return set("&exf", fatal ? "1" : "0");
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder>
    {
        public EventBuilder()
        {
            super("event");
        }

        public EventBuilder setCategory(String category)
        {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action)
        {
            return set("&ea", action);
        }

        public EventBuilder setLabel(String label)
        {
            return set("&el", label);
        }
    }

    public static class TimingBuilder extends HitBuilder<TimingBuilder>
    {
        public TimingBuilder()
        {
            super("timing");
        }

        public TimingBuilder setCategory(String category)
        {
            return set("&utc", category);
        }

        public TimingBuilder setValue(long value)
        {
            return set("&utt", Long.toString(value));
        }

        public TimingBuilder setVariable(String variable)
        {
            return set("&utv", variable);
        }

        public TimingBuilder setLabel(String label)
        {
            return set("&utl", label);
        }
    }
}
