/*
 * Implements face-record storage on Room. Writes go through DBUtil.performBlocking, which blocks
 * the caller and hands a connection to a static helper. Reads go through FlowUtil.createFlow,
 * which reruns a query helper whenever the facecollection table changes. insert passes the
 * entities to FaceCollectionInsertAdapter, which binds each one into an INSERT OR IGNORE
 * statement, and markSynced builds an UPDATE with one placeholder per id that updateSyncByIds then
 * binds. Each helper prepares its own statement and closes it in a finally block.
 */
package app.facedata;

import kotlin.Unit;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase.Callback;

import androidx.room.util.SQLiteStatementUtil;
import androidx.room.util.StringUtil;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import kotlinx.coroutines.flow.Flow;

import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;

import java.util.ArrayList;
import java.util.List;

public final class FaceCollectionDaoImpl implements FaceCollectionDao {
	/**
	 * Shared Companion instance, whose one method returns an empty list.
	 */
	public static final Companion companion = new Companion();

	/**
	 * Database that every operation runs against; it is set once in the constructor.
	 */
	private final RoomDatabase database;

	/**
	 * Adapter that turns FaceCollection objects into bound INSERT statements;
	 * insertAllInTransaction uses it.
	 */
	private final EntityInsertAdapter insertAdapter;
	private final Callback sharedStatement;

	/**
	 * A null database fails this check before any field is assigned.
	 */
	public FaceCollectionDaoImpl(RoomDatabase __db) {
		Intrinsics.checkNotNullParameter(__db, "__db");
		this.database = __db;
		this.insertAdapter = new FaceCollectionInsertAdapter();
		this.sharedStatement = new SharedStatement();
	}

	@Override
	public void markSynced(List id) {
		// The SQL text is built before touching the database because the number of placeholders
		// depends on the list size. For ids [3, 7L], the text ends in "uid IN (" followed by two
		// placeholders and ")".
		var singleQuery = new StringBuilder();
		singleQuery.append("UPDATE facecollection SET sync = 1 WHERE uid IN (");
		// a null list still gets one placeholder, bound to NULL
		var size = id == null ? 1 : id.size();
		// With a null list, the single placeholder is bound to NULL, and uid IN (NULL) matches no
		// row, so nothing is updated.
		StringUtil.appendPlaceholders(singleQuery, size);
		singleQuery.append(")");
		var sqlQuery = singleQuery.toString();
		Intrinsics.checkNotNullExpressionValue(sqlQuery, "toString(...)");

		// Runs updateSyncByIds on a writable connection inside a transaction and waits until it
		// finishes.
		DBUtil.performBlocking(database, false, true, (sqliteConn) -> updateSyncByIds(sqlQuery, id, (SQLiteConnection) sqliteConn));
	}

	@Override
	public void insert(FaceCollection... items) {
		// A null array is rejected here, before any database work.
		Intrinsics.checkNotNullParameter(items, "items");

		// Runs every item's insert in one write transaction, so an exception thrown partway leaves
		// none of them committed.
		DBUtil.performBlocking(database, false, true, (sqliteConn) -> insertAllInTransaction(this, items, (SQLiteConnection) sqliteConn));
	}

	@Override
	public Flow getUnsynced() {
		// Emits the rows with sync = 0 and emits a fresh list whenever Room reports a change to
		// facecollection. Rows that markSynced updates drop out of later emissions.
		return FlowUtil.createFlow(database, false, new String[]{"facecollection"}, (sqliteConn) -> queryFaceCollectionRows("SELECT * FROM facecollection WHERE sync = 0 ", (SQLiteConnection) sqliteConn));
	}

	@Override
	public Flow getAll() {
		// Same as getUnsynced but without the filter, and read through queryFaceCollections.
		return FlowUtil.createFlow(database, false, new String[]{"facecollection"}, (sqliteConn) -> queryFaceCollections("SELECT * FROM facecollection", (SQLiteConnection) sqliteConn));
	}

	/**
	 * Empty subclass of RoomDatabase.Callback that overrides nothing; it is held in
	 * sharedStatement.
	 */
	public static final class SharedStatement extends Callback {
		SharedStatement() {
		}
	}

