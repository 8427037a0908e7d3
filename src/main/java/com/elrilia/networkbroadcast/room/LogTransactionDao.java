/*
 * Stores and reads network transaction log entries in log_network_transactions. The reads and the
 * insert each run through DBUtil.performSuspending as suspending calls. The query helpers prepare
 * a statement, bind parameters and turn rows into LogTransactions objects. TypeTCP and CommandTCP
 * values are kept as text, so four conversion methods turn the enums into the exact strings
 * written on insert and back again when rows are read. A stored text they do not know makes the
 * read throw.
 */
package com.elrilia.networkbroadcast.room;

import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;

import kotlin.collections.CollectionsKt;

import com.elrilia.networkbroadcast.CommandTCP;
import com.elrilia.networkbroadcast.TypeTCP;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import kotlin.NoWhenBranchMatchedException;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;

import androidx.room.util.SQLiteStatementUtil;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import storage.LogTransactionQueries;
import storage.LogTransactions;

public final class LogTransactionDao implements LogTransactionQueries {
    public static final LogTransactionDao.Companion Companion = new LogTransactionDao.Companion();
    public static final int STABILITY = 8;
    private final RoomDatabase db;
    private final EntityInsertAdapter insertAdapter;

    private final EntityDeleteOrUpdateAdapter deleteAdapter;

    public LogTransactionDao(RoomDatabase db) {
        this.db = db;
        // The insert adapter is an inner class here because its binding calls this DAO's
        // enum-to-text conversions.
        this.insertAdapter = new EntityInsertAdapter() {
            @Override
            protected String createQuery() {
               // nullif maps id 0 to NULL, so SQLite picks a new AUTOINCREMENT key. OR REPLACE
               // overwrites an existing row with the same id instead of failing: re-inserting an
               // entity with id 12 replaces row 12.
               return "INSERT OR REPLACE INTO `log_network_transactions` (`id`,`typeTCP`,`commandTCP`,`msg`,`ip`,`port`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
            }

            protected void bind(SQLiteStatement statement, LogTransactions entity) {
               statement.bindLong(1, entity.getId());
               // The text written here must be what stringToType and stringToCommand accept, or
               // later reads of this row will throw.
               statement.bindText(2, LogTransactionDao.this.typeToString(entity.getTypeTCP()));
               statement.bindText(3, LogTransactionDao.this.commandToString(entity.getCommandTCP()));
               statement.bindText(4, entity.getMsg());
               statement.bindText(5, entity.getIp());
               statement.bindLong(6, entity.getPort());
               statement.bindLong(7, entity.getCreatedAt());
            }

            @Override
            public void bind(final SQLiteStatement statement, final Object entity) {
               this.bind(statement, (LogTransactions) entity);
            }
         };
        this.deleteAdapter = new LogTransactionDeleteAdapter();
    }

    @Override
    public Object getAll(Continuation continuation) {
        final String _sql = "SELECT * FROM log_network_transactions ORDER BY createdAt DESC";
        // Read-only and without a transaction; the DESC ordering on createdAt returns rows newest
        // first.
        return DBUtil.performSuspending(this.db, true, false,
                connection -> queryAll(_sql, this, (SQLiteConnection) connection), continuation);
    }

    @Override
    public Object findMatching(TypeTCP type, String ip, int port, CommandTCP command, String msg, long createdAt, Continuation continuation) {
        // Every field must match exactly, and createdAt is a strict lower bound: passing 1000
        // excludes an entry stamped 1000 and includes one stamped 1001.
        final String _sql = "SELECT * FROM log_network_transactions WHERE typeTCP = ? AND ip = ? AND port = ? AND commandTCP = ? AND msg = ? AND createdAt > ?";
        return DBUtil.performSuspending(this.db, true, false,
                connection -> queryMatching(_sql, this, type, ip, port, command, msg, createdAt, (SQLiteConnection) connection), continuation);
    }

    /**
     * Maps each CommandTCP constant to its name. The throw after the switch is reached only for a
     * constant without a case, and a null command throws NullPointerException from the enum
     * switch.
     */
    private final String commandToString(CommandTCP command) {
        switch (command) {
            case INFO: {
                return "INFO";
            }
            case SYNC: {
                return "SYNC";
            }
            case REBOOT: {
                return "REBOOT";
            }
            case REQUEST_FILE: {
                return "REQUEST_FILE";
            }
            case ADVICE_FILE: {
                return "ADVICE_FILE";
            }
            case INTERNAL_BROADCAST: {
                return "INTERNAL_BROADCAST";
            }
        }

        throw new NoWhenBranchMatchedException();
    }

    /**
     * Inverse of commandToString, used when reading rows. A null value throws NullPointerException
     * from the string switch, and any text outside the six names throws IllegalArgumentException
     * naming the value.
     */
    private final CommandTCP stringToCommand(String value) {
        CommandTCP command;
        switch (value) {
            case "INFO":
                command = CommandTCP.INFO;
                break;
            case "SYNC":
                command = CommandTCP.SYNC;
                break;
            case "REBOOT":
                command = CommandTCP.REBOOT;
                break;
            case "REQUEST_FILE":
                command = CommandTCP.REQUEST_FILE;
                break;
            case "ADVICE_FILE":
                command = CommandTCP.ADVICE_FILE;
                break;
            case "INTERNAL_BROADCAST":
                command = CommandTCP.INTERNAL_BROADCAST;
                break;
            default:
                throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + value);
        }

