/*
 * Reads and writes rows of the files_disposability_network table through a RoomDatabase. Each
 * public method passes a lambda to DBUtil.performSuspending, which gets a connection and runs the
 * lambda as a suspending call. The lookup prepares a parameterised SELECT and maps every row into
 * a FilesDisposability. The insert passes the entity to an insert adapter that the constructor
 * builds once and every call reuses.
 */
package com.elrilia.networkbroadcast.room;

import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;

import kotlin.collections.CollectionsKt;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import java.util.ArrayList;
import java.util.List;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;

import androidx.room.util.SQLiteStatementUtil;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import storage.FilesDisposability;
import storage.FilesDisposabilityQueries;

public final class FilesDisposabilityDao implements FilesDisposabilityQueries {
    public static final FilesDisposabilityDao.Companion Companion = new FilesDisposabilityDao.Companion();
    public static final int STABILITY = 8;
    private final RoomDatabase __db;
    private final EntityInsertAdapter __insertAdapterOfFilesDisposability;

    private final EntityDeleteOrUpdateAdapter __deleteAdapterOfFilesDisposability;

    public FilesDisposabilityDao(RoomDatabase db) {
        this.__db = db;
        this.__insertAdapterOfFilesDisposability = new FilesDisposabilityInsertAdapter();
        this.__deleteAdapterOfFilesDisposability = new FilesDisposabilityDeleteAdapter();
    }

    @Override
    public Object findByUrlAndNameFile(String url, String nameFile, Continuation continuation) {
        final String _sql = "SELECT * FROM files_disposability_network where url = ? and nameFile = ?";
        // Runs on a read-only connection outside a transaction. The result is either the list or
        // the coroutine suspension marker, which is why the return type is Object.
        return DBUtil.performSuspending(this.__db, true, false,
                connection -> queryByUrlAndNameFile(_sql, url, nameFile, (SQLiteConnection) connection), continuation);
    }

    /**
     * Steps through all rows, so several entries can come back. The table's unique index covers
     * nameFile, ip and port but not url, so the same url and nameFile seen from two ips gives two
     * objects. No match gives an empty list, never null.
     */
    private static final List queryByUrlAndNameFile(String sql, String url, String nameFile, SQLiteConnection _connection) {
        SQLiteStatement _stmt = _connection.prepare(sql);

        List _result;
        try {
            _stmt.bindText(1, url);
            _stmt.bindText(2, nameFile);
            // Column positions are looked up by name once, before the loop; a missing column
            // throws instead of reading the wrong field.
            int _columnIndexId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
            int _columnIndexUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "url");
            int _columnIndexNameFile = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "nameFile");
            int _columnIndexIp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ip");
            int _columnIndexPort = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "port");
            int _columnIndexCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
            _result = new ArrayList();

            while (_stmt.step()) {
                // The INTEGER values are narrowed to int here, so an id or port beyond the int
                // range would wrap.
                int _id = (int) _stmt.getLong(_columnIndexId);
                String _url = _stmt.getText(_columnIndexUrl);
                String _nameFile = _stmt.getText(_columnIndexNameFile);
                String _ip = _stmt.getText(_columnIndexIp);
                int _port = (int) _stmt.getLong(_columnIndexPort);
                long _createdAt = _stmt.getLong(_columnIndexCreatedAt);
                _result.add(new FilesDisposability(_id, _url, _nameFile, _ip, _port, _createdAt));
            }
        } finally {
            _stmt.close();
        }

        return _result;
    }

    private static final Unit __insertAdapterOfFilesDisposability$lambda$0(FilesDisposabilityDao this$0, FilesDisposability $entity, SQLiteConnection it) {
        this$0.__insertAdapterOfFilesDisposability.insert(it, $entity);
        return Unit.INSTANCE;
    }

    @Override
    public Object insert(FilesDisposability entity, Continuation continuation) {
        // Writes run on a writable connection inside a transaction, so the insert is applied whole
        // or not at all.
        Object result = DBUtil.performSuspending(this.__db, false, true,
                connection -> __insertAdapterOfFilesDisposability$lambda$0(this, entity, (SQLiteConnection) connection), continuation);
        // When the coroutine suspends, the marker must go back to the caller unchanged; otherwise
        // the work has finished and Unit is returned.
        return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
    }

    public static final class Companion {
        /**
         * NetworkingDatabase_Impl records this empty list as the type-converter classes this query
         * interface needs.
         */
        public final List emptyList() {
            return CollectionsKt.emptyList();
        }

        private Companion() {
        }
    }
}