	public static final class FaceCollectionInsertAdapter extends EntityInsertAdapter {
		FaceCollectionInsertAdapter() {
		}

		// a uid of 0 is stored as NULL so that the database assigns a new one
		@Override
		protected String createQuery() {
			// INSERT OR IGNORE makes a row that breaks a constraint, such as a duplicate explicit
			// uid, be skipped rather than raise an error. The column order fixes the bind indexes
			// in bindEntity: 1 is uid, 9 is emotion holding intEmotion, 10 is emotion_name holding
			// the emotion string, and 15 is sync.
			return "INSERT OR IGNORE INTO `FaceCollection` (`uid`,`date_timestamp`,`duration`,`face`,`faceID`,`campaign`,`action_campaign`,`event_campaign`,`emotion`,`emotion_name`,`scid`,`location`,`fixture`,`position`,`sync`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		}

		/**
		 * Binds the fifteen placeholders by position. Each nullable field binds NULL when it is
		 * absent, and each Integer field is widened to long for bindLong.
		 */
		protected void bindEntity(SQLiteStatement statement, FaceCollection entity) {
			Intrinsics.checkNotNullParameter(statement, "statement");
			Intrinsics.checkNotNullParameter(entity, "entity");
			statement.bindLong(1, (long)entity.getUid());
			statement.bindLong(2, entity.getDateTimestamp());
			statement.bindLong(3, (long)entity.getDuration());
			var faceData = entity.getFace();
			if (faceData == null) {
				statement.bindNull(4);
			} else {
				statement.bindText(4, faceData);
			}

			var faceID = entity.getFaceID();
			if (faceID == null) {
				statement.bindNull(5);
			} else {
				statement.bindLong(5, (long)faceID.intValue());
			}

			var campaign = entity.getCampaign();
			if (campaign == null) {
				statement.bindNull(6);
			} else {
				statement.bindLong(6, (long)campaign.intValue());
			}

			var actionCampaign = entity.getActionCampaign();
			if (actionCampaign == null) {
				statement.bindNull(7);
			} else {
				statement.bindLong(7, (long)actionCampaign.intValue());
			}

			var eventCampaign = entity.getEventCampaign();
			if (eventCampaign == null) {
				statement.bindNull(8);
			} else {
				statement.bindLong(8, (long)eventCampaign.intValue());
			}

			// The Integer emotion code goes to the column named emotion, while the String from
			// getEmotion goes to emotion_name at index 10.
			var emotionInt = entity.getIntEmotion();
			if (emotionInt == null) {
				statement.bindNull(9);
			} else {
				statement.bindLong(9, (long)emotionInt.intValue());
			}

			String emotionData = entity.getEmotion();
			if (emotionData == null) {
				statement.bindNull(10);
			} else {
				statement.bindText(10, emotionData);
			}

			String scidData = entity.getScid();
			if (scidData == null) {
				statement.bindNull(11);
			} else {
				statement.bindText(11, scidData);
			}

			var locationData = entity.getLocation();
			if (locationData == null) {
				statement.bindNull(12);
			} else {
				statement.bindLong(12, (long)locationData.intValue());
			}

			Integer fixtureData = entity.getFixture();
			if (fixtureData == null) {
				statement.bindNull(13);
			} else {
				statement.bindLong(13, (long)fixtureData.intValue());
			}

			var positionData = entity.getPosition();
			if (positionData == null) {
				statement.bindNull(14);
			} else {
				statement.bindLong(14, (long)positionData.intValue());
			}

			// The boolean is stored as 1 or 0; the row readers treat any non-zero value as true.
			statement.bindLong(15, entity.isSync() ? 1L : 0L);
		}

		@Override
		public void bind(SQLiteStatement statement, Object entity) {
			// Called by the adapter for each entity; the cast means an object of any other type
			// throws ClassCastException.
			bindEntity(statement, (FaceCollection) entity);
		}
	}

	public static final class Companion {
		/**
		 * Returns Kotlin's shared empty list.
		 */
		public final List getEmptyList() {
			return CollectionsKt.emptyList();
		}

