package net.pelrevex.display4.activities

import android.content.Intent
import android.graphics.Rect
import android.view.View
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import app.databinding.FaceSummaryBinding
import app.device.DeviceConfig
import app.facedata.FaceCollection
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.pelrevex.display4.HostedTheApp
import net.pelrevex.display4.R
import net.pelrevex.display4.core.TheApp
import net.pelrevex.display4.entities.FaceCollectionRepository
import net.pelrevex.display4.util.EmotionFaces
import net.pelrevex.display4.util.EventCampaignCatalog
import net.pelrevex.display4.util.FaceDetectionHelperAnalyzerTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = HostedTheApp::class)
class FaceDataScreenTest {

    private val repository: FaceCollectionRepository get() = TheApp.getInstance().getFaceCollectionRepository()

    @Test
    fun storedRecordsShowGroupedByCampaignWithSyncedAndPendingTotalsAndBackOpensMain() {
        // One record is sent the way the code does it (the unsynced list, then deleteFaces), three stay pending.
        store(face(4, 2, 1, "Happy \ud83d\ude0a"))
        awaitFaces { it.size == 1 }
        repository.getNotSyncList { faces, _ -> repository.deleteFaces(faces) }
        awaitFaces { it.single().isSync }
        store(face(3, 0, 1, "Happy \ud83d\ude0a"), face(3, 0, 1, "Happy \ud83d\ude0a"), face(3, 0, 3, "Neutral \ud83d\ude10"))
        awaitFaces { it.size == 4 }

        val controller = Robolectric.buildActivity(ResumeFaceCollectionActivity::class.java,
            Intent(TheApp.getInstance(), ResumeFaceCollectionActivity::class.java)).setup()
        val activity = controller.get()
        val rows = awaitRows(activity) { it.size == 2 }

        assertEquals("Synced: 1", text(activity, R.id.textNoViewSync))
        assertEquals("Pending sync: 3", text(activity, R.id.textViewSync))
        val idle = rows.getValue("CampaignID: 3 - Idle")
        assertEquals("Records : 3", idle.totalText.text.toString())
        val slices = idle.chart.data.dataSet.values.associate { it.label to it.value }
        assertEquals(mapOf("Happy \ud83d\ude0a" to 2f, "Neutral \ud83d\ude10" to 1f), slices)
        assertEquals("Records : 1", rows.getValue("CampaignID: 4 - Touched").totalText.text.toString())

        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
    }

    @Test
    fun aRecordStoredWhileTheScreenIsOpenUpdatesItsGroup() {
        store(face(3, 0, 1, "Happy \ud83d\ude0a"))
        awaitFaces { it.size == 1 }
        val activity = Robolectric.buildActivity(ResumeFaceCollectionActivity::class.java,
            Intent(TheApp.getInstance(), ResumeFaceCollectionActivity::class.java)).setup().get()
        awaitRows(activity) { it["CampaignID: 3 - Idle"]?.totalText?.text.toString() == "Records : 1" }

        store(face(3, 0, 3, "Neutral \ud83d\ude10"))
        val rows = awaitRows(activity) { it["CampaignID: 3 - Idle"]?.totalText?.text.toString() == "Records : 2" }
        assertEquals(2, rows.getValue("CampaignID: 3 - Idle").chart.data.dataSet.values.size)
        assertEquals("Pending sync: 2", text(activity, R.id.textViewSync))
    }

    @Test
    fun aFaceLeavingThePlayersCameraIsStoredAsARecordOfTheCampaignAndEventShown() {
        DeviceConfig.setFaceDetection(1)
        val player = Robolectric.buildActivity(MediaPlayerActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        // What the player shows: campaign 501's lifted media.
        player.activeMediaId = 501
        player.currentState = "lifted"
        val smiling = Face(Rect(0, 0, 100, 100), 9001, 0.9f, 0.3f, 0.3f, null)
        for (inView in listOf(listOf(smiling), listOf(smiling), emptyList())) {
            FaceDetection.setFacesInView(inView)
            val frame = FaceDetectionHelperAnalyzerTest.Frame()
            player.frameAnalyzer.analyze(frame)
            ShadowLooper.idleMainLooper()
            assertTrue(frame.closed)
        }
        awaitFaces { it.size == 1 }
        val record = runBlocking { repository.allFaces.first() }.single()
        assertEquals(listOf(501, EventCampaignCatalog.LIFTED.id, EmotionFaces.HAPPY.id, false),
            listOf(record.campaign, record.eventCampaign, record.intEmotion, record.isSync))
    }

    private fun face(campaign: Int, event: Int, emotion: Int, caption: String) =
        FaceCollection(0, System.currentTimeMillis(), 1500, null, 1, campaign, null, event, emotion, caption,
            "SCID-1", 11, 12, 1, false)

    private fun store(vararg faces: FaceCollection) = runBlocking { faces.forEach { repository.addFace(it) } }

    private fun awaitFaces(done: (List<FaceCollection>) -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done(runBlocking { repository.allFaces.first() })) {
            assertTrue("records not stored in time", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    /** The rows the list shows, by their campaign line, once [done] holds for them. */
    private fun awaitRows(activity: ResumeFaceCollectionActivity,
                          done: (Map<String, FaceSummaryBinding>) -> Boolean): Map<String, FaceSummaryBinding> {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewFaces)!!
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 4000)
            val rows = (0 until list.childCount).map { DataBindingUtil.getBinding<FaceSummaryBinding>(list.getChildAt(it))!! }
                .associateBy { it.campaignText.text.toString() }
            if (done(rows)) return rows
            assertTrue("rows shown: ${rows.keys}", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    private fun text(activity: ResumeFaceCollectionActivity, id: Int) =
        activity.findViewById<android.widget.TextView>(id)!!.text.toString()
}
