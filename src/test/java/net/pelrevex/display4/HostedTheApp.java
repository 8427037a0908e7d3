package net.pelrevex.display4;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.elrilia.networkbroadcast.ClientService;
import com.elrilia.networkbroadcast.NSDService;
import com.elrilia.networkbroadcast.ServerService;

import net.pelrevex.display4.core.TheApp;

import org.robolectric.Robolectric;

/**
 * TheApp as Android hosts it. Robolectric answers bindService with no service, so this does the
 * host's part first: it creates the services TheApp binds and hands their binders to the bindings.
 */
public class HostedTheApp extends TheApp {
    @Override
    public void onCreate() {
        for (Class<? extends Service> type : java.util.List.of(ServerService.class, NSDService.class, ClientService.class)) {
            Intent intent = new Intent(this, type);
            Service service = Robolectric.buildService(type, intent).create().get();
            shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(this, type), service.onBind(intent));
        }
        super.onCreate();
    }
}
