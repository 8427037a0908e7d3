package net.pelrevex.display4.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;

import app.databinding.ActivitySetupWizBinding;
import app.device.DeviceConfig;
import app.device.PreferenceCache;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import net.pelrevex.display4.HostedTheApp;
import net.pelrevex.display4.R;
import net.pelrevex.display4.core.TheApp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.backend.BackendServer;

/** First run: the terms, the provisioning check against the backend stand-in, and the setup wizard. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedTheApp.class)
public class FirstRunTest {
    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = HostedTheApp.startBackend(new File("stubs/backend/backend-data.json"));
        // The settings cache is static: each test starts as a first run.
        PreferenceCache.clear(TheApp.getInstance());
    }

    @After
    public void stopBackend() {
        HostedTheApp.stopBackend(backend);
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) Thread.sleep(100);
    }

    /** The launcher opens the terms on a first run; the terms screen is built from that intent. */
    private TermsActivity openTerms() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent terms = shadowOf(main).getNextStartedActivity();
        assertEquals(TermsActivity.class.getName(), terms.getComponent().getClassName());
        return Robolectric.buildActivity(TermsActivity.class, terms).setup().get();
    }

    private static Button button(Activity activity, int text) {
        return button((ViewGroup) activity.findViewById(android.R.id.content), activity.getString(text));
    }

    private static Button button(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button && text.contentEquals(((Button) child).getText())) return (Button) child;
            if (child instanceof ViewGroup) {
                Button found = button((ViewGroup) child, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void agreeingOnAProvisionableModelLeadsToProvisioningAndItsBasicInstallToTheWizard() throws Exception {
        // backend-data.json lists "robolectric", Robolectric's Build.MODEL.
        TermsActivity terms = openTerms();
        waitFor(DeviceConfig::getScModelProvisionable);
        assertEquals(1, backend.getState().getRequests("get_provisioned").size());

        button(terms, R.string.terms_agree).performClick();
        assertTrue(DeviceConfig.getTermsAsked());
        Intent next = shadowOf(terms).getNextStartedActivity();
        assertEquals(ProvisionCardActivity.class.getName(), next.getComponent().getClassName());

        ProvisionCardActivity card = Robolectric.buildActivity(ProvisionCardActivity.class, next).setup().get();
        button(card, R.string.setup_enrolment_basic_install).performClick();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(DeviceConfig.getProvisionAsked());
        assertEquals(SetupWizActivity.class.getName(), shadowOf(card).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void agreeingOnAModelTheBackendDoesNotListLeadsToTheSetupWizard() throws Exception {
        ShadowBuild.setModel("Unlisted Tab 7");
        TermsActivity terms = openTerms();
        waitFor(() -> !backend.getState().getRequests("get_provisioned").isEmpty());
        Thread.sleep(300);
        assertFalse(DeviceConfig.getScModelProvisionable());

        button(terms, R.string.terms_agree).performClick();
        Intent next = shadowOf(terms).getNextStartedActivity();
        assertEquals(SetupWizActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(DeviceConfig.getTermsAsked());
        assertTrue(DeviceConfig.getProvisionAsked());
    }

    @Test
    public void wizardStepOpensItsSettingsScreenAndSkipMovesOn() throws Exception {
        // Robolectric's host can't answer the all-files check: that step counts as asked.
        DeviceConfig.setManageAllFilesOnce(true);
        SetupWizActivity wizard = Robolectric.buildActivity(SetupWizActivity.class).setup().get();
        ActivitySetupWizBinding binding = DataBindingUtil.findBinding(((ViewGroup) wizard.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals(View.VISIBLE, binding.optionLayout16.getVisibility());

        binding.optionButton33.performClick(); // personal information: I agree
        binding.executePendingBindings();
        assertTrue(DeviceConfig.getPersonalInfoAsked());
        assertEquals(View.VISIBLE, binding.optionLayout1.getVisibility()); // Google Play Protect
        assertEquals(View.GONE, binding.optionLayout16.getVisibility());
        assertEquals(wizard.getString(R.string.setup_step, 2, 16), text(binding, "subtitleView"));
        assertEquals("", text(binding, "buttonTextView"));

        binding.optionButton20.performClick(); // Play Protect: open settings
        assertEquals("com.google.android.gms.settings.VERIFY_APPS_SETTINGS", shadowOf(wizard).getNextStartedActivity().getAction());
        assertEquals(View.VISIBLE, binding.optionLayout12.getVisibility()); // location permission

        binding.optionButton27.performClick(); // location: allow
        assertEquals(android.Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(wizard).getLastRequestedPermission().requestedPermissions[0]);
        wizard.onRequestPermissionsResult(1, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, binding.optionLayout5.getVisibility()); // contacts

        binding.optionButton10.performClick(); // contacts: skip
        assertEquals(View.VISIBLE, binding.optionLayout8.getVisibility()); // Google Play
        binding.optionButton15.performClick();
        Intent details = shadowOf(wizard).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.android.vending", details.getDataString());
        assertFalse(SetupWizActivity.isSetupDone());
    }

    @Test
    public void provisioningScreenShowsTheDeviceOwnerPayloadWithTheEnrolmentCode() throws Exception {
        DeviceConfig.setAssignECode("EC-4711");
        ProvisionActivity provision = Robolectric.buildActivity(ProvisionActivity.class).setup().get();
        ImageView qr = provision.findViewById(R.id.imQRCode);
        waitFor(() -> {
            ShadowLooper.idleMainLooper();
            return qr.getDrawable() != null;
        });
        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        JSONObject payload = new JSONObject(text);
        assertEquals("com.rtfglobal.pelrevex.rdm/com.rtfglobal.pelrevex.rdm.AdminModeReceiver",
                payload.getString("android.app.extra.PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME"));
        JSONObject extras = payload.getJSONObject("android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE");
        assertEquals("EC-4711", extras.getString("ecode"));
        assertEquals("net.pelrevex.display4", extras.getString("package1"));
        assertNotNull(provision.findViewById(R.id.llNFC));
    }

    private static String text(ActivitySetupWizBinding binding, String name) throws Exception {
        Field field = binding.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return String.valueOf(((TextView) field.get(binding)).getText());
    }
}
