package net.pelrevex.display4;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.Intent;

import com.elrilia.networkbroadcast.ClientService;
import com.elrilia.networkbroadcast.NSDService;
import com.elrilia.networkbroadcast.ServerService;

import app.campaign.PreferencesManager;

import java.io.File;
import java.io.IOException;

import net.pelrevex.display4.core.TheApp;

import org.robolectric.Robolectric;

import stubs.backend.BackendServer;

/**
 * TheApp as Android hosts it. Robolectric neither starts the manifest's content providers nor
 * answers bindService with a service, so this does the host's part first: it starts the providers
 * (WorkManager's and Firebase's initialisers), creates the services TheApp binds and hands their
 * binders to the bindings.
 */
public class HostedTheApp extends TheApp {
    @Override
    public void onCreate() {
        try {
            for (ProviderInfo provider : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        for (Class<? extends Service> type : java.util.List.of(ServerService.class, NSDService.class, ClientService.class)) {
            Intent intent = new Intent(this, type);
            Service service = Robolectric.buildService(type, intent).create().get();
            shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(this, type), service.onBind(intent));
        }
        super.onCreate();
    }

    /** Starts the backend stand-in on a free loopback port and points the app's hosts at it. */
    public static BackendServer startBackend(File data) throws IOException {
        BackendServer backend = BackendServer.start(0, data);
        System.setProperty("display4.api.host", "127.0.0.1:" + backend.getPort());
        System.setProperty("display4.api.scheme", "http");
        // the host pool is read when the manager is built, so rebuild it with the stand-in's host
        PreferencesManager.resetInstance();
        return backend;
    }

    /** Stops the backend stand-in and gives the app its configured hosts back. */
    public static void stopBackend(BackendServer backend) {
        backend.stop();
        System.clearProperty("display4.api.host");
        System.clearProperty("display4.api.scheme");
        PreferencesManager.resetInstance();
    }
}
