/*
 * Concrete Room database for schema version 1 with a single table, FaceCollection. Room drives it
 * through the RoomOpenDelegate from createOpenDelegate. On a fresh file the delegate creates the
 * table and stores the identity hash. On open it checks the live columns against the expected list
 * and starts the invalidation tracker. The DAO is built lazily on the first getFaceCollectionDao
 * call and then reused. The invalidation tracker watches FaceCollection so observers of DAO
 * queries hear about writes.
 */
package net.pelrevex.display4.core;

import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import app.facedata.FaceCollectionDao;
import app.facedata.FaceCollectionDaoImpl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Reflection;

public final class AppDatabase_Impl extends AppDatabase {
    /**
     * Holds the single FaceCollectionDaoImpl; Kotlin's lazy is synchronized by default, so
     * concurrent first calls still share one instance.
     */
    private final Lazy daoLazy = LazyKt.lazy(() -> createDao(this));

    private static FaceCollectionDaoImpl createDao(AppDatabase_Impl database) {
        return new FaceCollectionDaoImpl(database);
    }

    /**
     * Invoked from the delegate's onOpen for each opened connection so the invalidation tracker is
     * initialised on that connection.
     */
    public static void onConnectionOpened(AppDatabase_Impl database, SQLiteConnection connection) {
        database.internalInitInvalidationTracker(connection);
    }

    /**
     * No auto migrations are declared, so the set of spec classes is empty.
     */
    @Override
    public Set getRequiredAutoMigrationSpecClasses() {
        return new LinkedHashSet();
    }

    /**
     * Maps the DAO's Kotlin class to the list from FaceCollectionDaoImpl.companion.getEmptyList(),
     * which Room reads as the type converters that DAO needs.
     */
    @Override
    protected Map getRequiredTypeConverterClasses() {
        LinkedHashMap map = new LinkedHashMap();
        map.put(Reflection.getOrCreateKotlinClass(FaceCollectionDao.class), FaceCollectionDaoImpl.companion.getEmptyList());
        return map;
    }

    @Override
    public FaceCollectionDao getFaceCollectionDao() {
        return (FaceCollectionDao)this.daoLazy.getValue();
    }

