/*
 * Stand-in for Firebase Performance Monitoring, which the package registry does not serve. It
 * only keeps the collection switch; no traces are recorded or sent.
 */
package com.google.firebase.perf;

public final class FirebasePerformance {
    private static final FirebasePerformance INSTANCE = new FirebasePerformance();
    private volatile boolean enabled = true;

    public static FirebasePerformance getInstance() {
        return INSTANCE;
    }

    public com.google.firebase.perf.metrics.Trace newTrace(String traceName) {
        return new com.google.firebase.perf.metrics.Trace(traceName);
    }

    public void setPerformanceCollectionEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
