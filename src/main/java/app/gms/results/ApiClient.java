package app.gms.results;

import android.os.Looper;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import y4.d_2;
import y4.m_2;

/**
 * Base for API clients; subclasses must report the Looper their work runs on.
 */
public abstract class ApiClient {
    private static final Set liveClients = Collections.newSetFromMap(new WeakHashMap<>());

    public interface ConnectionCallbacks extends m_2 {
    }

    public interface ConnectionFailedListener extends d_2 {
    }

    public abstract Looper getLooper();
}