    @Override
    protected RoomOpenDelegate createOpenDelegate() {
        // The first hash must equal the value written to room_master_table in createAllTables,
        // because Room compares the stored hash with this one on open and rejects a mismatch.
        return new RoomOpenDelegate(1, "a2a9ef4ffcb2b16b45b3e23736f72526", "5298de54147f9153ad2b2d70577c178d") {
            @Override
            public void createAllTables(SQLiteConnection connection) {
                // IF NOT EXISTS makes a rerun a no-op when the table is already there; uid is the
                // autoincrement key, and only date_timestamp, duration and sync are NOT NULL.
                SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `FaceCollection` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `date_timestamp` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `face` TEXT, `faceID` INTEGER, `campaign` INTEGER, `action_campaign` INTEGER, `event_campaign` INTEGER, `emotion` INTEGER, `emotion_name` TEXT, `scid` TEXT, `location` INTEGER, `fixture` INTEGER, `position` INTEGER, `sync` INTEGER NOT NULL)");
                SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Row 42 holds the identity hash; INSERT OR REPLACE overwrites an earlier hash
                // instead of failing on the existing key.
                SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a2a9ef4ffcb2b16b45b3e23736f72526')");
            }

            @Override
            public void dropAllTables(SQLiteConnection connection) {
                // Drops only the entity table; room_master_table is not touched here.
                SQLite.execSQL(connection, "DROP TABLE IF EXISTS `FaceCollection`");
            }

            @Override
            public void onCreate(SQLiteConnection connection) {
            }

            @Override
            public void onOpen(SQLiteConnection connection) {
                AppDatabase_Impl.onConnectionOpened(AppDatabase_Impl.this, connection);
            }

            @Override
            public void onPostMigrate(SQLiteConnection connection) {
            }

            @Override
            public void onPreMigrate(SQLiteConnection connection) {
                // Before a migration Room removes FTS sync triggers; this schema declares no FTS
                // tables.
                DBUtil.dropFtsSyncTriggers(connection);
            }

            @Override
            public RoomOpenDelegate.ValidationResult onValidateSchema(SQLiteConnection connection) {
                // Expected shape of FaceCollection, mirroring the CREATE TABLE above. Each Column
                // gives the name, type affinity, not-null flag, primary-key position (1 for uid, 0
                // otherwise), default value and a source flag.
                Map _columnsFaceCollection = new LinkedHashMap();
                _columnsFaceCollection.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, 1));
                _columnsFaceCollection.put("date_timestamp", new TableInfo.Column("date_timestamp", "INTEGER", true, 0, null, 1));
                _columnsFaceCollection.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, 1));
                _columnsFaceCollection.put("face", new TableInfo.Column("face", "TEXT", false, 0, null, 1));
                _columnsFaceCollection.put("faceID", new TableInfo.Column("faceID", "INTEGER", false, 0, null, 1));
                _columnsFaceCollection.put("campaign", new TableInfo.Column("campaign", "INTEGER", false, 0, null, 1));
                _columnsFaceCollection.put("action_campaign", new TableInfo.Column("action_campaign", "INTEGER", false, 0, null, 1));
                _columnsFaceCollection.put("event_campaign", new TableInfo.Column("event_campaign", "INTEGER", false, 0, null, 1));
                _columnsFaceCollection.put("emotion", new TableInfo.Column("emotion", "INTEGER", false, 0, null, 1));
                _columnsFaceCollection.put("emotion_name", new TableInfo.Column("emotion_name", "TEXT", false, 0, null, 1));
                _columnsFaceCollection.put("scid", new TableInfo.Column("scid", "TEXT", false, 0, null, 1));
                _columnsFaceCollection.put("location", new TableInfo.Column("location", "INTEGER", false, 0, null, 1));
                _columnsFaceCollection.put("fixture", new TableInfo.Column("fixture", "INTEGER", false, 0, null, 1));
                _columnsFaceCollection.put("position", new TableInfo.Column("position", "INTEGER", false, 0, null, 1));
                _columnsFaceCollection.put("sync", new TableInfo.Column("sync", "INTEGER", true, 0, null, 1));
                Set _foreignKeysFaceCollection = new LinkedHashSet();
                Set _indicesFaceCollection = new LinkedHashSet();
                TableInfo _infoFaceCollection = new TableInfo("FaceCollection", _columnsFaceCollection, _foreignKeysFaceCollection, _indicesFaceCollection);
                // Reads the table's actual columns, foreign keys and indices from the connection,
                // so any drift such as a changed type or nullability fails the comparison below.
                TableInfo _existingFaceCollection = TableInfo.Companion.read(connection, "FaceCollection");
                if (!_infoFaceCollection.equals(_existingFaceCollection)) {
                    // A failed result carries both descriptions so the difference is visible; Room
                    // treats a false result as an invalid schema and refuses the open.
                    return new RoomOpenDelegate.ValidationResult(false, "FaceCollection(net.pelrevex.display4.entities.FaceCollection).\n Expected:\n" + _infoFaceCollection + "\n Found:\n" + _existingFaceCollection);
                } else {
                    return new RoomOpenDelegate.ValidationResult(true, null);
                }
            }
        };
    }

    @Override
    public void clearAllTables() {
        // Deletes every row from FaceCollection; false tells performClear that no foreign keys
        // need deferring while clearing.
        super.performClear(false, "FaceCollection");
    }

    @Override
    public List createAutoMigrations(Map autoMigrationSpecs) {
        // No auto migrations exist, so none are created.
        return new ArrayList();
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // There are no FTS shadow tables or views, so both maps stay empty and only FaceCollection
        // is tracked for change notifications.
        LinkedHashMap shadowTablesMap = new LinkedHashMap();
        LinkedHashMap viewTables = new LinkedHashMap();
        return new InvalidationTracker(this, shadowTablesMap, viewTables, new String[]{"FaceCollection"});
    }
}
