package net.pelrevex.display4.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import net.pelrevex.display4.HostedTheApp
import net.pelrevex.display4.R
import net.pelrevex.display4.core.TheApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import stubs.backend.BackendServer

/** The enrol-another-device link, its screens, the backend stand-in and the enrolled device. */
@RunWith(RobolectricTestRunner::class)
// A tablet-sized screen, as the displays are.
@Config(application = HostedTheApp::class, qualifiers = "w800dp-h1280dp")
class HomeComposeActivityTest {
    private lateinit var backend: BackendServer
    private val roots = CopyOnWriteArrayList<ViewRootForTest>()

    @Before
    fun startBackend() {
        // A slash in a position's name, which the completed screen's route has to carry.
        val data = File.createTempFile("backend-data", ".json").apply { deleteOnExit() }
        data.writeText(File("stubs/backend/backend-data.json").readText().replace("\"Front wall right\"", "\"Front wall right/door\""))
        backend = HostedTheApp.startBackend(data)
        ViewRootForTest.onViewCreatedCallback = { roots.add(it) }
        // Frames come as the test moves the clock, so the spinners' endless animations don't
        // hold the looper.
        ShadowChoreographer.setPaused(true)
    }

    @After
    fun stopBackend() {
        ViewRootForTest.onViewCreatedCallback = null
        ShadowChoreographer.setPaused(false)
        HostedTheApp.stopBackend(backend)
    }

    @Test
    fun qrLinkEnrolsTheOtherDeviceAndShowsTheMessage() {
        val app = TheApp.getInstance()
        // The other device is this app's own local server, at the address its QR text names.
        waitFor("local server") { app.serverService!!.clientCount > 0 }
        val kinds = CopyOnWriteArrayList<String>()
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                kinds.add(intent.getStringExtra("kind").toString())
            }
        }, IntentFilter("net.pelrevex.PUSH_RECEIVED"), Context.RECEIVER_EXPORTED)
        val qr = "DISPLAY|A1B2C3D4E5F6|SM-X200|samsung|127.0.0.1:" + app.serverService!!.clientCount
        Robolectric.buildActivity(HomeComposeActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("pelrevex://enroll_device?data=$qr"))).setup()

        val code = waitForNode("code field") { it.config.contains(SemanticsActions.SetText) }
        code.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("1000000001"))
        idle()
        code.config[SemanticsActions.OnImeAction].action!!.invoke()
        click("Fixture")
        click("Front wall (FW)")
        click("Front wall right")
        click("Continue")
        click("Done")

        val message = app.getString(R.string.enrolment_success_remote, "samsung", "SM-X200", "A1B2C3D4E5F6",
            "Demo Store Toronto", "CA-0101", "Front wall", "FW", "Front wall right/door", "FW-2")
        waitForNode("completed message") { text(it) == message }
        val display = backend.state.getLocation(101).getAsJsonArray("FIXTURE")[0].asJsonObject.getAsJsonArray("DISPLAY")[1].asJsonObject
        assertEquals("A1B2C3D4E5F6", display["MAC"].asString)
        assertEquals("SM-X200", display["MODEL"].asString)
        assertEquals(2, backend.state.getLocationVersion(101))
        waitFor("push") { backend.state.pushes.size == 1 }
        assertEquals("A1B2C3D4E5F6", backend.state.pushes[0]["to"].asString)
        assertEquals("ENROLL_REMOTE", backend.state.pushes[0].getAsJsonObject("data")["action"].asString)
        waitFor("peer broadcast") { kinds.contains("enrolled_remote") }
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun percentEncodedQrTextInTheLinkShowsTheOtherDevicesForm() {
        val qr = "DISPLAY|A1B2C3D4E5F6|SM X200|samsung|127.0.0.1:1"
        Robolectric.buildActivity(HomeComposeActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("pelrevex://enroll_device?data=" + Uri.encode(qr)))).setup()
        waitForNode("the device's code") { text(it).contains("A1B2C3D4E5F6") }
        waitForNode("code field") { it.config.contains(SemanticsActions.SetText) }
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun linkWithoutDataClosesTheActivity() {
        val activity = Robolectric.buildActivity(HomeComposeActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("pelrevex://enroll_device"))).setup().get()
        assertTrue(activity.isFinishing)
        ShadowLooper.idleMainLooper()
    }

    /** A frame: recomposition, then measure and layout, which Android does when it draws. */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun idle() {
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
        roots.filter { it.view.isAttachedToWindow }.forEach { it.measureAndLayoutForTest() }
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what; screen: " + roots.flatMap { nodes(it.semanticsOwner.rootSemanticsNode) }.map { text(it) })
    }

    private fun waitForNode(what: String, match: (SemanticsNode) -> Boolean): SemanticsNode {
        var found: SemanticsNode? = null
        waitFor(what) {
            found = roots.filter { it.view.isAttachedToWindow }.flatMap { nodes(it.semanticsOwner.rootSemanticsNode) }.lastOrNull(match)
            found != null
        }
        return found!!
    }

    /** Clicks what shows the label, as a user's tap does. */
    private fun click(label: String) {
        waitForNode(label) { text(it).contains(label) && it.config.contains(SemanticsActions.OnClick) }
            .config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    private fun text(node: SemanticsNode): String =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)))
            .joinToString(" ") { it.text }

    private fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { nodes(it) }
}