        return command;
    }

    /**
     * Maps IN and OUT to their names; a null type throws NullPointerException at the switch.
     */
    private final String typeToString(TypeTCP type) {
        switch (type) {
            case IN: {
                return "IN";
            }
            case OUT: {
                return "OUT";
            }
            default: {
                throw new NoWhenBranchMatchedException();
            }
        }
    }

    /**
     * Uses Intrinsics.areEqual, so a null value causes no NullPointerException here; it falls
     * through to the IllegalArgumentException like any unknown text.
     */
    private final TypeTCP stringToType(String value) {
        TypeTCP type;
        if (Intrinsics.areEqual(value, "IN")) {
            type = TypeTCP.IN;
        } else {
            if (!Intrinsics.areEqual(value, "OUT")) {
                throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + value);
            }

            type = TypeTCP.OUT;
        }

        return type;
    }

    // Returns the first matching row, or null when there is none
    private static final LogTransactions queryMatching(String sql, LogTransactionDao dao, TypeTCP type, String ip, int port,
            CommandTCP command, String msg, long createdAt, SQLiteConnection _connection) {
        SQLiteStatement _stmt = _connection.prepare(sql);

        LogTransactions _result;
        try {
            // Parameters bind in placeholder order. The enums go through the same conversions used
            // on insert, so the comparison is text against text.
            _stmt.bindText(1, dao.typeToString(type));
            _stmt.bindText(2, ip);
            _stmt.bindLong(3, port);
            _stmt.bindText(4, dao.commandToString(command));
            _stmt.bindText(5, msg);
            _stmt.bindLong(6, createdAt);
            int _columnIndexId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
            int _columnIndexTypeTCP = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "typeTCP");
            int _columnIndexCommandTCP = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "commandTCP");
            int _columnIndexMsg = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "msg");
            int _columnIndexIp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ip");
            int _columnIndexPort = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "port");
            int _columnIndexCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
            // Only one step is taken. The query has no ORDER BY, so when several rows match, the
            // row returned is whichever SQLite yields first.
            if (_stmt.step()) {
                int _id = (int) _stmt.getLong(_columnIndexId);
                TypeTCP _typeTCP = dao.stringToType(_stmt.getText(_columnIndexTypeTCP));
                CommandTCP _commandTCP = dao.stringToCommand(_stmt.getText(_columnIndexCommandTCP));
                String _msg = _stmt.getText(_columnIndexMsg);
                String _ip = _stmt.getText(_columnIndexIp);
                int _port = (int) _stmt.getLong(_columnIndexPort);
                long _createdAt = _stmt.getLong(_columnIndexCreatedAt);
                _result = new LogTransactions(_id, _typeTCP, _commandTCP, _msg, _ip, _port, _createdAt);
            } else {
                _result = null;
            }
        } finally {
            _stmt.close();
        }

        return _result;
    }

    /**
     * Returns every row as LogTransactions, or an empty list for an empty table. A single row with
     * unknown type or command text aborts the whole read with IllegalArgumentException.
     */
    private static final List queryAll(String sql, LogTransactionDao dao, SQLiteConnection _connection) {
        SQLiteStatement _stmt = _connection.prepare(sql);

        List _result;
        try {
            int _columnIndexId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
            int _columnIndexTypeTCP = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "typeTCP");
            int _columnIndexCommandTCP = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "commandTCP");
            int _columnIndexMsg = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "msg");
            int _columnIndexIp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ip");
            int _columnIndexPort = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "port");
            int _columnIndexCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
            _result = new ArrayList();
            while (_stmt.step()) {
                // id and port are narrowed from long to int here.
                int _id = (int) _stmt.getLong(_columnIndexId);
                TypeTCP _typeTCP = dao.stringToType(_stmt.getText(_columnIndexTypeTCP));
                CommandTCP _commandTCP = dao.stringToCommand(_stmt.getText(_columnIndexCommandTCP));
                String _msg = _stmt.getText(_columnIndexMsg);
                String _ip = _stmt.getText(_columnIndexIp);
                int _port = (int) _stmt.getLong(_columnIndexPort);
                long _createdAt = _stmt.getLong(_columnIndexCreatedAt);
                _result.add(new LogTransactions(_id, _typeTCP, _commandTCP, _msg, _ip, _port, _createdAt));
            }
        } finally {
            // Closing in finally releases the statement whether or not the mapping throws.
            _stmt.close();
        }

        return _result;
    }

    private static final Unit __insertionAdapterOfLogTransactions$lambda$0(LogTransactionDao this$0, LogTransactions $entity, SQLiteConnection it) {
        this$0.insertAdapter.insert(it, $entity);
        return Unit.INSTANCE;
    }

    @Override
    public Object insert(LogTransactions entity, Continuation continuation) {
        // The insert runs on a writable connection inside a transaction.
        Object result = DBUtil.performSuspending(this.db, false, true,
                connection -> __insertionAdapterOfLogTransactions$lambda$0(this, entity, (SQLiteConnection) connection), continuation);
        // Passes the suspension marker through when the call suspends; otherwise it reports
        // completion with Unit.
        return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
    }

    public static final class Companion {
        /**
         * NetworkingDatabase_Impl registers this empty list as this interface's required type
         * converters.
         */
        public final List emptyList() {
            return CollectionsKt.emptyList();
        }

        private Companion() {
        }
    }
}
