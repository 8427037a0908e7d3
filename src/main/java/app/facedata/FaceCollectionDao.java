package app.facedata;

import kotlinx.coroutines.flow.Flow;

import java.util.List;

public interface FaceCollectionDao {
	void insert(FaceCollection... items);

	/**
	 * Elements are uids (Integer or Long); matching rows get sync = 1.
	 */
	void markSynced(List id);

	Flow<List<FaceCollection>> getAll();

	Flow<List<FaceCollection>> getUnsynced();
}
