/*
 * Presents device-owner provisioning data for another device in two ways: an NFC push message
 * built on demand in createNdefMessage, and a QR code drawn on a background thread in onCreate.
 * Both carry the same admin component, checksum, download location and extras bundle, with the
 * ecode from DeviceConfig added at build time. The activity is also a Runnable posted on
 * MainActivity's static handler: onResume starts it, it re-posts itself every second to show
 * either the NFC-on or the NFC-off panel, and onPause removes it. onPause also finishes the
 * activity, so the screen lasts only while it is in the foreground.
 */
package net.pelrevex.display4.activities;

import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.util.Log;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.util.Properties;

import net.pelrevex.display4.core.TheApp;

import app.base.BaseActivity;
import app.device.DeviceConfig;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class ProvisionActivity extends BaseActivity implements NfcAdapter.CreateNdefMessageCallback, Runnable
{

    /**
     * Stays null on devices without NFC hardware; the push callback is then never registered.
     */
    NfcAdapter nfcAdapter;
    /**
     * Panel holding the NFC instructions; run() shows it while the adapter is enabled.
     */
    android.widget.LinearLayout nfcLayout;
    /**
     * Panel shown instead of the NFC panel while the adapter is off.
     */
    android.widget.LinearLayout nfcOffLayout;

    @Override
    public NdefMessage createNdefMessage(NfcEvent event)
    {

        // Builds two layers of Properties. The inner extras set is written out as text and stored
        // as one value of the outer set, and the outer set becomes the payload of the record.
        try{

            String mComponentChecksum = "fAZxYMSTdM_u9gQfTqZ7cBNPH9Wy-4y02d7XqNfIYjM";
            String mLocation = "https://provisioning.example/rdm4-v1";

            // Keys of the outer set are the DevicePolicyManager provisioning extras, read on the
            // receiving device.
            Properties properties = new Properties();
            properties.put(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME, "com.rtfglobal.pelrevex.rdm/com.rtfglobal.pelrevex.rdm.AdminModeReceiver");
            properties.put(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_SIGNATURE_CHECKSUM, mComponentChecksum);
            properties.put(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION, mLocation);
            properties.put(DevicePolicyManager.EXTRA_PROVISIONING_SKIP_ENCRYPTION,"true");
            // Slot 1 names the package, download location, checksum, activity and service of one
            // app; slot 2 is sent with every field blank.
            Properties extrasProperties = new Properties();
            extrasProperties.put("enable_apps", "1");
            extrasProperties.put("NFC", "1");
            extrasProperties.put("package1",  		"net.pelrevex.display4");
            extrasProperties.put("url1",      		"https://provisioning.example/dm4-v1");
            extrasProperties.put("checksum1", 		"fAZxYMSTdM_u9gQfTqZ7cBNPH9Wy-4y02d7XqNfIYjM");
            extrasProperties.put("activity1", 		"net.pelrevex.display4.activities.IconActivity");

            extrasProperties.put("service1",  	    "net.pelrevex.display4.services.StateMachineService");

            extrasProperties.put("package2",		"");
            extrasProperties.put("url2", 			"");
            extrasProperties.put("checksum2", 		"");
            extrasProperties.put("activity2", 		"");
            extrasProperties.put("service2",		"");
            // Properties is a Hashtable, so a null ecode makes put throw; the catch below then
            // returns null and no message is offered.
            extrasProperties.put("ecode",		    DeviceConfig.getAssignECode());

            extrasProperties.put("eposition",		    "");

            // store writes a comment line and escaped key=value lines, and that whole text becomes
            // a single string value of the outer set.
            StringWriter stringWriter = new StringWriter();
            extrasProperties.store(stringWriter, "Admin extras bundle");
            properties.put(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, stringWriter.toString());

            ByteArrayOutputStream bmessage= new ByteArrayOutputStream();
            // Storing to a byte stream writes ISO 8859-1 text, and these bytes are the record
            // payload as-is.
            properties.store(bmessage, "NFC provisioning sample");
            byte[] jsonBytes = bmessage.toByteArray();

            // Logs the payload, decoded with the platform default charset.
            Log.w("NDEFMSG", new String(jsonBytes));

            // A single MIME record of the managed provisioning type carries the whole properties
            // text.
            NdefRecord record = NdefRecord.createMime("application/com.android.managedprovisioning", jsonBytes);

            NdefMessage ndefMsg = new NdefMessage(new NdefRecord[]{record});
            return ndefMsg;
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        // Reached only after an exception; returning null means nothing is pushed.
        return null;
    }

    @Override
    public void onBackPressed()
    {
        // Opens MainActivity without calling super, so back does not finish this activity
        // directly; onPause finishes it once it is hidden.
        Intent intent = new Intent(this, MainActivity.class);

        startActivity(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        handleConfigurationChange(newConfig, this, ProvisionActivity.class, false);
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because the platform rejects window feature requests
        // made after content is set.
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        setContentView(net.pelrevex.display4.R.layout.activity_provision);
        setupRootView(findViewById(net.pelrevex.display4.R.id.root_view));
        applySystemBarStyle(true);
        nfcLayout = (android.widget.LinearLayout) findViewById(net.pelrevex.display4.R.id.llNFC);
        nfcOffLayout = (android.widget.LinearLayout) findViewById(net.pelrevex.display4.R.id.llNFCOff);
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if(nfcAdapter != null)
        {
            // The platform calls createNdefMessage when a push is started, so the payload is
            // rebuilt for each push and picks up the current ecode.
            nfcAdapter.setNdefPushMessageCallback(this, this);
        }
        // run() and onPause use this shared handler, so it must exist before onResume posts to it.
        // Created here on the main thread, it runs its posts on the main looper, which lets run()
        // touch views.
        if(MainActivity.handler == null)
        {
            MainActivity.handler = new android.os.Handler();
        }
        // Read inside the background thread's UI runnable below.
        android.widget.ImageView qrImage = (android.widget.ImageView) findViewById(net.pelrevex.display4.R.id.imQRCode);

        // Renders the provisioning QR code off the main thread
        new Thread(new Runnable() {
            public void run() {
                android.graphics.Bitmap bmp = null;
                try {
                    // The JSON repeats the NFC fields, but as typed JSON (skip encryption is a
                    // boolean and the extras are a nested object), and the ecode replaces the
                    // single %s without escaping.
                    String ecode = DeviceConfig.getAssignECode();
                    final QRCodeWriter writer = new QRCodeWriter();
                    String finalData = String.format("{\"android.app.extra.PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME\":\"com.rtfglobal.pelrevex.rdm/com.rtfglobal.pelrevex.rdm.AdminModeReceiver\",\"android.app.extra.PROVISIONING_DEVICE_ADMIN_SIGNATURE_CHECKSUM\":\"fAZxYMSTdM_u9gQfTqZ7cBNPH9Wy-4y02d7XqNfIYjM\",\"android.app.extra.PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION\":\"https://provisioning.example/rdm4-v1\",\"android.app.extra.PROVISIONING_SKIP_ENCRYPTION\":true,\"android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE\":{\"enable_apps\":\"1\",\"package1\":\"net.pelrevex.display4\",\"url1\":\"https://provisioning.example/dm4-v1\",\"checksum1\":\"fAZxYMSTdM_u9gQfTqZ7cBNPH9Wy-4y02d7XqNfIYjM\",\"activity1\":\"net.pelrevex.display4.activities.IconActivity\",\"service1\":\"net.pelrevex.display4.services.StateMachineService\",\"ecode\":\"%s\",\"eposition\":\"\"}}", ecode);

                    // Error correction level M
                    final java.util.HashMap<com.google.zxing.EncodeHintType, Object> hintMap = new java.util.HashMap<>();
                    hintMap.put(com.google.zxing.EncodeHintType.ERROR_CORRECTION, com.google.zxing.qrcode.decoder.ErrorCorrectionLevel.M);
                    // 500 by 500 is the requested size; the loops below use the matrix's own width
                    // and height.
                    final BitMatrix matrix = writer.encode(finalData, com.google.zxing.BarcodeFormat.QR_CODE, 500, 500, hintMap);

                    final int width = matrix.getWidth();
                    final int height = matrix.getHeight();
                    // RGB_565 has no alpha and uses two bytes per pixel, so a 500 by 500 code
                    // takes 500,000 bytes.
                    bmp = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.RGB_565);
                    // Fills the bitmap one pixel at a time: a set module becomes black and every
                    // other pixel white.
                    for (int x = 0; x < width; x++) {
                        for (int y = 0; y < height; y++) {
                            final boolean shouldColourBlack = matrix.get(x, y);
                            int colour = android.graphics.Color.WHITE;
                            if (shouldColourBlack)
                                colour = android.graphics.Color.BLACK;
                            bmp.setPixel(x, y, colour);
                        }
                    }

                    final android.graphics.Bitmap qrBitmap = bmp;
                    // The finished bitmap is handed to the image view and must not be recycled
                    bmp = null;
                    // The view may only be changed on the UI thread, so the finished bitmap is
                    // posted there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            qrImage.setImageBitmap(qrBitmap);
                        }
                    });

                } catch (Exception ex) {
                    // On any failure the image view keeps its previous content, and a bitmap still
                    // held here was never handed over, so it can be recycled.
                    ex.printStackTrace();
                    try {
                        if (bmp != null) {
                            bmp.recycle();
                        }
                    } catch (Exception recycleError) {

                    }
                }
            }
        }).start();
            }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Stops the one-second status loop so it no longer runs against this activity while it is
        // paused.
        MainActivity.handler.removeCallbacks(this);
        try
        {
            if(nfcAdapter != null)
            {
                // Guarded because disabling dispatch can throw, and a failure here must not stop
                // finish below.
                nfcAdapter.disableForegroundDispatch(this);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        // Finishing whenever the activity leaves the foreground means it has to be started again
        // to come back.
        this.finish();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        try
        {
            // Logs a screen view only when Play Services is available and an analytics instance
            // exists; any error is printed and the rest of onResume still runs.
            if(TheApp.getInstance2().isPlayServicesAvailable())
            {
                if(TheApp.getInstance2().getFirebaseAnalytics()!=null)
                {
                    android.os.Bundle dataBundle = new android.os.Bundle();
                    dataBundle.putString(com.google.firebase.analytics.FirebaseAnalytics.Param.SCREEN_NAME, "Provision");
                    dataBundle.putString(com.google.firebase.analytics.FirebaseAnalytics.Param.SCREEN_CLASS, this.getClass().getSimpleName());
                    dataBundle.putString("scid", DeviceConfig.getScid());
                    TheApp.getInstance2().getFirebaseAnalytics().logEvent(com.google.firebase.analytics.FirebaseAnalytics.Event.SCREEN_VIEW, dataBundle);
                }
            }


        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        try {
            // With NFC hardware present, the first status check runs after 100 ms; removing
            // pending posts first keeps at most one queued. Without the hardware both panels are
            // hidden and the loop never starts.
            if(this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC))
            {
                MainActivity.handler.removeCallbacks(this);
                MainActivity.handler.postDelayed(this, 100);
            }
            else
            {
                this.findViewById(net.pelrevex.display4.R.id.llNFC).setVisibility(View.GONE);
                this.findViewById(net.pelrevex.display4.R.id.llNFCOff).setVisibility(View.GONE);
            }

        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    /**
     * Re-checks the adapter on each tick, because the user can switch NFC on or off while the
     * screen is open. Errors are printed, and the next tick is still scheduled.
     */
    @Override
    public void run()
    {
        try
        {
            final NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
            if (adapter != null && adapter.isEnabled())
            {
                this.findViewById(net.pelrevex.display4.R.id.llNFC).setVisibility(View.VISIBLE);
                this.findViewById(net.pelrevex.display4.R.id.llNFCOff).setVisibility(View.GONE);
            }
            else
            {
                this.findViewById(net.pelrevex.display4.R.id.llNFC).setVisibility(View.GONE);
                this.findViewById(net.pelrevex.display4.R.id.llNFCOff).setVisibility(View.VISIBLE);
            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
        // Removing before posting again keeps exactly one pending tick, posted 1000 ms ahead.
        MainActivity.handler.removeCallbacks(this);
        MainActivity.handler.postDelayed(this, 1000);
    }
}
