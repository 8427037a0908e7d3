/*
 * Concrete Room database behind NetworkingDatabase. It hands out one lazily built DAO per query
 * interface and names both tables to the invalidation tracker and the clear operation. Its
 * RoomOpenDelegate creates, drops and validates the schema at version 1. The delegate also starts
 * the invalidation tracker when a connection is opened.
 */
package com.elrilia.networkbroadcast.room;

import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.util.DBUtil;

import kotlin.collections.CollectionsKt;

import kotlin.Lazy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.internal.Reflection;

import kotlin.LazyKt;

import androidx.room.util.TableInfo;

import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import storage.FilesDisposabilityQueries;
import storage.LogTransactionQueries;

public final class NetworkingDatabase_Impl extends NetworkingDatabase {
    /**
     * LazyKt.lazy builds the DAO on first access and returns that same object afterwards, so every
     * caller of filesDisposabilityDao shares one instance per database.
     */
    private final Lazy filesDisposabilityDao$delegate = LazyKt.lazy(() -> {
        return filesDisposabilityDao_delegate$lambda$0(this);
    });
    private final Lazy logTransactionDao$delegate = LazyKt.lazy(() -> {
        return logTransactionDao_delegate$lambda$1(this);
    });

    @Override
    public LogTransactionQueries logTransactionDao() {
        return (LogTransactionQueries) logTransactionDao$delegate.getValue();
    }

    @Override
    public FilesDisposabilityQueries filesDisposabilityDao() {
        return (FilesDisposabilityQueries) filesDisposabilityDao$delegate.getValue();
    }

    @Override
    public void clearAllTables() {
        // Deletes the rows of both tables. false tells Room there are no foreign keys to handle,
        // which matches the empty foreign key sets checked in onValidateSchema.
        performClear(false, "log_network_transactions", "files_disposability_network");
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        LinkedHashMap shadowTablesMap = new LinkedHashMap();
        LinkedHashMap viewTables = new LinkedHashMap();
        // Both tables are tracked, so observers are notified after writes to either; there are no
        // shadow or view tables to map.
        return new InvalidationTracker(this, shadowTablesMap, viewTables, "log_network_transactions", "files_disposability_network");
    }

    @Override
    public Set getRequiredAutoMigrationSpecClasses() {
        // No auto migrations are declared, so this set and the list from createAutoMigrations stay
        // empty.
        return new LinkedHashSet();
    }

    @Override
    protected Map getRequiredTypeConverterClasses() {
        // Each query interface is keyed by its Kotlin class and mapped to an empty list, so
        // neither needs a type converter. The enums in LogTransactionDao are converted by that
        // DAO's own methods.
        Map map = new LinkedHashMap();
        Object converterKey = Reflection.getOrCreateKotlinClass(LogTransactionQueries.class);
        map.put(converterKey, LogTransactionDao.Companion.emptyList());
        converterKey = Reflection.getOrCreateKotlinClass(FilesDisposabilityQueries.class);
        map.put(converterKey, FilesDisposabilityDao.Companion.emptyList());
        return map;
    }

    @Override
    public List createAutoMigrations(Map autoMigrationSpecs) {
        return new ArrayList();
    }

