package net.pelrevex.display4.activities

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import com.elrilia.networkbroadcast.CommandTCP
import com.elrilia.networkbroadcast.MessageTCP
import com.elrilia.networkbroadcast.TransactionsViewModel
import com.elrilia.networkbroadcast.TypeTCP
import com.elrilia.networkbroadcast.room.NetworkingDatabase
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import net.pelrevex.display4.HostedTheApp
import net.pelrevex.display4.core.TheApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import storage.LogTransactions
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = HostedTheApp::class)
class HomeNetworkingActivityTest {

    @Test
    fun logScreenListsTheLoggedTransactions() {
        val dao = NetworkingDatabase.getInstance(TheApp.getInstance()).logTransactionDao()
        runBlocking {
            dao.insert(row("10.0.0.21", TypeTCP.IN, CommandTCP.SYNC, 1_000L))
            dao.insert(row("10.0.0.22", TypeTCP.OUT, CommandTCP.REBOOT, 2_000L))
        }

        val activity = Robolectric.buildActivity(HomeNetworkingActivity::class.java).setup().get()
        val viewModel = ViewModelProvider(activity)[TransactionsViewModel::class.java]
        val deadline = System.currentTimeMillis() + 10_000
        while (viewModel.transactions.value.size < 2 && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
        assertEquals(listOf("10.0.0.22", "10.0.0.21"), viewModel.transactions.value.map { it.ip })

        // The table itself: the texts of the Compose tree.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        val root = composeRoot(activity.window.decorView)
        val texts = mutableListOf<String>()
        collect(root.semanticsOwner.unmergedRootSemanticsNode, texts)
        assertTrue(texts.toString(), texts.containsAll(listOf("Source", "10.0.0.21", "10.0.0.22", "SYNC", "REBOOT")))
    }

    private fun row(ip: String, type: TypeTCP, command: CommandTCP, createdAt: Long): LogTransactions {
        val message = MessageTCP(ip, 5050, type, false, null, "hello").apply { setCommand(command) }
        return LogTransactions(typeTCP = type, commandTCP = command, msg = Gson().toJson(message), ip = ip, port = 5050, createdAt = createdAt)
    }

    private fun composeRoot(view: View): ViewRootForTest {
        if (view is ViewRootForTest) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                runCatching { return composeRoot(view.getChildAt(i)) }
            }
        }
        throw NoSuchElementException("no Compose view")
    }

    private fun collect(node: SemanticsNode, into: MutableList<String>) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { into.add(it.text) }
        node.children.forEach { collect(it, into) }
    }
}
