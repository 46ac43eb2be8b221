/*
 * Exposes named methods over one analytics object supplied at construction. Each method forwards
 * its arguments to a single call on that object and returns its result where there is one; the
 * wrapper keeps no state of its own.
 */
package app.analytics;

import crypto.util.EventCallback;

import com.google.android.gms.internal.measurement.J0_2;

public class AnalyticsWrapper {
    private final J0_2 analytics;

    public AnalyticsWrapper(J0_2 analytics){
        this.analytics = analytics;
    }

    public void logEvent(java.lang.String origin, java.lang.String name, android.os.Bundle params){
        analytics.r(origin, name, params);
    }

    public java.util.List getConditionalUserProperties(java.lang.String name, java.lang.String prefix){
        return analytics.g(name, prefix);
    }

    public int getMaxUserProperties(java.lang.String origin){
        return analytics.a(origin);
    }

    public java.util.Map getUserProperties(java.lang.String origin, java.lang.String prefix, boolean includeInternal){
        return analytics.h(origin, prefix, includeInternal);
    }

    public void clearConditionalUserProperty(java.lang.String name, java.lang.String eventName, android.os.Bundle params){
        analytics.y(name, eventName, params);
    }

    public void registerEventListener(EventListener listener){
        analytics.j(listener);
    }

    public void setConditionalUserProperty(android.os.Bundle property){
        analytics.l(property);
    }

    public void setUserProperty(java.lang.String origin, java.lang.String name, java.lang.Object value){
        // Unlike the other methods, this one appends a fixed true as a fourth argument.
        analytics.t(origin, name, value, true);
    }

    /**
     * Declares no members; it gives listeners passed to registerEventListener a type named by this
     * wrapper.
     */
    public interface EventListener extends EventCallback {
    }
}
