/*
 * Abstract base for a client that exposes the Looper it runs on, with two callback interfaces
 * extending the Play services connection callback types.
 */
package app.gms.results;

import android.os.Looper;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public abstract class ApiClient {
    private static final Set liveClients = Collections.newSetFromMap(new WeakHashMap<>());

    public interface ConnectionCallbacks extends com.google.android.gms.common.api.internal.ConnectionCallbacks {
    }

    public interface ConnectionFailedListener extends com.google.android.gms.common.api.internal.OnConnectionFailedListener {
    }

    public abstract Looper getLooper();
}
