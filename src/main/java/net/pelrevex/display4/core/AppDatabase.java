/*
 * Room database declaration that exposes one DAO, used for FaceCollection records and extended by
 * AppDatabase_Impl.
 */
package net.pelrevex.display4.core;

import androidx.room.RoomDatabase;

import app.facedata.FaceCollectionDao;

public abstract class AppDatabase extends RoomDatabase {
    public abstract FaceCollectionDao getFaceCollectionDao();
}