    @Override
    protected RoomOpenDelegate createOpenDelegate() {
        // Schema version 1 with two identity hashes; the first must equal the hash that
        // createAllTables stores in room_master_table.
        RoomOpenDelegate _openDelegate = new RoomOpenDelegate(1, "3c4a8d2642035cf67c58986e8be372f0", "22de9370f8de3cb583aeebfc2b8643ab") {
            @Override
            public void createAllTables(SQLiteConnection connection) {
                // Column types and NOT NULL flags here must agree with the TableInfo entries in
                // onValidateSchema, or opening an existing file fails validation.
                SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `log_network_transactions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `typeTCP` TEXT NOT NULL, `commandTCP` TEXT NOT NULL, `msg` TEXT NOT NULL, `ip` TEXT NOT NULL, `port` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL)");
                SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `files_disposability_network` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `url` TEXT NOT NULL, `nameFile` TEXT NOT NULL, `ip` TEXT NOT NULL, `port` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL)");
                // This unique index on nameFile, ip and port is what makes INSERT OR IGNORE in
                // FilesDisposabilityInsertAdapter skip duplicates.
                SQLite.execSQL(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `index_files_disposability_network_nameFile_ip_port` ON `files_disposability_network` (`nameFile`, `ip`, `port`)");
                SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Row 42 holds the identity hash. OR REPLACE keeps a single row however often the
                // tables are created.
                SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3c4a8d2642035cf67c58986e8be372f0')");
            }

            @Override
            public void dropAllTables(SQLiteConnection connection) {
                // Drops only the two data tables, not room_master_table. It is used when the
                // schema is rebuilt, as under the destructive fallback set in NetworkingDatabase.
                SQLite.execSQL(connection, "DROP TABLE IF EXISTS `log_network_transactions`");
                SQLite.execSQL(connection, "DROP TABLE IF EXISTS `files_disposability_network`");
            }

            @Override
            public void onCreate(SQLiteConnection connection) {
            }

            @Override
            public void onOpen(SQLiteConnection connection) {
                // Sets up the invalidation tracker for each opened connection; without this,
                // changes to the two tables would not reach observers.
                NetworkingDatabase_Impl.this.internalInitInvalidationTracker(connection);
            }

            @Override
            public void onPostMigrate(SQLiteConnection connection) {
            }

            @Override
            public void onPreMigrate(SQLiteConnection connection) {
                DBUtil.dropFtsSyncTriggers(connection);
            }

            // Compares the expected table layouts with the ones found in the database
            @Override
            public RoomOpenDelegate.ValidationResult onValidateSchema(SQLiteConnection connection) {
                Map _columnsLogNetworkTransactions = new LinkedHashMap();
                // The Column arguments give the name, SQL type, not-null flag and primary key
                // position. id is the only key column, at position 1, and every column is NOT
                // NULL.
                _columnsLogNetworkTransactions.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsLogNetworkTransactions.put("typeTCP", new TableInfo.Column("typeTCP", "TEXT", true, 0, null, 1));
                _columnsLogNetworkTransactions.put("commandTCP", new TableInfo.Column("commandTCP", "TEXT", true, 0, null, 1));
                _columnsLogNetworkTransactions.put("msg", new TableInfo.Column("msg", "TEXT", true, 0, null, 1));
                _columnsLogNetworkTransactions.put("ip", new TableInfo.Column("ip", "TEXT", true, 0, null, 1));
                _columnsLogNetworkTransactions.put("port", new TableInfo.Column("port", "INTEGER", true, 0, null, 1));
                _columnsLogNetworkTransactions.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1));
                Set _foreignKeysLogNetworkTransactions = new LinkedHashSet();
                Set _indicesLogNetworkTransactions = new LinkedHashSet();
                TableInfo _infoLogNetworkTransactions = new TableInfo("log_network_transactions", _columnsLogNetworkTransactions, _foreignKeysLogNetworkTransactions, _indicesLogNetworkTransactions);
                TableInfo table = TableInfo.Companion.read(connection, "log_network_transactions");
                // The log table is checked first. On a mismatch the result carries both layouts,
                // and the files table is not examined.
                if (!_infoLogNetworkTransactions.equals(table)) {
                    return new RoomOpenDelegate.ValidationResult(false, "log_network_transactions(com.elrilia.networkbroadcast.room.LogTransactions).\n Expected:\n" + _infoLogNetworkTransactions + "\n Found:\n" + table);
                } else {
                    Map _columnsFilesDisposability = new LinkedHashMap();
                    _columnsFilesDisposability.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                    _columnsFilesDisposability.put("url", new TableInfo.Column("url", "TEXT", true, 0, null, 1));
                    _columnsFilesDisposability.put("nameFile", new TableInfo.Column("nameFile", "TEXT", true, 0, null, 1));
                    _columnsFilesDisposability.put("ip", new TableInfo.Column("ip", "TEXT", true, 0, null, 1));
                    _columnsFilesDisposability.put("port", new TableInfo.Column("port", "INTEGER", true, 0, null, 1));
                    _columnsFilesDisposability.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1));
                    Set _foreignKeysFilesDisposability = new LinkedHashSet();
                    Set _indicesFilesDisposability = new LinkedHashSet();
                    // The expected index must match the created one exactly: unique, with columns
                    // nameFile, ip and port in that order, all ascending.
                    _indicesFilesDisposability.add(new TableInfo.Index("index_files_disposability_network_nameFile_ip_port", true, CollectionsKt.listOf(new String[]{"nameFile", "ip", "port"}), CollectionsKt.listOf(new String[]{"ASC", "ASC", "ASC"})));
                    TableInfo _infoFilesDisposability = new TableInfo("files_disposability_network", _columnsFilesDisposability, _foreignKeysFilesDisposability, _indicesFilesDisposability);
                    table = TableInfo.Companion.read(connection, "files_disposability_network");
                    if (!_infoFilesDisposability.equals(table)) {
                        return new RoomOpenDelegate.ValidationResult(false, "files_disposability_network(com.elrilia.networkbroadcast.room.FilesDisposability).\n Expected:\n" + _infoFilesDisposability + "\n Found:\n" + table);
                    } else {
                        // Reached only when both tables match, so no error message is given.
                        return new RoomOpenDelegate.ValidationResult(true, null);
                    }
                }
            }
        };
        return _openDelegate;
    }

    private static final FilesDisposabilityDao filesDisposabilityDao_delegate$lambda$0(NetworkingDatabase_Impl this$0) {
        // Each DAO is given this database, so its queries run through the same connections.
        return new FilesDisposabilityDao(this$0);
    }

    private static final LogTransactionDao logTransactionDao_delegate$lambda$1(NetworkingDatabase_Impl this$0) {
        return new LogTransactionDao(this$0);
    }
}
