/*
 * Binds a FilesDisposability's id into the DELETE so Room's delete adapter can remove that
 * entity's row. Any other entity type fails the cast.
 */
package com.elrilia.networkbroadcast.room;

import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.sqlite.SQLiteStatement;

import storage.FilesDisposability;

public final class FilesDisposabilityDeleteAdapter extends EntityDeleteOrUpdateAdapter {
    FilesDisposabilityDeleteAdapter() {
    }

    // Deletes a row by its primary key.
    @Override
    protected String createQuery() {
        return "DELETE FROM `files_disposability_network` WHERE `id` = ?";
    }

    @Override
    protected void bind(SQLiteStatement statement, Object entity) {
        statement.bindLong(1, ((FilesDisposability) entity).getId());
    }
}
