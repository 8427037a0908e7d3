/*
 * Binds a LogTransactions id into the DELETE so Room can remove that entry's row. Any other entity
 * type fails the cast.
 */
package com.elrilia.networkbroadcast.room;

import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.sqlite.SQLiteStatement;

import storage.LogTransactions;

public final class LogTransactionDeleteAdapter extends EntityDeleteOrUpdateAdapter {
    LogTransactionDeleteAdapter() {
    }

    // Deletes a row by its primary key.
    @Override
    protected String createQuery() {
        return "DELETE FROM `log_network_transactions` WHERE `id` = ?";
    }

    @Override
    protected void bind(SQLiteStatement statement, Object entity) {
        statement.bindLong(1, ((LogTransactions) entity).getId());
    }
}
