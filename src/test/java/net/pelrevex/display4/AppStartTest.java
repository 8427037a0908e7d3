package net.pelrevex.display4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.TimeZone;

import net.pelrevex.display4.core.TheApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostedTheApp.class)
public class AppStartTest {

    @Test
    public void startSetsUpWorkDatabaseServerAndConfig() throws Exception {
        ShadowLooper.idleMainLooper();
        TheApp app = TheApp.getInstance();

        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("WakeUpWorker").get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());

        assertNotNull(app.getFaceCollectionRepository());
        assertEquals("UTC", TimeZone.getDefault().getID());
        assertNotNull(app.getOriginalTimeZone());
        assertEquals("", app.getRemoteConfig().getString("websockets_url"));

        int port = app.getServerService().getClientCount();
        assertTrue(port > 0);
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 2000);
        }
    }
}
