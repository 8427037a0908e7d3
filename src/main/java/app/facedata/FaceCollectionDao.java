package app.facedata;

import f8.Flow;

import java.util.List;

public interface FaceCollectionDao {
	void insert(FaceCollection... items);

	/**
	 * Elements are uids, cast to Integer when bound; matching rows get sync = 1.
	 */
	void markSynced(List id);

	Flow getAll();

	Flow getUnsynced();
}
