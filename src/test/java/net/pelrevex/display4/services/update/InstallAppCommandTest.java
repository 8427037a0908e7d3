package net.pelrevex.display4.services.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.work.WorkManager;

import java.util.HashMap;
import java.util.Map;

import net.pelrevex.display4.HostedTheApp;
import net.pelrevex.display4.core.TheApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A remote install_app command needs a configured, valid key; nothing installs without one. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedTheApp.class)
public class InstallAppCommandTest {

    private static Map<String, String> command(String url) {
        Map<String, String> data = new HashMap<>();
        data.put("url", url);
        data.put("package", "com.example.player");
        data.put("version_code", "12");
        data.put("id_key", "ops-key");
        data.put("signature", "any-secret");
        return data;
    }

    @Test
    public void commandsWithoutAValidKeyOrHttpsUrlAreRefused() throws Exception {
        TheApp app = TheApp.getInstance();
        assertEquals(InstallAppManager.Outcome.KEY_REJECTED,
                InstallAppManager.enqueueInstall(app, command("https://127.0.0.1/player.apk")));
        assertEquals(InstallAppManager.Outcome.INVALID,
                InstallAppManager.enqueueInstall(app, command("http://127.0.0.1/player.apk")));
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("InstallApp_com.example.player").get().isEmpty());
    }
}
