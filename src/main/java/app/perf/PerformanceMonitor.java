package app.perf;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

/**
 * Single entry point for the app's Firebase Performance traces, so callers do not reach for
 * FirebasePerformance themselves.
 */
public class PerformanceMonitor {
    private static final PerformanceMonitor INSTANCE = new PerformanceMonitor();

    private PerformanceMonitor() {
    }

    public static PerformanceMonitor getInstance() {
        return INSTANCE;
    }

    /**
     * A new, not yet started trace with the given name. The caller starts and stops it.
     */
    public Trace newTrace(String name) {
        return FirebasePerformance.getInstance().newTrace(name);
    }
}
