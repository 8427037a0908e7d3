/*
 * Stand-in for Firebase Performance's URLConnection wrapper (not served by the registry): the
 * connection is handed back as it is, unmeasured.
 */
package com.google.firebase.perf.network;

public final class FirebasePerfUrlConnection {
    private FirebasePerfUrlConnection() {
    }

    public static Object instrument(Object connection) {
        return connection;
    }
}
