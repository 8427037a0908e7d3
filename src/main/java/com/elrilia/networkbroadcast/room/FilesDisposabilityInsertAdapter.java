/*
 * Gives Room's insert adapter the SQL and binds the six FilesDisposability fields in the same
 * order as the column list.
 */
package com.elrilia.networkbroadcast.room;

import androidx.room.EntityInsertAdapter;

import androidx.sqlite.SQLiteStatement;

import storage.FilesDisposability;

public final class FilesDisposabilityInsertAdapter extends EntityInsertAdapter {
    @Override
    protected String createQuery() {
        // nullif turns an id of 0 into NULL, so SQLite assigns the next AUTOINCREMENT key: id 0
        // gets a fresh key, while id 7 is stored as 7. OR IGNORE silently skips a row whose
        // nameFile, ip and port already exist.
        return "INSERT OR IGNORE INTO `files_disposability_network` (`id`,`url`,`nameFile`,`ip`,`port`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?)";
    }

    protected void bind(SQLiteStatement statement, FilesDisposability entity) {
        statement.bindLong(1, entity.getId());
        statement.bindText(2, entity.getUrl());
        statement.bindText(3, entity.getNameFile());
        statement.bindText(4, entity.getIp());
        statement.bindLong(5, entity.getPort());
        statement.bindLong(6, entity.getCreatedAt());
    }

    @Override
    public void bind(final SQLiteStatement statement, final Object entity) {
        this.bind(statement, (FilesDisposability) entity);
    }

    FilesDisposabilityInsertAdapter() {
    }
}
