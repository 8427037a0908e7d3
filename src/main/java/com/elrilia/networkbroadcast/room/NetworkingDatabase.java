/*
 * Declares the Room database with its two query interfaces and holds one shared instance.
 * getDatabase builds the instance on first use, and later calls return the same object.
 */
package com.elrilia.networkbroadcast.room;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import storage.FilesDisposabilityQueries;
import storage.LogTransactionQueries;

public abstract class NetworkingDatabase extends RoomDatabase {
    /**
     * volatile makes a thread that sees a non-null reference also see the fully built database,
     * which the unlocked first check in getDatabase relies on.
     */
    private static volatile NetworkingDatabase    instance;
    public static final     NetworkingDatabase.Companion Companion = new NetworkingDatabase.Companion();

    public abstract LogTransactionQueries logTransactionDao();

    public abstract FilesDisposabilityQueries filesDisposabilityDao();

    public static final NetworkingDatabase getInstance() {
        // Returns null until getDatabase or setInstance has stored a database.
        return instance;
    }

    // The name ClientManager, NDSReceiver, ServerManager and the log screen use.
    public static NetworkingDatabase getInstance(Context context) {
        return Companion.getDatabase(context);
    }

    public static final void setInstance(NetworkingDatabase database) {
        instance = database;
    }

    public static final class Companion {
        private Companion() {
        }

        // Creates the shared database once, double-checked under a lock
        public final NetworkingDatabase getDatabase(Context context) {
            NetworkingDatabase database = NetworkingDatabase.getInstance();
            if (database == null) {
                synchronized (this) {
                    database = NetworkingDatabase.getInstance();
                    if (database == null) {
                        // The application context is used so the database does not keep the
                        // caller's context alive.
                        Context applicationContext = context.getApplicationContext();
                        // With fallbackToDestructiveMigration, a schema version change that has no
                        // migration drops and recreates the tables, losing the stored logs and
                        // file entries.
                        RoomDatabase built = Room.databaseBuilder(applicationContext, NetworkingDatabase.class, "networkignsdk.db").fallbackToDestructiveMigration().build();
                        NetworkingDatabase.setInstance((NetworkingDatabase) built);
                        database = (NetworkingDatabase) built;
                    }
                }
            }

            return database;
        }
    }
}