		private Companion() {
		}
	}

	/**
	 * Prepares the given query and looks up each column index by name once, throwing if a column
	 * is missing. It then steps row by row, building one FaceCollection per row. The statement is
	 * closed in finally even when mapping throws. getAll uses this helper.
	 */
	private static final List queryFaceCollections(String str, SQLiteConnection conn) {
		Intrinsics.checkNotNullParameter(conn, "_connection");

		SQLiteStatement _stmt = conn.prepare(str);

		try {
			final int colUid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uid");
			final int colDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "date_timestamp");
			final int colDuration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "duration");
			final int colFace = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "face");
			final int colFaceID = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "faceID");
			final int colCampaign = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "campaign");
			final int colActionCampaign = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "action_campaign");
			final int colEventCampaign = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "event_campaign");
			final int colEmotion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "emotion");
			final int colEmotionName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "emotion_name");
			final int colScid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "scid");
			final int colLocation = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "location");
			final int colFixture = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fixture");
			final int colPosition = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "position");
			final int colIsSync = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sync");
			var valsFaceCollection = new ArrayList();

			while (_stmt.step()) {
				// uid, date_timestamp, duration and sync are read without a NULL check, and SQLite
				// returns 0 for a NULL integer column.
				final int newUid = (int) _stmt.getLong(colUid);
				final long newDate = _stmt.getLong(colDate);
				final int newDuration = (int) _stmt.getLong(colDuration);
				final String newFace = _stmt.isNull(colFace) ? null : _stmt.getText(colFace);
				final Integer newFaceID = _stmt.isNull(colFaceID) ? null : (int) _stmt.getLong(colFaceID);
				final Integer newCampaign = _stmt.isNull(colCampaign) ? null : (int) _stmt.getLong(colCampaign);
				final Integer newActionCampaign = _stmt.isNull(colActionCampaign) ? null : (int) _stmt.getLong(colActionCampaign);
				final Integer newEventCampaign = _stmt.isNull(colEventCampaign) ? null : (int) _stmt.getLong(colEventCampaign);
				// The integer column emotion feeds the intEmotion argument and emotion_name feeds
				// the emotion string, matching the constructor's parameter order.
				final Integer newEmotion = _stmt.isNull(colEmotion) ? null : (int) _stmt.getLong(colEmotion);
				final String newEmotionName = _stmt.isNull(colEmotionName) ? null : _stmt.getText(colEmotionName);
				final String newScid = _stmt.isNull(colScid) ? null : _stmt.getText(colScid);
				final Integer newLocation = _stmt.isNull(colLocation) ? null : (int) _stmt.getLong(colLocation);
				final Integer newFixture = _stmt.isNull(colFixture) ? null : (int) _stmt.getLong(colFixture);
				final Integer newPosition = _stmt.isNull(colPosition) ? null : (int) _stmt.getLong(colPosition);
				// Any non-zero sync value maps to true, so the 1 written by bindEntity and by
				// markSynced both read as synced.
				final boolean newIsSync = (int) _stmt.getLong(colIsSync) != 0 ? true : false;
				FaceCollection fc = new FaceCollection(newUid, newDate, newDuration, newFace, newFaceID, newCampaign, newActionCampaign, newEventCampaign, newEmotion, newEmotionName, newScid, newLocation, newFixture, newPosition, newIsSync);
				valsFaceCollection.add(fc);
			}

			// An empty result gives an empty ArrayList, never null.
			return valsFaceCollection;
		} finally {
			_stmt.close();
		}
	}

	/**
	 * Body of insert. It passes all items to the shared adapter on the connection that
	 * performBlocking supplies, and returns Unit because the block must produce a value.
	 */
	private static final Unit insertAllInTransaction(FaceCollectionDaoImpl dao, FaceCollection[] collections, SQLiteConnection conn) {
		Intrinsics.checkNotNullParameter(conn, "_connection");
		dao.insertAdapter.insert(conn, collections);
		return Unit.INSTANCE;
	}

	/**
	 * Same column mapping as queryFaceCollections; getUnsynced uses it with its filtered query.
	 */
	private static final List queryFaceCollectionRows(String str, SQLiteConnection conn) {
		Intrinsics.checkNotNullParameter(conn, "_connection");

		SQLiteStatement _stmt = conn.prepare(str);

		try {
			final int colUid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uid");
			final int colDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "date_timestamp");
			final int colDuration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "duration");
			final int colFace = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "face");
			final int colFaceID = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "faceID");
			final int colCampaign = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "campaign");
			final int colActionCampaign = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "action_campaign");
			final int colEventCampaign = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "event_campaign");
			final int colEmotion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "emotion");
			final int colEmotionName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "emotion_name");
			final int colScid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "scid");
			final int colLocation = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "location");
			final int colFixture = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fixture");
			final int colPosition = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "position");
			final int colIsSync = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sync");
			var valsFaceCollection = new ArrayList();

			while (_stmt.step()) {
				final int newUid = (int) _stmt.getLong(colUid);
				final long newDate = _stmt.getLong(colDate);
				final int newDuration = (int) _stmt.getLong(colDuration);
				final String newFace = _stmt.isNull(colFace) ? null : _stmt.getText(colFace);
				final Integer newFaceID = _stmt.isNull(colFaceID) ? null : (int) _stmt.getLong(colFaceID);
				final Integer newCampaign = _stmt.isNull(colCampaign) ? null : (int) _stmt.getLong(colCampaign);
				final Integer newActionCampaign = _stmt.isNull(colActionCampaign) ? null : (int) _stmt.getLong(colActionCampaign);
				final Integer newEventCampaign = _stmt.isNull(colEventCampaign) ? null : (int) _stmt.getLong(colEventCampaign);
				final Integer newEmotion = _stmt.isNull(colEmotion) ? null : (int) _stmt.getLong(colEmotion);
				final String newEmotionName = _stmt.isNull(colEmotionName) ? null : _stmt.getText(colEmotionName);
				final String newScid = _stmt.isNull(colScid) ? null : _stmt.getText(colScid);
				final Integer newLocation = _stmt.isNull(colLocation) ? null : (int) _stmt.getLong(colLocation);
				final Integer newFixture = _stmt.isNull(colFixture) ? null : (int) _stmt.getLong(colFixture);
				final Integer newPosition = _stmt.isNull(colPosition) ? null : (int) _stmt.getLong(colPosition);
				final boolean newIsSync = (int) _stmt.getLong(colIsSync) != 0 ? true : false;
				FaceCollection fc = new FaceCollection(newUid, newDate, newDuration, newFace, newFaceID, newCampaign, newActionCampaign, newEventCampaign, newEmotion, newEmotionName, newScid, newLocation, newFixture, newPosition, newIsSync);
				valsFaceCollection.add(fc);
			}

			return valsFaceCollection;
		} finally {
			_stmt.close();
		}
	}

	/**
	 * Binds placeholders 1 to n in list order, matching the n placeholders that markSynced
	 * appended, then steps the UPDATE once. For [3, null, 7L], it binds 3, NULL and 7 at indexes
	 * 1, 2 and 3, and the NULL entry matches no row.
	 */
	private static final Unit updateSyncByIds(String str, List id, SQLiteConnection conn) {
		Intrinsics.checkNotNullParameter(conn, "_connection");

		SQLiteStatement _stmt = conn.prepare(str);

		try {
			// SQLite placeholder indexes start at 1.
			int _argIndex = 1;
			if (id == null) {
				_stmt.bindNull(1);
			} else {
				for (Object item : id) {
					if (item == null) {
						_stmt.bindNull(_argIndex);
					} else {
						// Each non-null element is a uid, as an Integer or a Long.
						long itemValue = ((Number) item).longValue();
						// An element that is not a Number throws ClassCastException at the cast
						// above, before the UPDATE runs.
						_stmt.bindLong(_argIndex, itemValue);
					}

					_argIndex++;
				}
			}

			// One step executes the UPDATE, which returns no rows.
			_stmt.step();
		} finally {
			_stmt.close();
		}

		return Unit.INSTANCE;
	}

	public static final int VERSION = 8;
}
