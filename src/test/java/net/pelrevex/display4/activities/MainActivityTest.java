package net.pelrevex.display4.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.compose.ui.platform.ComposeView;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import app.campaign.PreferencesManager;

import app.chat.ChatMessage;
import app.chat.ChatViewModel;

import app.databinding.MainActivityBinding;
import app.device.DeviceConfig;

import com.google.gson.Gson;

import kotlin.Unit;

import net.pelrevex.display4.HostedTheApp;
import net.pelrevex.display4.R;
import net.pelrevex.display4.core.TheApp;
import net.pelrevex.display4.data.CampaignPreferencesV4;
import net.pelrevex.display4.ui.AccordionLayout;
import net.pelrevex.display4.ui.CampaignItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostedTheApp.class)
public class MainActivityTest {

    @Test
    public void launcherShowsDeviceStatusAndCampaignRowOpensDetails() throws Exception {
        DeviceConfig.setLocationName("Store 12");
        DeviceConfig.setRdm(true);
        DeviceConfig.setTermsAsked(true);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        MainActivityBinding binding = DataBindingUtil.findBinding(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertNotNull(binding);
        binding.executePendingBindings();
        MainViewModel viewModel = new ViewModelProvider(activity).get(MainViewModel.class);

        // Model row: built from Build; location and RDM rows from DeviceConfig.
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, text(binding, "modelText"));
        assertEquals(Build.MANUFACTURER + " (" + Build.MODEL + ")", text(binding, "versionText"));
        assertTrue(text(binding, "titleText2"), text(binding, "titleText2").contains("Store 12"));
        assertEquals("RDM mode (1)", text(binding, "statusText"));
        // Network row: the view model's IP text.
        assertTrue(viewModel.getIpAddress().getValue().startsWith("IP: "));
        assertEquals(viewModel.getIpAddress().getValue(), text(binding, "networkText"));
        // Campaign row: current and default campaign (HTML) from the view model.
        assertTrue(viewModel.getCurrentCampaign().getValue().startsWith("Current campaign: "));
        assertEquals(Html.fromHtml(viewModel.getCurrentCampaign().getValue()).toString(), text(binding, "serverText"));
        assertEquals(Html.fromHtml(viewModel.getDefaultCampaign().getValue()).toString(), text(binding, "wifiText"));

        ((View) field(binding, "campaignLayout")).performClick();
        Intent next = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(DetailCampaignsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void campaignDetailsListsTheCampaignsAndTripleTapOpensTheNetworkLog() {
        ConcurrentHashMap<Integer, CampaignPreferencesV4> campaigns = new ConcurrentHashMap<>();
        campaigns.put(7, new Gson().fromJson("{\"ID\":7,\"active\":true,\"scheduleFrom\":\"2020-01-01 00:00:00\",\"scheduleTo\":\"2099-01-01 00:00:00\"}", CampaignPreferencesV4.class));
        DeviceConfig.setLocationKey("loc-key-1");
        PreferencesManager.getInstance().saveCampaigns(campaigns, TheApp.getInstance());

        DetailCampaignsActivity details = Robolectric.buildActivity(DetailCampaignsActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AccordionLayout accordion = details.findViewById(R.id.accordion);
        assertEquals(1, accordion.getChildCount());
        CampaignItemView row = (CampaignItemView) accordion.getChildAt(0);
        assertEquals(7, row.getIdentifier());
        assertTrue(String.valueOf(((TextView) row.findViewById(R.id.name)).getText()).contains("7"));

        for (int i = 0; i < 3; i++) {
            details.binding.toolbar.performClick();
        }
        Intent next = shadowOf(details).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(HomeNetworkingActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void webSocketRowOpensTheSocketScreenWhichRefusesToConnectWhileDisabled() throws Exception {
        DeviceConfig.setTermsAsked(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        MainActivityBinding binding = DataBindingUtil.findBinding(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        binding.linearLayout.performClick();
        Intent next = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(WebSocketActivity.class.getName(), next.getComponent().getClassName());

        // Remote Config websockets_enabled is false by default: the screen shows, Connect only logs why.
        WebSocketActivity socket = Robolectric.buildActivity(WebSocketActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(((ViewGroup) socket.findViewById(android.R.id.content)).getChildAt(0) instanceof ComposeView);
        ChatViewModel chat = new ViewModelProvider(socket).get(ChatViewModel.class);
        chat.checkConnection();
        List<ChatMessage> log = chat.getMessages().getValue();
        assertTrue(log.get(log.size() - 1).getText().contains("websockets_enabled = false"));
        // Let Compose's JVM-wide UI dispatcher drain its posted work before Robolectric resets the looper.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void schedulerSwapEnablesTheScreenAgainOnceItsRequestEnds() throws Exception {
        BackendServer backend = HostedTheApp.startBackend(new File("stubs/backend/backend-data.json"));
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            MainViewModel viewModel = new ViewModelProvider(activity).get(MainViewModel.class);
            List<String> outcome = new CopyOnWriteArrayList<>();
            viewModel.swapDeviceScheduler("1000000001", 111,
                    message -> { outcome.add(message); return Unit.INSTANCE; },
                    error -> { outcome.add(error); return Unit.INSTANCE; });
            for (long end = System.currentTimeMillis() + 10_000; outcome.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(50)) {
                ShadowLooper.idleMainLooper();
            }
            ShadowLooper.idleMainLooper();
            assertTrue(outcome.get(0), outcome.get(0).contains("no device scheduled for display 111"));
            assertEquals(Boolean.TRUE, viewModel.getEnabled().getValue());
        } finally {
            HostedTheApp.stopBackend(backend);
        }
    }

    private static Object field(MainActivityBinding binding, String name) throws Exception {
        Field field = MainActivityBinding.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(binding);
    }

    private static String text(MainActivityBinding binding, String name) throws Exception {
        return String.valueOf(((TextView) field(binding, name)).getText());
    }
}
