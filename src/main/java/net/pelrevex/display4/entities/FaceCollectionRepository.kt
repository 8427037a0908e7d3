/*
 * Merges unsynced face records into CSV text for a callback, and queues inserts and sync marks on
 * the DAO. getNotSyncList reads one snapshot of the unsynced flow on an IO coroutine, folds
 * records with matching attributes together and passes the results on. Writes go through one
 * single-thread executor, so they run in the order queued and off the caller's thread.
 */
package net.pelrevex.display4.entities

import app.facedata.FaceCollection
import app.facedata.FaceCollectionDao
import app.facedata.GroupedFaceCollection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class FaceCollectionRepository(private val dao: FaceCollectionDao) {

    val allFaces = dao.all
    private val notSyncFaces = dao.unsynced

    //A private executor to do our operations
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Needs a non-empty list, because first() throws on an empty one. Fields come from the first
     * entry, and a null scid, location, fixture or position gets a default. The entry takes the
     * latest timestamp and the summed duration.
     */
    private fun buildFaceCollection(currentFaces: List<FaceCollection>): GroupedFaceCollection {

        val firstFace = currentFaces.first()
        val scid = firstFace.scid ?: ""
        val moodCampaign = firstFace.intEmotion
        val actionCampaign = firstFace.actionCampaign
        val eventCampaign = firstFace.eventCampaign
        val campaign = firstFace.campaign
        val dateTimestamp = currentFaces.maxOf { it.dateTimestamp }
        val duration = currentFaces.sumOf { it.duration }
        val location = firstFace.location ?: 0
        val fixture = firstFace.fixture ?: 0
        val position = firstFace.position ?: 0

        val collection = GroupedFaceCollection(
            scid,
            moodCampaign,
            actionCampaign,
            eventCampaign,
            campaign,
            dateTimestamp,
            duration,
            location,
            fixture,
            position
        )
        return collection
    }

    /**
     * Runs markSynced with these ids on the executor, so this returns before the DAO is updated.
     */
    private fun deleteFacesAsync(faceId: List<Long>) {
        executor.execute {
            dao.markSynced(faceId)
        }
    }

    fun getNotSyncList(callback: (List<FaceCollection>, StringBuffer) -> Unit) {

        CoroutineScope(Dispatchers.IO).launch {
            // merge faces with matching attributes by summing their durations
            val faces = notSyncFaces.first().sortedBy { it.dateTimestamp }
            val currentFaces = mutableListOf<FaceCollection>()
            val groupedFaces = mutableListOf<GroupedFaceCollection>()
            for (f in faces) {
                // Position and timestamp are not compared, so entries that differ only there are
                // merged and keep the first entry's position.
                val index = currentFaces.indexOfFirst {
                    it.scid == f.scid
                            && it.intEmotion == f.intEmotion
                            && it.actionCampaign == f.actionCampaign
                            && it.eventCampaign == f.eventCampaign
                            && it.campaign == f.campaign
                            && it.location == f.location
                            && it.fixture == f.fixture
                }

                // Matching durations 3 and 5 leave one entry of 8. This changes the stored object,
                // which is also in faces.
                if (index != -1) {
                    val faceBumped = currentFaces[index]
                    faceBumped.duration += f.duration
                } else {
                    currentFaces.add(f)
                }
            }

            if (currentFaces.isNotEmpty()) {
                groupedFaces.add(buildFaceCollection(currentFaces))
            }
            // Writes one line per merged entry, with scid quoted and the fields in the order
            // shown.
            val csvBuffer = StringBuffer()

            currentFaces.forEach { face ->
                csvBuffer.append("'${face.scid}', ${face.dateTimestamp}, ${face.duration}, ${face.campaign}, ${face.actionCampaign}, ${face.eventCampaign}, ${face.intEmotion}, ${face.location}, ${face.fixture}, ${face.position}")
                csvBuffer.append(System.lineSeparator())
            }

            // Runs on the IO thread and receives the full sorted list, not the merged one.
            callback(faces, csvBuffer)
        }
    }

    suspend fun addFace(face: FaceCollection) {
        // Queues the insert and returns at once, without waiting for the row to be written.
        executor.execute {
            dao.insert(face)
        }
    }

    fun deleteFaces(faceId: List<FaceCollection>) {
        deleteFacesAsync(faceId.map { it.uid.toLong() })
    }
}
