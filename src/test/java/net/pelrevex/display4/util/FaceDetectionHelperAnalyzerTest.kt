package net.pelrevex.display4.util

import android.graphics.PointF
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import app.facedata.FaceCollection
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceLandmark
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.pelrevex.display4.HostedTheApp
import net.pelrevex.display4.core.TheApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import tracking.TrackedFace

/** Camera frames handed to the analyzer, with the faces the stand-in detector sees in them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedTheApp::class)
class FaceDetectionHelperAnalyzerTest {

    private val repository get() = TheApp.getInstance().getFaceCollectionRepository()
    private val started = mutableListOf<TrackedFace>()
    private val ended = mutableListOf<TrackedFace>()

    // The player's part: it follows the sessions and stores each ended one as a record.
    private val analyzer = FaceDetectionHelperAnalyzer { new, removed ->
        started += new
        ended += removed
        removed.forEach {
            runBlocking {
                repository.addFace(FaceCollection(0, it.startTime, it.duration.toInt(), null, it.dataId, 5, null, 0,
                    it.emotion.first, it.emotion.second, "SCID-1", 11, 12, 1, false))
            }
        }
    }

    @Test
    fun facesOverARunOfFramesGiveSessionsWithTheirEmotionsAndEndedOnesAreStoredAndSynced() {
        val smiling = face(7001, smile = 0.9f)
        val surprised = face(7002, smile = 0.1f, eyes = 0.9f, mouthWidth = 40f)
        val wideEyed = face(7003, smile = 0.1f, eyes = 0.9f, mouthWidth = 20f)

        assertTrue(frame(smiling).closed)
        val happy = started.single()
        assertEquals(EmotionFaces.HAPPY.id to "Happy \ud83d\ude0a", happy.emotion)
        Thread.sleep(60)

        assertTrue(frame(smiling, surprised, wideEyed).closed)
        assertEquals(listOf(EmotionFaces.HAPPY.id, EmotionFaces.SURPRISED.id, EmotionFaces.NEUTRAL.id), started.map { it.emotion.first })
        assertTrue(ended.isEmpty())
        assertTrue(happy.duration >= 60)

        // The smile fades: the happy session ends and a neutral one starts under the same data id.
        frame(face(7001, smile = 0.2f), surprised, wideEyed)
        assertEquals(listOf(happy), ended)
        assertEquals(happy.dataId, started.last().dataId)
        assertEquals(EmotionFaces.NEUTRAL.id, started.last().emotion.first)

        // Everyone leaves: the three open sessions end.
        assertTrue(frame().closed)
        assertEquals(started.drop(1).map { it.dataId }.toSet(), ended.drop(1).map { it.dataId }.toSet())

        // The four ended sessions are stored through the repository, then sent the way the code does it.
        awaitRecords { it.size == 4 }
        repository.getNotSyncList { faces, _ -> repository.deleteFaces(faces) }
        val records = awaitRecords { all -> all.all { it.isSync } }
        assertEquals(ended.map { it.emotion.second }.sorted(), records.map { it.emotion }.sorted())
        assertTrue(records.single { it.emotion.startsWith("Happy") }.duration >= 60)
    }

    @Test
    fun aFaceStillInViewKeepsItsSessionWhenAnotherLeaves() {
        val leaving = face(8001, smile = 0.9f)
        frame(leaving)
        val leavingId = started.single().dataId
        // A face whose detector id happens to equal the leaving face's data id.
        val staying = face(leavingId, smile = 0.9f)
        frame(leaving, staying)
        frame(staying)
        started.clear()
        ended.clear()

        frame(staying)
        assertTrue(started.isEmpty())
        assertTrue(ended.isEmpty())
        frame()
    }

    @Test
    fun aFrameWithoutAnImageIsClosed() {
        val frame = Frame(image = null)
        analyzer.analyze(frame)
        assertTrue(frame.closed)
    }

    private fun awaitRecords(done: (List<FaceCollection>) -> Boolean): List<FaceCollection> {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            val records = runBlocking { repository.allFaces.first() }
            if (done(records)) return records
            assertTrue("records: $records", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    private fun frame(vararg faces: Face): Frame {
        FaceDetection.setFacesInView(faces.toList())
        val frame = Frame()
        analyzer.analyze(frame)
        ShadowLooper.idleMainLooper()
        return frame
    }

    private fun face(trackingId: Int, smile: Float, eyes: Float = 0.3f, mouthWidth: Float = 20f) =
        Face(Rect(0, 0, 100, 100), trackingId, smile, eyes, eyes, listOf(
            FaceLandmark(FaceLandmark.MOUTH_LEFT, PointF(40f, 70f)),
            FaceLandmark(FaceLandmark.MOUTH_RIGHT, PointF(40f + mouthWidth, 70f))))

    internal class Frame(private val image: Image? = CameraImage()) : ImageProxy {
        var closed = false
        override fun close() { closed = true }
        override fun getImage() = image
        override fun getImageInfo(): ImageInfo = object : ImageInfo {
            override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
            override fun getTimestamp() = 0L
            override fun getRotationDegrees() = 0
            override fun populateExifData(exifBuilder: ExifData.Builder) {}
        }
        override fun getCropRect() = Rect(0, 0, 640, 480)
        override fun setCropRect(rect: Rect?) {}
        override fun getFormat() = 35
        override fun getHeight() = 480
        override fun getWidth() = 640
        override fun getPlanes(): Array<ImageProxy.PlaneProxy> = emptyArray()
    }

    private class CameraImage : Image() {
        override fun getFormat() = 35
        override fun getWidth() = 640
        override fun getHeight() = 480
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes(): Array<Plane> = emptyArray()
        override fun close() {}
    }
}
