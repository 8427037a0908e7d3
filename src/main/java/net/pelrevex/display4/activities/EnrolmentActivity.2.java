package net.pelrevex.display4.activities;

import app.base.BaseActivity;
import app.campaign.ApiStats;
import app.campaign.PreferencesManager;
import app.device.DeviceConfig;
import app.network.NetworkHelper;

import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.pelrevex.display4.core.TheApp;
import net.pelrevex.display4.data.PreferencesDisplayDS;
import net.pelrevex.display4.data.PreferencesFixture;
import net.pelrevex.display4.data.PreferencesIdeal;
import net.pelrevex.display4.data.PreferencesIdealDisplay;
import net.pelrevex.display4.data.PreferencesIdealFixture;
import net.pelrevex.display4.data.PreferencesIdealRemoteDS;
import net.pelrevex.display4.data.PreferencesLocation;
import net.pelrevex.display4.data.PreferencesQR;
import net.pelrevex.display4.data.PreferencesRemoteDS;
import net.pelrevex.display4.data.PreferencesSKU;
import net.pelrevex.display4.data.PreferencesScheduled;
import net.pelrevex.display4.services.SensorService;
import net.pelrevex.display4.services.SettingsLoaderService;
import net.pelrevex.display4.services.StateMachineService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * activity that enrols the device at a location: enrolment_info loads the location, a fixture and
 * display are picked automatically or offered in lists, and automatic enrolment sends
 * enrolment_update.
 */
public class EnrolmentActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener, Runnable {

    /**
     * sent as ENROLMENTCODE; its first character picks the deployment location.
     */
    private String enrolmentCode = null;

    /**
     * compared with the decimal text of display ids to preselect a display.
     */
    private String codeSuffix = null;

    /**
     * true for a scheduled enrolment, sent as SCHEDULED; the chosen display then gets a new
     * scheduled entry instead of being updated.
     */
    private boolean deviceSelected = false;

    private PreferencesLocation location = null;

    /**
     * position in the ascending fixture id list, -1 for none.
     */
    private int fixtureIndex = -1;

    /**
     * position in the chosen fixture's ascending display id list, -1 for none.
     */
    private int displayIndex = -1;

    /**
     * position in the SKU option list, where 0 is the no-SKU entry and -1 none.
     */
    private int selectedDeviceIndex = -1;

    /**
     * set to a fixture id in requestEnrolment.
     */
    private int retryCount = 0;

    /**
     * set to a display id in requestEnrolment, reset to 0 on each successful enrolment_info.
     */
    private int attemptCount = 0;

    /**
     * always the first SKU option, stored under SKU key 0.
     */
    private static String noSkuLabel = "No SKU selected";

    /**
     * set from HIDETAG of the location.
     */
    private boolean fixtureLoaded = false;

    /**
     * skips automatic enrolment for one request.
     */
    private boolean declinedAuto = false;

    /**
     * lets a dialog-guarded selection enrol; reset when enrolment starts.
     */
    private boolean acceptedAuto = false;

    /**
     * blocks on HTTP calls and sleeps and posts all UI work through runOnUiThread; every outcome
     * ends in one posted task or dialog.
     */
    private void requestEnrolment(){
        ConcurrentHashMap<Integer, ApiStats> stats;
        ApiStats stat = null;

        try{
            // statistics entry of the enrolment_info API
            stats = PreferencesManager.getInstance().getApiStats();
            // key 1000 holds the enrolment_info counters and is created on first use; if the
            // lookup throws, stat stays null and every counter update is skipped.
            if((stat = stats.get(1000)) == null) {
                stat = new ApiStats();
                stat.apiId = 1000;
                stats.put(1000, stat);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String request = "";
            JSONObject requestJsonObj = null, responseJsonObj = null, fixtureJsonObj = null, displayJsonObj = null, displayDSJsonObj = null, locationJsonObj = null, skuJsonObj = null;
            JSONObject idealJsonObj = null, ideal2JsonObj = null, idealFixtureJsonObj = null, idealDisplayJsonObj = null, idealRemotedJsonObj = null;
            JSONObject schedJsonObj = null;
            JSONArray fixtureJsonArr = null, displayJsonArr = null, displayDSJsonArr = null, locationJsonArr = null, skuJsonArr = null;
            JSONArray idealFixtureJsonArr = null, idealDisplayJsonArr = null, idealRemotedJsonArr = null;
            JSONArray ideal2FixtureJsonArr = null, ideal2DisplayJsonArr = null, ideal2RemotedJsonArr = null;
            JSONArray schedJsonArr = null;
            int hostIndex, hostSize = 0, skuIndex = -1, cDisplay = 0, cFixture = 0, cDeploy = 0;
            PreferencesManager pm;
            List<Integer> fixtures2;
            PreferencesRemoteDS remoteds1;
            PreferencesDisplayDS displayDS1;
            PreferencesScheduled sched1, schedScheduled = null;
            net.pelrevex.display4.data.PreferencesController controller1;
            PreferencesFixture fixture1, fixture2;
            net.pelrevex.display4.data.PreferencesDisplay display1, display2;
            PreferencesSKU sku1;

            // a code starting with "2" selects "us", any other "ca"; this is set before
            // reloadHosts so the hosts are reloaded after the change.
            if (enrolmentCode.startsWith("2"))
                DeviceConfig.setScDeploymentLocation("us");
            else
                DeviceConfig.setScDeploymentLocation("ca");

            PreferencesManager.getInstance();
            PreferencesManager.reloadHosts();

            requestJsonObj = new JSONObject();
            requestJsonObj.put("ENROLMENTCODE", enrolmentCode);
            requestJsonObj.put("DEBUG", DeviceConfig.getDebug());
            requestJsonObj.put("SCHEDULED", deviceSelected);
            requestJsonObj.put("MODEL", android.os.Build.MODEL);
            requestJsonObj.put("MANUFACTURER", android.os.Build.MANUFACTURER);

            // device position
            requestJsonObj.put("LON", SensorService.getLongitude());
            requestJsonObj.put("LAT", SensorService.getLatitude());
            requestJsonObj.put("ALT", SensorService.getAltitude());
            // boot counter, 0 when unavailable
            int bootCounter = 0;
            try {
                // getInt without a default throws SettingNotFoundException when the setting is
                // absent; the counter then stays 0.
                bootCounter = Settings.Global.getInt(TheApp.getInstance2().getContentResolver(), Settings.Global.BOOT_COUNT);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            requestJsonObj.put("BOOTCOUNT", bootCounter);

            requestJsonObj.put("dds", SettingsLoaderService.getStatusCode());

            request = requestJsonObj.toString();

            pm = PreferencesManager.getInstance();
            hostSize = pm.getHostCount();
            try {
                Log.e("ENROLL", "Calling enrolment_info API, " + hostSize + " hosts");
                StringBuilder sb = new StringBuilder();
                sb.append("Hosts in order: ");
                for (int i = 0; i < hostSize; ++i) {
                    if (i > 0)
                        sb.append(", ");
                    sb.append(pm.getHost(i));
                }
                Log.e("ENROLL", sb.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // hosts are tried in order until one returns parseable JSON; with three hosts where
            // the first is unreachable, the second returns non-JSON and the third answers, the
            // counters end at unreachable 1, error 1, success 1.
            for (hostIndex = 0; hostIndex < hostSize; ++hostIndex) {
                long tS = System.currentTimeMillis();
                // execute HTTP request
                String requestResult = NetworkHelper.httpPost(pm.getUrl(hostIndex, "pelrevex/api/?_op=enrolment_info"), request.getBytes());
                // treat response
                if (requestResult == null) {
                    if (stat != null)
                        ++stat.unreachableCount;
                    // connectivity error
                    try {
                        Log.e("ENROLL", "Host " + pm.getHost(hostIndex) + " at index " + (hostIndex + 1) + " is unreachable");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                long duration = System.currentTimeMillis() - tS;
                // responses that are not JSON count as errors
                try {
                    responseJsonObj = new JSONObject(requestResult);
                    if (stat != null) {
                        ++stat.successCount;
                        // a call finishing within the same millisecond counts as a success but
                        // keeps the previous lastCallTime and lastDuration.
                        if (duration > 0) {
                            stat.lastCallTime = tS;
                            stat.lastDuration = duration;
                        }
                    }
                    // log simple host at index messages
                    try {
                        Log.e("ENROLL", "Host " + pm.getHost(hostIndex) + " at index " + (hostIndex + 1) + " returned JSON response");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                catch(Exception e) {
                    if (stat != null)
                        ++stat.errorCount;
                    e.printStackTrace();
                    // log simple host at index messages
                    try {
                        Log.e("ENROLL", "Host " + pm.getHost(hostIndex) + " at index " + (hostIndex + 1) + " generated response error");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    continue;
                }
                break;
            }

            // enrolment info responded successfully (no reachable host leaves no response and ends in the error handler)
            if (responseJsonObj.getBoolean("SUCCESS")) {
                // attemptCount is reset before parsing and then receives display ids below.
                restartBroadcast();
                attemptCount = 0;

                // fill data structures with new enrolment info
                final List<String> fixturesOptionList = new ArrayList<String>();
                final List<String> skuOptionList = new ArrayList<String>();

                locationJsonObj = responseJsonObj.getJSONArray("LOCATION").getJSONObject(0);

                // dump location data in a PreferencesLocation object
                fixtureLoaded = false;
                // HIDETAG sets fixtureLoaded; absent or null leaves it false.
                if (locationJsonObj.has("HIDETAG") && !locationJsonObj.isNull("HIDETAG")) { fixtureLoaded = locationJsonObj.getBoolean("HIDETAG"); }
                PreferencesLocation location = new PreferencesLocation();
                // ids and versions arrive as JSON strings and are parsed; a numeric JSON value
                // fails the String cast and ends in the outer handler.
                location.id = Integer.parseInt((String) locationJsonObj.get("ID"));
                location.key = (String) locationJsonObj.get("KEY");
                location.code = (String) locationJsonObj.get("CODE");
                location.name = (String) locationJsonObj.get("NAME");
                location.address = (String) locationJsonObj.get("ADDRESS");
                // version and version_curr start equal; the automatic path raises version_curr by
                // one to mark a change.
                location.version_curr = location.version = Integer.parseInt((String) locationJsonObj.get("VER"));
                // iterate through fixtures available at location
                location.fixtures = new ConcurrentHashMap<Integer, PreferencesFixture>();
                fixtureJsonArr = locationJsonObj.getJSONArray("FIXTURE");
                for (cFixture = 0; cFixture < fixtureJsonArr.length(); ++cFixture) {
                    fixtureJsonObj = fixtureJsonArr.getJSONObject(cFixture);

                    // store fixture data
                    fixture1 = new PreferencesFixture();
                    fixture1.id = Integer.parseInt((String) fixtureJsonObj.get("ID"));
                    fixture1.code = (String) fixtureJsonObj.get("CODE");
                    fixture1.name = (String) fixtureJsonObj.get("NAME");
                    // iterate through displays available in this fixture
                    fixture1.displays = new ConcurrentHashMap<Integer, net.pelrevex.display4.data.PreferencesDisplay>();
                    displayJsonArr = fixtureJsonObj.getJSONArray("DISPLAY");
                    for (cDisplay = 0; cDisplay < displayJsonArr.length(); ++cDisplay) {
                        displayJsonObj = displayJsonArr.getJSONObject(cDisplay);

                        // store display data
                        display1 = new net.pelrevex.display4.data.PreferencesDisplay();
                        display1.id = Integer.parseInt((String) displayJsonObj.get("ID"));
                        // TYPE must fit a byte, -128 to 127, or parsing throws.
                        display1.type = Byte.parseByte((String) displayJsonObj.get("TYPE"));
                        display1.tag = (String) displayJsonObj.get("TAG");
                        display1.manufacturer = (String) displayJsonObj.get("MANUFACTURER");
                        display1.model = (String) displayJsonObj.get("MODEL");
                        display1.mac = (String) displayJsonObj.get("MAC");
                        display1.code = (String) displayJsonObj.get("CODE");
                        display1.name = (String) displayJsonObj.get("NAME");
                        display1.sku = (displayJsonObj.isNull("SKU")) ? "" : (String) displayJsonObj.get("SKU");
                        display1.modelname = (displayJsonObj.isNull("MODELNAME")) ? "" : (String) displayJsonObj.get("MODELNAME");

                        // each fixture overwrites attemptCount, so it ends as the first display of
                        // the last fixture in response order.
                        if (cDisplay == 0)
                            attemptCount = display1.id;

                        // save display in fixture displays
                        fixture1.displays.put(display1.id, display1);
                    }
                    // iterate through DS displays available in this fixture
                    fixture1.displayds = new ConcurrentHashMap<Integer, PreferencesDisplayDS>();
                    displayDSJsonArr = fixtureJsonObj.getJSONArray("DISPLAYDS");
                    for (cDisplay = 0; cDisplay < displayDSJsonArr.length(); ++cDisplay) {
                        displayDSJsonObj = displayDSJsonArr.getJSONObject(cDisplay);

                        // store display data
                        displayDS1 = new PreferencesDisplayDS();
                        displayDS1.id = Integer.parseInt((String) displayDSJsonObj.get("ID"));
                        displayDS1.tag = (displayDSJsonObj.has("TAG") && !displayDSJsonObj.isNull("TAG")) ? (String) displayDSJsonObj.get("TAG") : "";
                        displayDS1.manufacturer = (displayDSJsonObj.has("MANUFACTURER") && !displayDSJsonObj.isNull("MANUFACTURER")) ? (String) displayDSJsonObj.get("MANUFACTURER") : "";
                        displayDS1.model = (displayDSJsonObj.has("MODEL") && !displayDSJsonObj.isNull("MODEL")) ? (String) displayDSJsonObj.get("MODEL") : "";
                        // a missing MAC becomes "000000000000", which the selection code reads as
                        // a free slot.
                        displayDS1.mac = (displayDSJsonObj.has("MAC") && !displayDSJsonObj.isNull("MAC")) ? (String) displayDSJsonObj.get("MAC") : "000000000000";
                        displayDS1.code = (displayDSJsonObj.has("CODE") && !displayDSJsonObj.isNull("CODE")) ? (String) displayDSJsonObj.get("CODE") : "";
                        displayDS1.name = (displayDSJsonObj.has("NAME") && !displayDSJsonObj.isNull("NAME")) ? (String) displayDSJsonObj.get("NAME") : "";
                        displayDS1.displayid = Integer.parseInt((String) displayDSJsonObj.get("DISPLAYID"));

                        // save display data in fixtures displays
                        fixture1.displayds.put(displayDS1.id, displayDS1);
                    }
                    // iterate through scheduled entries of this fixture
                    fixture1.scheduled = new ConcurrentHashMap<Integer, PreferencesScheduled>();
                    // SCHEDULED is optional, while DISPLAY and DISPLAYDS are required and
                    // getJSONArray throws when they are missing.
                    if (fixtureJsonObj.has("SCHEDULED")) {
                        schedJsonArr = fixtureJsonObj.getJSONArray("SCHEDULED");
                        for (int j = 0; j < schedJsonArr.length(); ++j) {
                            schedJsonObj = schedJsonArr.getJSONObject(j);

                            // store scheduled data
                            sched1 = new PreferencesScheduled();
                            sched1.id = Integer.parseInt((String) schedJsonObj.get("ID"));
                            sched1.tag = (schedJsonObj.has("TAG") && !schedJsonObj.isNull("TAG")) ? (String) schedJsonObj.get("TAG") : "";
                            sched1.manufacturer = (schedJsonObj.has("MANUFACTURER") && !schedJsonObj.isNull("MANUFACTURER")) ? (String) schedJsonObj.get("MANUFACTURER") : "";
                            sched1.model = (schedJsonObj.has("MODEL") && !schedJsonObj.isNull("MODEL")) ? (String) schedJsonObj.get("MODEL") : "";
                            sched1.mac = (schedJsonObj.has("MAC") && !schedJsonObj.isNull("MAC")) ? (String) schedJsonObj.get("MAC") : "000000000000";
                            sched1.code = (schedJsonObj.has("CODE") && !schedJsonObj.isNull("CODE")) ? (String) schedJsonObj.get("CODE") : "";
                            sched1.name = (schedJsonObj.has("NAME") && !schedJsonObj.isNull("NAME")) ? (String) schedJsonObj.get("NAME") : "";
                            sched1.displayid = Integer.parseInt((String) schedJsonObj.get("DISPLAYID"));
                            sched1.type = (schedJsonObj.has("TYPE") && !schedJsonObj.isNull("TYPE")) ? ((Byte) schedJsonObj.get("TYPE")).byteValue() : (byte) 1;
                            sched1.sku = (schedJsonObj.has("SKU") && !schedJsonObj.isNull("SKU")) ? (String) schedJsonObj.get("SKU") : "";

                            // save scheduled entry in fixture
                            fixture1.scheduled.put(sched1.id, sched1);
                        }
                    }

                    // save fixture1 in locations fixtures list
                    location.fixtures.put(fixture1.id, fixture1);
                }
                // build fixture option list
                fixtures2 = new ArrayList<Integer>(location.fixtures.keySet());
                Collections.sort(fixtures2);
                for (cFixture = 0; cFixture < fixtures2.size(); ++cFixture) {
                    fixture2 = location.fixtures.get(fixtures2.get(cFixture));
                    fixturesOptionList.add(fixture2.name + " (" + fixture2.code + ")");

                    // pre-select first fixture
                    if (cFixture == 0) {
                        // retryCount takes the lowest fixture id.
                        retryCount = fixture2.id;
                    }
                }

                // iterate through remote displays available at location
                location.remoteds = new ConcurrentHashMap<Integer, PreferencesRemoteDS>();
                locationJsonArr = locationJsonObj.getJSONArray("REMOTEDS");
                for (int remoted = 0; remoted < locationJsonArr.length(); remoted++) {
                    requestJsonObj = locationJsonArr.getJSONObject(remoted);

                    remoteds1 = new PreferencesRemoteDS();
                    remoteds1.id = Integer.parseInt((String) requestJsonObj.get("ID"));
                    remoteds1.tag = (String) requestJsonObj.get("TAG");
                    remoteds1.manufacturer = (String) requestJsonObj.get("MANUFACTURER");
                    remoteds1.model = (String) requestJsonObj.get("MODEL");
                    remoteds1.mac = (String) requestJsonObj.get("MAC");
                    remoteds1.code = (String) requestJsonObj.get("CODE");
                    remoteds1.name = (String) requestJsonObj.get("NAME");
                    remoteds1.displays = new ConcurrentHashMap<Integer, net.pelrevex.display4.data.PreferencesDisplay>();

                    fixtureJsonArr = requestJsonObj.getJSONArray("DISPLAY");
                    for (int d = 0; d < fixtureJsonArr.length(); ++d) {
                        fixtureJsonObj = fixtureJsonArr.getJSONObject(d);

                        display1 = new net.pelrevex.display4.data.PreferencesDisplay();
                        display1.id = Integer.parseInt((String) fixtureJsonObj.get("ID"));

                        remoteds1.displays.put(display1.id, display1);
                    }
                    location.remoteds.put(remoteds1.id, remoteds1);
                }

                // iterate through controllers available at location
                location.controllers = new ConcurrentHashMap<Integer, net.pelrevex.display4.data.PreferencesController>();
                locationJsonArr = locationJsonObj.getJSONArray("CONTROLLER");
                for (cDeploy = 0; cDeploy < locationJsonArr.length(); cDeploy++) {
                    requestJsonObj = locationJsonArr.getJSONObject(cDeploy);

                    controller1 = new net.pelrevex.display4.data.PreferencesController();
                    controller1.id = Integer.parseInt((String) requestJsonObj.get("ID"));
                    controller1.tag = (String) requestJsonObj.get("TAG");
                    controller1.manufacturer = (String) requestJsonObj.get("MANUFACTURER");
                    controller1.model = (String) requestJsonObj.get("MODEL");
                    controller1.mac = (String) requestJsonObj.get("MAC");
                    controller1.code = (String) requestJsonObj.get("CODE");
                    controller1.name = (String) requestJsonObj.get("NAME");

                    location.controllers.put(controller1.id , controller1);
                }

                // iterate through sensor pads available at location
                location.sensorpads = new ConcurrentHashMap<Integer, net.pelrevex.display4.data.PreferencesSensorPad>();
                locationJsonArr = locationJsonObj.getJSONArray("SENSORPAD");
                for (int spadcounter = 0; spadcounter < locationJsonArr.length(); spadcounter++) {
                    fixtureJsonObj = locationJsonArr.getJSONObject(spadcounter);

                    net.pelrevex.display4.data.PreferencesSensorPad sp = new net.pelrevex.display4.data.PreferencesSensorPad();
                    sp.id = Integer.parseInt((String) fixtureJsonObj.get("ID"));
                    sp.fixtureID = Integer.parseInt((String) fixtureJsonObj.get("FIXTUREID"));
                    sp.displayID = Integer.parseInt((String) fixtureJsonObj.get("DISPLAYID"));
                    sp.SCID = (String) fixtureJsonObj.get("SCID");
                    sp.ctlSCID = (String) fixtureJsonObj.get("CTLSCID");

                    location.sensorpads.put(sp.id , sp);
                }

                skuOptionList.add(noSkuLabel);
                location.skus = new ConcurrentHashMap<Integer, PreferencesSKU>();
                // key 0 holds an empty SKU to line up with noSkuLabel at index 0 of skuOptionList,
                // so SKU keys equal option positions; the third array item (skuU 2) is key 3 and
                // option 3.
                location.skus.put(0, new PreferencesSKU());
                // a SKU value that is not an array leaves only the no-SKU entry.
                if (locationJsonObj.has("SKU") && !locationJsonObj.isNull("SKU") && (locationJsonObj.get("SKU") instanceof JSONArray)) {
                    skuJsonArr = (JSONArray) locationJsonObj.get("SKU");
                    for (int skuU = 0; skuU < skuJsonArr.length(); ++skuU) {
                        skuJsonObj = skuJsonArr.getJSONObject(skuU);

                        sku1 = new PreferencesSKU();
                        sku1.sku = (String) skuJsonObj.get("SKU");
                        sku1.name = (String) skuJsonObj.get("NAME");
                        sku1.brand = (String) skuJsonObj.get("BRAND");
                        sku1.model = (skuJsonObj.has("MODEL") && !skuJsonObj.isNull("MODEL")) ? (String) skuJsonObj.get("MODEL") : "";

                        skuOptionList.add(sku1.sku + " - " + sku1.brand + " " + sku1.name);

                        if (skuIndex < 0 && !sku1.model.isEmpty()
                            && sku1.brand.equalsIgnoreCase(android.os.Build.MANUFACTURER)
                            && sku1.model.equalsIgnoreCase(android.os.Build.MODEL)) {
                            // preselects the first SKU whose brand and model equal this device's,
                            // ignoring case; SKUs without a model never match, and -1 stays when
                            // none do.
                            skuIndex = skuU + 1;
                        }

                        location.skus.put(skuU + 1, sku1);
                    }
                }

                // append QR campaign info elements
                if (locationJsonObj.has("QRCAMPAIGN") && !locationJsonObj.isNull("QRCAMPAIGN")) {
                    JSONObject QRCampaignJsonObj = locationJsonObj.getJSONObject("QRCAMPAIGN");

                    // store campaign data
                    PreferencesQR campQR = new PreferencesQR();
                    campQR.fixture = QRCampaignJsonObj.getString("FIXTURE");
                    campQR.display = QRCampaignJsonObj.getString("DISPLAY");

                    location.qr = campQR;
                }

                // append QR campaign ideal display set
                if (locationJsonObj.has("QRCAMPAIGN_JSON") && !locationJsonObj.isNull("QRCAMPAIGN_JSON")) {
                    ideal2JsonObj = locationJsonObj.getJSONObject("QRCAMPAIGN_JSON");

                    PreferencesIdeal campQR = new PreferencesIdeal();
                    // the QR campaign set is always strict; PCAMPAIGN reads STRICT from the
                    // response.
                    campQR.strict = true;

                    // parse fixtures
                    campQR.fixtures = new ConcurrentHashMap<Integer, PreferencesIdealFixture>();
                    ideal2FixtureJsonArr = ideal2JsonObj.getJSONArray("FIXTURE");
                    for (int i = 0; i < ideal2FixtureJsonArr.length(); i++) {
                        idealFixtureJsonObj = ideal2FixtureJsonArr.getJSONObject(i);

                        PreferencesIdealFixture df = new PreferencesIdealFixture();
                        // ideal sets use getInt, which accepts numbers and numeric strings, unlike
                        // the casts of the location data.
                        df.id = idealFixtureJsonObj.getInt("ID");
                        df.code = idealFixtureJsonObj.getString("CODE");
                        df.name = idealFixtureJsonObj.getString("NAME");
                        df.description = "";

                        // iterate through displays available in this fixture
                        df.displays = new ConcurrentHashMap<Integer, PreferencesIdealDisplay>();
                        ideal2DisplayJsonArr = idealFixtureJsonObj.getJSONArray("DISPLAY");
                        for (int j = 0; j < ideal2DisplayJsonArr.length(); j++) {
                            idealDisplayJsonObj = ideal2DisplayJsonArr.getJSONObject(j);

                            PreferencesIdealDisplay dd = new PreferencesIdealDisplay();
                            dd.id = idealDisplayJsonObj.getInt("ID");
                            dd.type = (byte)idealDisplayJsonObj.getInt("TYPE");
                            dd.tag = (String) idealDisplayJsonObj.get("TAG");
                            dd.manufacturer = (String) idealDisplayJsonObj.get("MANUFACTURER");
                            dd.model = (String) idealDisplayJsonObj.get("MODEL");
                            dd.code = (String) idealDisplayJsonObj.get("CODE");
                            dd.name = (String) idealDisplayJsonObj.get("NAME");
                            dd.modelname = "";
                            dd.description = "";

                            df.displays.put(dd.id, dd);
                        }

                        // save fixture in PreferencesIdealFixture list
                        campQR.fixtures.put(df.id, df);
                    }

                    // parse remote displays
                    campQR.remoteds = new ConcurrentHashMap<Integer, PreferencesIdealRemoteDS>();
                    ideal2RemotedJsonArr = ideal2JsonObj.getJSONArray("REMOTEDS");
                    for (int i = 0; i < ideal2RemotedJsonArr.length(); i++) {
                        idealRemotedJsonObj = ideal2RemotedJsonArr.getJSONObject(i);

                        PreferencesIdealRemoteDS rd = new PreferencesIdealRemoteDS();
                        rd.id = idealRemotedJsonObj.getInt("ID");
                        rd.tag = (String) idealRemotedJsonObj.get("TAG");
                        rd.manufacturer = (String) idealRemotedJsonObj.get("MANUFACTURER");
                        rd.model = (String) idealRemotedJsonObj.get("MODEL");
                        rd.code = (String) idealRemotedJsonObj.get("CODE");
                        rd.name = (String) idealRemotedJsonObj.get("NAME");
                        rd.description = "";

                        campQR.remoteds.put(rd.id, rd);
                    }

                    location.qrcampaign = campQR;
                }

                // append PCAMPAIGN info elements
                if (locationJsonObj.has("PCAMPAIGN") && !locationJsonObj.isNull("PCAMPAIGN")) {
                    idealJsonObj = locationJsonObj.getJSONObject("PCAMPAIGN");

                    PreferencesIdeal campQR = new PreferencesIdeal();
                    campQR.strict = idealJsonObj.getBoolean("STRICT");

                    // parse fixtures
                    campQR.fixtures = new ConcurrentHashMap<Integer, PreferencesIdealFixture>();
                    idealFixtureJsonArr = idealJsonObj.getJSONArray("FIXTURE");
                    for (int i = 0; i < idealFixtureJsonArr.length(); i++) {
                        idealFixtureJsonObj = idealFixtureJsonArr.getJSONObject(i);

                        PreferencesIdealFixture df = new PreferencesIdealFixture();
                        df.id = idealFixtureJsonObj.getInt("ID");
                        df.code = idealFixtureJsonObj.getString("CODE");
                        df.name = idealFixtureJsonObj.getString("NAME");
                        df.description = "";

                        // iterate through displays available in this fixture
                        df.displays = new ConcurrentHashMap<Integer, PreferencesIdealDisplay>();
                        idealDisplayJsonArr = idealFixtureJsonObj.getJSONArray("DISPLAY");
                        for (int j = 0; j < idealDisplayJsonArr.length(); j++) {
                            idealDisplayJsonObj = idealDisplayJsonArr.getJSONObject(j);

                            PreferencesIdealDisplay dd = new PreferencesIdealDisplay();
                            dd.id = idealDisplayJsonObj.getInt("ID");
                            dd.type = (byte)idealDisplayJsonObj.getInt("TYPE");
                            dd.tag = (String) idealDisplayJsonObj.get("TAG");
                            dd.manufacturer = (String) idealDisplayJsonObj.get("MANUFACTURER");
                            dd.model = (String) idealDisplayJsonObj.get("MODEL");
                            dd.code = (String) idealDisplayJsonObj.get("CODE");
                            dd.name = (String) idealDisplayJsonObj.get("NAME");
                            dd.modelname = "";
                            dd.description = "";

                            df.displays.put(dd.id, dd);
                        }

                        // save fixture in PreferencesIdealFixture list
                        campQR.fixtures.put(df.id, df);
                    }

                    // parse remote displays
                    campQR.remoteds = new ConcurrentHashMap<Integer, PreferencesIdealRemoteDS>();
                    idealRemotedJsonArr = idealJsonObj.getJSONArray("REMOTEDS");
                    for (int i = 0; i < idealRemotedJsonArr.length(); i++) {
                        idealRemotedJsonObj = idealRemotedJsonArr.getJSONObject(i);

                        PreferencesIdealRemoteDS rd = new PreferencesIdealRemoteDS();
                        rd.id = idealRemotedJsonObj.getInt("ID");
                        rd.tag = (String) idealRemotedJsonObj.get("TAG");
                        rd.manufacturer = (String) idealRemotedJsonObj.get("MANUFACTURER");
                        rd.model = (String) idealRemotedJsonObj.get("MODEL");
                        rd.code = (String) idealRemotedJsonObj.get("CODE");
                        rd.name = (String) idealRemotedJsonObj.get("NAME");
                        rd.description = "";

                        campQR.remoteds.put(rd.id, rd);
                    }

                    location.ideal = campQR;
                }

                // store assigned DDS
                if (locationJsonObj.has("DDS") && !locationJsonObj.isNull("DDS")) {
                    location.dds = locationJsonObj.getInt("DDS");
                }

                // store assigned DDS permissions
                if (locationJsonObj.has("PERMISSIONS") && !locationJsonObj.isNull("PERMISSIONS")) {
                    location.permissions = locationJsonObj.getString("PERMISSIONS");
                }

                // stored before the automatic path, which reads and changes this.location.
                this.location = location;

                // enrolment_info succeeded: store e-code hash
                if (locationJsonObj.has("ECODE_HASH") && !locationJsonObj.isNull("ECODE_HASH")) {
                    // the hash from enrolment_info is stored even if the later update fails;
                    // absent or null clears it.
                    DeviceConfig.setEcodeHash(locationJsonObj.getString("ECODE_HASH"));
                } else {
                    DeviceConfig.setEcodeHash("");
                }

                // retrieve configured device information (if any)
                int oLocationId      = DeviceConfig.getLocationId();
                int oFixtureId       = DeviceConfig.getFixtureId();
                int oDisplayId       = DeviceConfig.getPositionId();

                // candidate indexes (in sorted key order) found by configuration or suffix
                int preFixtureIndex = -1, preDisplayIndex = -1;
                // selected indexes (in sorted key order)
                int selFixtureIndex = -1, selDisplayIndex = -1;
                // cFound: a display is selected for automatic enrolment
                // cEquiv: QR display already holds a device compatible with the QR campaign
                // cSlot: single fixture display matched by MAC address or blank slot
                boolean cFound = false, cEquiv = false, cSlot = false;

                // In case we are reconfiguring same deploy check for current location and devices available
                if (!deviceSelected && location.id == oLocationId) {
                    // every index in this method is a position in a key list sorted ascending; all
                    // lookups sort the same way, so changing one sort means changing all of them.
                    fixtures2 = new ArrayList<Integer>(location.fixtures.keySet());
                    Collections.sort(fixtures2);
                    for (cFixture = 0; cFixture < fixtures2.size(); ++cFixture) {
                        fixture2 = location.fixtures.get(fixtures2.get(cFixture));

                        // retrieve saved fixture
                        if (fixture2.id == oFixtureId) {
                            preFixtureIndex = cFixture;
                            retryCount = fixture2.id;

                            // retrieve display linked to a POSITION_ID
                            List<Integer> displays2 = new ArrayList<Integer>(fixture2.displays.keySet());
                            Collections.sort(displays2);
                            for (cDisplay = 0; cDisplay < displays2.size(); ++cDisplay) {
                                display2 = fixture2.displays.get(displays2.get(cDisplay));

                                // if the saved display id is not found, attemptCount keeps the id
                                // of the first display in sorted order.
                                if (cDisplay == 0)
                                    attemptCount = display2.id;

                                if (display2.id == oDisplayId) {
                                    preDisplayIndex = cDisplay;
                                    attemptCount = display2.id;
                                    break;
                                }
                            }
                            break;
                        }
                    }
                }
                else if (!enrolmentCode.isEmpty() && !codeSuffix.isEmpty()) {
                    // pre-selected display from provided code suffix
                    fixtures2 = new ArrayList<Integer>(location.fixtures.keySet());
                    Collections.sort(fixtures2);
                    for (cFixture = 0; cFixture < fixtures2.size(); ++cFixture) {
                        fixture2 = location.fixtures.get(fixtures2.get(cFixture));

                        // retrieve display linked to a DISPLAY_ID
                        List<Integer> displays2 = new ArrayList<Integer>(fixture2.displays.keySet());
                        Collections.sort(displays2);
                        for (cDisplay = 0; cDisplay < displays2.size(); ++cDisplay) {
                            display2 = fixture2.displays.get(displays2.get(cDisplay));

                            // compares the decimal text of the id with the suffix, so suffix "42"
                            // matches display 42 but "042" does not.
                            if (String.format("%s", display2.id).equals(codeSuffix)) {
                                preFixtureIndex = cFixture;
                                preDisplayIndex = cDisplay;
                                cFound = true;
                                break;
                            }
                        }

                        if (cFound)
                            break;
                    }
                }

                selDisplayIndex = preDisplayIndex;

                // display marked for the QR campaign
                if (deviceSelected == false && cFound == false && DeviceConfig.isLocationConfigured() == false && location.qr != null) {
                    fixtures2 = new ArrayList<Integer>(location.fixtures.keySet());
                    Collections.sort(fixtures2);
                    for (cFixture = 0; cFixture < fixtures2.size(); ++cFixture) {
                        fixture2 = location.fixtures.get(fixtures2.get(cFixture));

                        // retrieve fixture marked for QR campaign
                        if (fixture2.code.equalsIgnoreCase(location.qr.fixture)) {
                            // retrieve display marked for QR campaign
                            List<Integer> displays2 = new ArrayList<Integer>(fixture2.displays.keySet());
                            Collections.sort(displays2);
                            for (cDisplay = 0; cDisplay < displays2.size(); ++cDisplay) {
                                display2 = fixture2.displays.get(displays2.get(cDisplay));

                                if (display2.code.equals(location.qr.display)) {
                                    // only a display with a real MAC counts as occupied; an empty
                                    // MAC and "000000000000" both mean a free slot throughout this
                                    // method.
                                    if (display2.mac.isEmpty() == false && display2.mac.equals("000000000000") == false && location.qrcampaign != null) {
                                        // check for compatible display mark
                                        for (PreferencesIdealFixture sO : location.qrcampaign.fixtures.values()) {
                                            for (PreferencesIdealDisplay dA : sO.displays.values()) {
                                                if (dA.manufacturer.isEmpty() || dA.model.isEmpty())
                                                    continue;
                                                if (dA.manufacturer.equalsIgnoreCase(display2.manufacturer) && dA.model.equalsIgnoreCase(display2.model)) {
                                                    cEquiv = true;
                                                    break;
                                                }
                                            }
                                            if (cEquiv == true)
                                                break;
                                        }
                                    }

                                    preFixtureIndex = cFixture;
                                    // the QR match writes selDisplayIndex directly;
                                    // preFixtureIndex reaches selFixtureIndex through the final
                                    // else of the PCAMPAIGN check.
                                    selDisplayIndex = cDisplay;
                                    cFound = true;
                                    break;
                                }
                            }
                            break;
                        }
                    }
                }

                // PCAMPAIGN ideal display set
                if (deviceSelected == false && cFound == false && DeviceConfig.isLocationConfigured() == false && location.ideal != null) {
                    // ideal fixture and display ids matching this device
                    int idealFixtureId = 0, idealDisplayId = 0;

                    LinkedHashMap<String, List<String>> idealModels = new LinkedHashMap<String, List<String>>();

                    // parse ideal display sets
                    for (PreferencesIdealFixture sO : location.ideal.fixtures.values()) {
                        for (PreferencesIdealDisplay dA : sO.displays.values()) {
                            // ideal entries lacking manufacturer or model are ignored for both
                            // matching and idealModels, which is why no empty manufacturer ever
                            // becomes a key.
                            if (dA.manufacturer.isEmpty() || dA.model.isEmpty())
                                continue;

                            // the first match in map iteration order wins; ConcurrentHashMap
                            // values are not visited in key order.
                            if (idealFixtureId == 0 && idealDisplayId == 0) {
                                if (dA.manufacturer.equalsIgnoreCase(android.os.Build.MANUFACTURER) && dA.model.equalsIgnoreCase(android.os.Build.MODEL)) {
                                    idealFixtureId = sO.id;
                                    idealDisplayId = dA.id;
                                }
                            }

                            // manage brand models relation
                            String modelKey = dA.model.toLowerCase(), manufKey = dA.manufacturer.toLowerCase();
                            List<String> valItems = idealModels.get(manufKey);
                            if (valItems != null) {
                                if (valItems.contains(modelKey) == false)
                                    valItems.add(modelKey);
                            }
                            else {
                                valItems = new LinkedList<String>();
                                valItems.add(modelKey);
                                idealModels.put(manufKey, valItems);
                            }
                        }
                    }

                    // ids of 0 mean no ideal display matched this device; strict sets never search
                    // here and only keep the preselected fixture.
                    if (idealFixtureId > 0 && idealDisplayId > 0 && location.ideal.strict == false) {
                        fixtures2 = new ArrayList<Integer>(location.fixtures.keySet());
                        Collections.sort(fixtures2);

                        boolean cMatched = false, cBlank = false;

                        // stop at a display already assigned to this brand and model, remember first blank MAC address slot
                        for (cFixture = 0; cFixture < fixtures2.size(); ++cFixture) {
                            fixture2 = location.fixtures.get(fixtures2.get(cFixture));

                            // retrieve displays assigned for this fixture
                            List<Integer> displays2 = new ArrayList<Integer>(fixture2.displays.keySet());
                            Collections.sort(displays2);
                            for (cDisplay = 0; cDisplay < displays2.size(); ++cDisplay) {
                                display2 = fixture2.displays.get(displays2.get(cDisplay));

                                // a display that already has a real MAC and this device's brand
                                // and model cancels the search; the blank slot found so far is
                                // dropped and the fallback below runs.
                                if (display2.mac.isEmpty() == false && display2.mac.equals("000000000000") == false
                                    && display2.manufacturer.equalsIgnoreCase(android.os.Build.MANUFACTURER)
                                    && display2.model.equalsIgnoreCase(android.os.Build.MODEL)) {
                                    cMatched = true; break;
                                }
                                if (cBlank == false && (display2.mac.isEmpty() || display2.mac.equals("000000000000"))) {
                                    preFixtureIndex = cFixture;
                                    selDisplayIndex = cDisplay;
                                    cBlank = true;
                                    cFound = true;
                                }
                            }
                            if (cMatched)
                                break;
                        }

                        // e.g. with sorted fixtures 10 and 20, a blank slot in fixture 10 is
                        // remembered first, but a same-model display in fixture 20 still sets
                        // cMatched and clears the selection.
                        if (cMatched) {
                            selDisplayIndex = -1;
                            cFound = false;
                        }
                        else {
                            selFixtureIndex = preFixtureIndex;
                        }

                        // take the first display whose brand and model are not in the PCAMPAIGN list
                        if (cFound == false) {
                            for (cFixture = 0; cFixture < fixtures2.size(); ++cFixture) {
                                fixture2 = location.fixtures.get(fixtures2.get(cFixture));

                                List<Integer> displays2 = new ArrayList<Integer>(fixture2.displays.keySet());
                                Collections.sort(displays2);
                                for (cDisplay = 0; cDisplay < displays2.size(); ++cDisplay) {
                                    display2 = fixture2.displays.get(displays2.get(cDisplay));

                                    List<String> values2 = idealModels.get(display2.manufacturer.toLowerCase());
                                    // blank displays have an empty manufacturer, which is never a
                                    // key of idealModels, so the first blank display in sorted
                                    // order also qualifies.
                                    if (values2 == null || !values2.contains(display2.model.toLowerCase())) {
                                        selFixtureIndex = cFixture;
                                        selDisplayIndex = cDisplay;
                                        cFound = true;
                                        break;
                                    }
                                }
                                if (cFound)
                                    break;
                            }
                        }
                    }
                    else {
                        selFixtureIndex = preFixtureIndex;
                    }
                }
                else {
                    selFixtureIndex = preFixtureIndex;
                }

                // auto select first fixture from available list
                if (selFixtureIndex < 0 && location.fixtures.size() == 1) {
                    retryCount = location.fixtures.elements().nextElement().id;
                    selFixtureIndex = 0;
                }

                // single fixture: select display by MAC address, otherwise first blank slot
                if (selDisplayIndex < 0 && location.fixtures.size() == 1) {
                    fixture1 = location.fixtures.values().iterator().next();

                    // a lone display is selected with cSlot false, so it enrols without the
                    // confirmation dialog unless declinedAuto is set.
                    if (fixture1.displays.size() == 1) {
                        // get single available display from single available fixture
                        attemptCount = location.fixtures.elements().nextElement().displays.elements().nextElement().id;
                        selDisplayIndex = 0;
                        cFound = true;
                    }
                    else {
                        List<Integer> displays2 = new ArrayList<Integer>(fixture1.displays.keySet());
                        Collections.sort(displays2);

                        // get the MAC address in real time
                        String mac = DeviceConfig.getMacAddress();

                        int macIndex = -1;
                        // check for available mac in the displays array
                        for (cDisplay = 0; cDisplay < displays2.size(); ++cDisplay) {
                            display1 = fixture1.displays.get(displays2.get(cDisplay));

                            // store first configurable position in case we have no saved assignment for specified MAC address
                            if (cDisplay == 0)
                                attemptCount = display1.id;

                            // in case we have a saved assignment for specified MAC address already
                            if (display1.mac.equals(mac)) {
                                attemptCount = display1.id;
                                macIndex = cDisplay;
                                // cSlot marks both MAC and blank-slot matches, which ask the user
                                // before enrolling.
                                cSlot = true;
                                cFound = true;
                                break;
                            }
                        }

                        if (macIndex >= 0) {
                            selDisplayIndex = macIndex;
                        }
                        else {
                            // in case we do not have a saved assignment for specified MAC address, check for first blank slot
                            for (cDisplay = 0; cDisplay < displays2.size(); ++cDisplay) {
                                display1 = fixture1.displays.get(displays2.get(cDisplay));

                                if (display1.mac.isEmpty() || display1.mac.equals("000000000000")) {
                                    attemptCount = display1.id;
                                    selDisplayIndex = cDisplay;
                                    cSlot = true;
                                    cFound = true;
                                    break;
                                }
                            }
                        }
                    }
                }

                // automatic enrolment unless the user declined it
                if (cFound && declinedAuto == false) {
                    // neither dialog path enrols in this call; the enrolment below runs only when
                    // acceptedAuto is true or no dialog condition holds, and the block returns in
                    // every case.
                    if (cEquiv && acceptedAuto == false) {
                        // get selected display from configured list
                        List<Integer> fixtures3 = new ArrayList<Integer>(location.fixtures.keySet());
                        Collections.sort(fixtures3);
                        // cEquiv is set only in the QR branch, which also sets cFound, so the
                        // PCAMPAIGN branch is skipped and the final else copies preFixtureIndex;
                        // both indexes are therefore valid positions here.
                        fixture2 = location.fixtures.get(fixtures3.get(selFixtureIndex));

                        List<Integer> displays4 = new ArrayList<Integer>(fixture2.displays.keySet());
                        Collections.sort(displays4);
                        display2 = fixture2.displays.get(displays4.get(selDisplayIndex));

                        // display warning dialog
                        runOnUiThread(new EnrolmentWarningDialog(EnrolmentActivity.this, display2));
                    }
                    else if (cSlot && acceptedAuto == false) {
                        runOnUiThread(() -> {
                            showAutoEnrolDialog();
                        });
                    }
                    else {
                        acceptedAuto = false;

                        // wait for settings loader to fetch MAC address
                        String mac = ""; int m = 0;
                        // waits up to 10 tries 500 ms apart, about 5 s, blocking the calling
                        // thread; an interrupt ends the wait early.
                        while (m < 10) {
                            mac = DeviceConfig.getMacAddress();
                            if (mac != null && mac.isEmpty() == false)
                                break;
                            try {
                                Thread.sleep(500); ++m;
                            } catch (Exception e) {
                                break;
                            }
                        }

                        // an empty MAC throws into the outer handler, which clears location,
                        // resets deviceSelected and posts the error code 3 dialog.
                        if (mac.isEmpty() == false) {
                            // get selected display from configured list
                            fixture2 = null;
                            if (selFixtureIndex >= 0) {
                                List<Integer> fixtures3 = new ArrayList<Integer>(location.fixtures.keySet());
                                Collections.sort(fixtures3);
                                fixture2 = location.fixtures.get(fixtures3.get(selFixtureIndex));
                            }
                            // these fallbacks take the first entry in map order, not the lowest
                            // id.
                            if (fixture2 == null)
                                fixture2 = location.fixtures.elements().nextElement();

                            display2 = null;
                            if (selDisplayIndex >= 0) {
                                List<Integer> displays4 = new ArrayList<Integer>(fixture2.displays.keySet());
                                Collections.sort(displays4);
                                display2 = fixture2.displays.get(displays4.get(selDisplayIndex));
                            }
                            // the display fallback resets fixture2 as well, so fixture and display
                            // stay a matching pair; an empty display map throws
                            // NoSuchElementException into the outer handler.
                            if (display2 == null) {
                                fixture2 = location.fixtures.elements().nextElement();
                                display2 = fixture2.displays.elements().nextElement();
                            }

                            // create scheduled enrolment if case
                            schedScheduled = null;
                            if (deviceSelected) {
                                // append new display
                                schedScheduled = new PreferencesScheduled();
                                schedScheduled.id = 0;
                                schedScheduled.displayid = display2.id;
                                schedScheduled.type = 1;
                                schedScheduled.mac = mac;
                                schedScheduled.manufacturer = android.os.Build.MANUFACTURER;
                                schedScheduled.model = android.os.Build.MODEL;
                                schedScheduled.tag = "";
                                schedScheduled.sku = "";
                                schedScheduled.code = display2.code;
                                schedScheduled.name = display2.name;
                                if (this.location.skus.size() > 0) {
                                    for (PreferencesSKU sO : this.location.skus.values()) {
                                        try {
                                            // each SKU is checked in its own try, so one failing
                                            // entry, such as the empty one at key 0 if its fields
                                            // are unset, skips only itself.
                                            if (sO.model.isEmpty() == false && sO.brand.equalsIgnoreCase(android.os.Build.MANUFACTURER)
                                                    && sO.model.equalsIgnoreCase(android.os.Build.MODEL)) {
                                                schedScheduled.sku = sO.sku;
                                                schedScheduled.tag = sO.name;
                                                break;
                                            }
                                        } catch (Exception e) { }
                                    }
                                }
                            }
                            else {
                                // dump device information onto display variable
                                display2.type = 1;
                                display2.mac = mac;
                                display2.manufacturer = android.os.Build.MANUFACTURER;
                                display2.model = android.os.Build.MODEL;
                                display2.tag = "";
                                display2.sku = "";
                                if (this.location.skus.size() > 0) {
                                    for (PreferencesSKU sO : this.location.skus.values()) {
                                        try {
                                            if (sO.model.isEmpty() == false && sO.brand.equalsIgnoreCase(android.os.Build.MANUFACTURER)
                                                    && sO.model.equalsIgnoreCase(android.os.Build.MODEL)) {
                                                display2.sku = sO.sku;
                                                display2.tag = sO.name;
                                                break;
                                            }
                                        } catch (Exception e) { }
                                    }
                                }
                            }

                            // replace display mac addresses existing in current location
                            for (PreferencesFixture s1 : this.location.fixtures.values()) {
                                for (net.pelrevex.display4.data.PreferencesDisplay d1 : s1.displays.values()) {
                                    // for a regular enrolment the chosen display was just given
                                    // this MAC and must keep it; for a scheduled one it is left
                                    // untouched, so it is blanked like any other display still
                                    // holding this MAC.
                                    if (deviceSelected == false && d1.id == display2.id)
                                        continue;
                                    if (d1.mac.isEmpty() || d1.mac.equals("000000000000") || d1.mac.equals(mac) == false)
                                        continue;

                                    // freed displays go back to type 0 with the "000000000000" MAC
                                    // that the selection code reads as blank.
                                    s1.displays.get(d1.id).mac = "000000000000";
                                    s1.displays.get(d1.id).model = "";
                                    s1.displays.get(d1.id).manufacturer = "";
                                    s1.displays.get(d1.id).tag = "";
                                    s1.displays.get(d1.id).type = 0;
                                    s1.displays.get(d1.id).sku = "";
                                }

                                for (PreferencesDisplayDS d2 : s1.displayds.values()) {
                                    if (d2.mac.isEmpty() || d2.mac.equals("000000000000") || d2.mac.equals(mac) == false)
                                        continue;

                                    // removing from a ConcurrentHashMap while iterating its values
                                    // does not throw ConcurrentModificationException, because its
                                    // iterators are weakly consistent.
                                    s1.displayds.remove(d2.id);
                                }

                                for (PreferencesScheduled d3 : s1.scheduled.values()) {
                                    // earlier scheduled entries for the same display are dropped,
                                    // so the entry added under key 0 is the only one for it;
                                    // entries anywhere that hold this MAC are dropped too.
                                    if (schedScheduled != null && d3.displayid == schedScheduled.displayid)
                                        s1.scheduled.remove(d3.id);
                                    else if (d3.mac.isEmpty() == false && d3.mac.equals("000000000000") == false && d3.mac.equals(mac) == true)
                                        s1.scheduled.remove(d3.id);
                                }
                            }

                            // remote displays behave the same
                            for (PreferencesRemoteDS s1 : this.location.remoteds.values()) {
                                // remote displays and controllers holding this MAC are blanked,
                                // not removed, while DS displays are removed.
                                if (s1.mac.isEmpty() == false && s1.mac.equals("000000000000") == false && s1.mac.equals(mac) == true) {
                                    this.location.remoteds.get(s1.id).mac = "000000000000";
                                    this.location.remoteds.get(s1.id).model = "";
                                    this.location.remoteds.get(s1.id).manufacturer = "";
                                    this.location.remoteds.get(s1.id).tag = "";
                                }
                            }

                            // controllers behave the same
                            for (net.pelrevex.display4.data.PreferencesController s1 : this.location.controllers.values()) {
                                if (s1.mac.isEmpty() == false && s1.mac.equals("000000000000") == false && s1.mac.equals(mac) == true) {
                                    this.location.controllers.get(s1.id).mac = "000000000000";
                                    this.location.controllers.get(s1.id).model = "";
                                    this.location.controllers.get(s1.id).manufacturer = "";
                                    this.location.controllers.get(s1.id).tag = "";
                                }
                            }

                            // append new display
                            if (deviceSelected == true)
                                this.location.fixtures.get(fixture2.id).scheduled.put(0, schedScheduled);

                            // increase version value to commit changes directly to backend
                            if (this.location.version == this.location.version_curr)
                                this.location.version_curr = this.location.version_curr + 1;

                            try {
                                // the same deployment and host setup as before enrolment_info,
                                // repeated before enrolment_update.
                                if (enrolmentCode.startsWith("2"))
                                    DeviceConfig.setScDeploymentLocation("us");
                                else
                                    DeviceConfig.setScDeploymentLocation("ca");

                                PreferencesManager.getInstance();
                                PreferencesManager.reloadHosts();

                                requestJsonObj = new JSONObject();
                                requestJsonObj.put("ENROLMENTCODE", enrolmentCode);
                                requestJsonObj.put("DEBUG", DeviceConfig.getDebug());
                                requestJsonObj.put("SCHEDULED", deviceSelected);

                                // boot counter, 0 when unavailable
                                bootCounter = 0;
                                try {
                                    bootCounter = Settings.Global.getInt(TheApp.getInstance2().getContentResolver(), Settings.Global.BOOT_COUNT);
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }
                                requestJsonObj.put("BOOTCOUNT", bootCounter);

                                requestJsonObj.put("dds", SettingsLoaderService.getStatusCode());

                                // store location in json
                                locationJsonObj = new JSONObject();
                                locationJsonObj.put("VER", this.location.version);
                                locationJsonObj.put("VERCURR", this.location.version_curr);
                                locationJsonObj.put("ID", this.location.id);

                                // iterate through all fixtures
                                fixtureJsonArr = new JSONArray();
                                // only the fields put here reach the backend; display CODE and
                                // NAME and fixture names are not sent.
                                for (Map.Entry<Integer, PreferencesFixture> entry : this.location.fixtures.entrySet()) {
                                    PreferencesFixture s1 = entry.getValue();

                                    fixtureJsonObj = new JSONObject();
                                    fixtureJsonObj.put("ID", s1.id);

                                    // iterate through all displays
                                    displayJsonArr = new JSONArray();
                                    for (Map.Entry<Integer, net.pelrevex.display4.data.PreferencesDisplay> eA : s1.displays.entrySet()) {
                                        net.pelrevex.display4.data.PreferencesDisplay d1 = eA.getValue();

                                        displayJsonObj = new JSONObject();
                                        displayJsonObj.put("ID", d1.id);
                                        displayJsonObj.put("TAG", d1.tag);
                                        displayJsonObj.put("MANUFACTURER", d1.manufacturer);
                                        displayJsonObj.put("MODEL", d1.model);
                                        displayJsonObj.put("MAC", d1.mac);
                                        displayJsonObj.put("TYPE", d1.type);
                                        displayJsonObj.put("SKU", d1.sku);
                                        displayJsonObj.put("POLICY_ID", d1.policy_id);

                                        displayJsonArr.put(displayJsonObj);
                                    }
                                    fixtureJsonObj.put("DISPLAY", displayJsonArr);

                                    // iterate through all DS displays
                                    displayDSJsonArr = new JSONArray();
                                    for (Map.Entry<Integer, PreferencesDisplayDS> eA : s1.displayds.entrySet()) {
                                        displayDS1 = eA.getValue();

                                        displayDSJsonObj = new JSONObject();
                                        displayDSJsonObj.put("ID", displayDS1.id);
                                        displayDSJsonObj.put("TAG", displayDS1.tag);
                                        displayDSJsonObj.put("MANUFACTURER", displayDS1.manufacturer);
                                        displayDSJsonObj.put("MODEL", displayDS1.model);
                                        displayDSJsonObj.put("MAC", displayDS1.mac);
                                        displayDSJsonObj.put("DISPLAYID", displayDS1.displayid);

                                        displayDSJsonArr.put(displayDSJsonObj);
                                    }
                                    fixtureJsonObj.put("DISPLAYDS", displayDSJsonArr);

                                    // iterate through all scheduled entries of current fixture
                                    schedJsonArr = new JSONArray();
                                    for (Map.Entry<Integer, PreferencesScheduled> eA : s1.scheduled.entrySet()) {
                                        sched1 = eA.getValue();

                                        schedJsonObj = new JSONObject();
                                        schedJsonObj.put("ID", sched1.id);
                                        schedJsonObj.put("TAG", sched1.tag);
                                        schedJsonObj.put("MANUFACTURER", sched1.manufacturer);
                                        schedJsonObj.put("MODEL", sched1.model);
                                        schedJsonObj.put("MAC", sched1.mac);
                                        schedJsonObj.put("DISPLAYID", sched1.displayid);
                                        schedJsonObj.put("TYPE", sched1.type);
                                        schedJsonObj.put("SKU", sched1.sku);

                                        schedJsonArr.put(schedJsonObj);
                                    }
                                    fixtureJsonObj.put("SCHEDULED", schedJsonArr);

                                    // encapsulate fixture data into an array
                                    fixtureJsonArr.put(fixtureJsonObj);
                                }
                                locationJsonObj.put("FIXTURE", fixtureJsonArr);

                                // iterate through all remote displays
                                locationJsonArr = new JSONArray();
                                for (PreferencesRemoteDS s1 : this.location.remoteds.values()) {
                                    fixtureJsonObj = new JSONObject();
                                    fixtureJsonObj.put("ID", s1.id);
                                    fixtureJsonObj.put("TAG", s1.tag);
                                    fixtureJsonObj.put("MANUFACTURER", s1.manufacturer);
                                    fixtureJsonObj.put("MODEL", s1.model);
                                    fixtureJsonObj.put("MAC", s1.mac);

                                    // iterate through all existing displays
                                    displayJsonArr = new JSONArray();
                                    for (net.pelrevex.display4.data.PreferencesDisplay d1 : s1.displays.values()) {
                                        displayJsonObj = new JSONObject();
                                        displayJsonObj.put("ID", d1.id);

                                        displayJsonArr.put(displayJsonObj);
                                    }
                                    fixtureJsonObj.put("DISPLAY", displayJsonArr);

                                    // encapsulate remote display data into an array
                                    locationJsonArr.put(fixtureJsonObj);
                                }
                                locationJsonObj.put("REMOTEDS", locationJsonArr);

                                // iterate through existing controllers
                                locationJsonArr = new JSONArray();
                                for (net.pelrevex.display4.data.PreferencesController s1 : this.location.controllers.values()) {
                                    fixtureJsonObj = new JSONObject();
                                    fixtureJsonObj.put("ID", s1.id);
                                    fixtureJsonObj.put("TAG", s1.tag);
                                    fixtureJsonObj.put("MANUFACTURER", s1.manufacturer);
                                    fixtureJsonObj.put("MODEL", s1.model);
                                    fixtureJsonObj.put("MAC", s1.mac);

                                    locationJsonArr.put(fixtureJsonObj);
                                }
                                locationJsonObj.put("CONTROLLER", locationJsonArr);

                                // iterate through existing sensor pads
                                locationJsonArr = new JSONArray();
                                for (net.pelrevex.display4.data.PreferencesSensorPad sp : this.location.sensorpads.values()) {
                                    fixtureJsonObj = new JSONObject();
                                    fixtureJsonObj.put("ID", sp.id);
                                    fixtureJsonObj.put("DISPLAYID", sp.displayID);
                                    fixtureJsonObj.put("FIXTUREID", sp.fixtureID);
                                    fixtureJsonObj.put("SCID", sp.SCID);
                                    fixtureJsonObj.put("CTLSCID", sp.ctlSCID);

                                    locationJsonArr.put(fixtureJsonObj);
                                }
                                locationJsonObj.put("SENSORPAD", locationJsonArr);

                                locationJsonArr = new JSONArray();
                                locationJsonArr.put(locationJsonObj);
                                requestJsonObj.put("LOCATION", locationJsonArr);

                                request = requestJsonObj.toString();

                                // cleared first so a failed lookup skips the update counters
                                // instead of adding to the enrolment_info entry.
                                stat = null;
                                try {
                                    // statistics entry of the enrolment_update API
                                    stats = PreferencesManager.getInstance().getApiStats();
                                    // key 1001 holds the enrolment_update counters, kept apart
                                    // from 1000.
                                    if((stat = stats.get(1001)) == null) {
                                        stat = new ApiStats();
                                        stat.apiId = 1001;
                                        stats.put(1001, stat);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                pm = PreferencesManager.getInstance();
                                int nrOfHosts = pm.getHostCount();
                                try {
                                    Log.e("ENROLL", "Calling enrolment_update API, " + nrOfHosts + " hosts");
                                    StringBuilder sb = new StringBuilder();
                                    sb.append("Hosts in order: ");
                                    for (int i = 0; i < nrOfHosts; ++i) {
                                        if (i > 0)
                                            sb.append(", ");
                                        sb.append(pm.getHost(i));
                                    }
                                    Log.e("ENROLL", sb.toString());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // when no host answers, the enrolment_info response is evaluated below
                                for (int h = 0; h < nrOfHosts; ++h) {
                                    long tS1 = System.currentTimeMillis();

                                    // execute HTTP request
                                    String requestResult = NetworkHelper.httpPost(pm.getUrl(h, "pelrevex/api/?_op=enrolment_update"), request.getBytes());
                                    // treat response
                                    if (requestResult == null) {
                                        if (stat != null)
                                            ++stat.unreachableCount;
                                        // connectivity error
                                        try {
                                            Log.e("ENROLL", "Host " + pm.getHost(h) + " at index " + (h + 1) + " is unreachable");
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                        continue;
                                    }
                                    long duration1 = System.currentTimeMillis() - tS1;
                                    // responses that are not JSON count as errors
                                    try {
                                        responseJsonObj = new JSONObject(requestResult);
                                        if (stat != null) {
                                            ++stat.successCount;
                                            if (duration1 > 0) {
                                                stat.lastCallTime = tS1;
                                                stat.lastDuration = duration1;
                                            }
                                        }
                                        // log simple host at index messages
                                        try {
                                            Log.e("ENROLL", "Host " + pm.getHost(h) + " at index " + (h + 1) + " returned JSON response");
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                    catch(Exception e) {
                                        if (stat != null)
                                            ++stat.errorCount;
                                        e.printStackTrace();
                                        // log simple host at index messages
                                        try {
                                            Log.e("ENROLL", "Host " + pm.getHost(h) + " at index " + (h + 1) + " generated response error");
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                        continue;
                                    }
                                    break;
                                }

                                // enrolment_update succeeded: adjust settings and resume application
                                if (responseJsonObj.getBoolean("SUCCESS")) {
                                    // in case enrolment was already configured, disarm state machine service
                                    if (DeviceConfig.isLocationConfigured()) {
                                        StateMachineService.setArmed(false);

                                        DeviceConfig.saveDeviceStatus();

                                        StateMachineService.stopScreenSaver();
                                    }

                                    // store enrolment information data
                                    DeviceConfig.setHwEnrolmentCode(enrolmentCode);
                                    DeviceConfig.setScheduledEnroll(deviceSelected);
                                    DeviceConfig.setDebugTime(System.currentTimeMillis());
                                    DeviceConfig.setDebugMode(true);

                                    // store location information data
                                    DeviceConfig.setLocationId(this.location.id);
                                    DeviceConfig.setLocationKey(this.location.key);
                                    DeviceConfig.setLocationCode(this.location.code);
                                    DeviceConfig.setLocationName(this.location.name);

                                    // store fixture information data
                                    DeviceConfig.setFixtureId(this.location.fixtures.get(fixture2.id).id);
                                    DeviceConfig.setFixtureCode(this.location.fixtures.get(fixture2.id).code);
                                    DeviceConfig.setFixtureName(this.location.fixtures.get(fixture2.id).name);

                                    // store display information data
                                    DeviceConfig.setPositionId(this.location.fixtures.get(fixture2.id).displays.get(display2.id).id);
                                    DeviceConfig.setPositionSku(this.location.fixtures.get(fixture2.id).displays.get(display2.id).sku);
                                    DeviceConfig.setPositionCode(this.location.fixtures.get(fixture2.id).displays.get(display2.id).code);
                                    DeviceConfig.setPositionName(this.location.fixtures.get(fixture2.id).displays.get(display2.id).name);

                                    // assign DDS and its permissions
                                    DeviceConfig.setAssignDds(this.location.dds);
                                    DeviceConfig.setAssignPermissions((this.location.permissions != null) ? this.location.permissions : "");

                                    // store assigned e-code hash
                                    if (responseJsonObj.has("ECODE_HASH") && !responseJsonObj.isNull("ECODE_HASH")) {
                                        DeviceConfig.setEcodeHash(responseJsonObj.getString("ECODE_HASH"));
                                    } else {
                                        DeviceConfig.setEcodeHash("");
                                    }

                                    // store assigned manager hash
                                    if (responseJsonObj.has("MANAGER_HASH") && !responseJsonObj.isNull("MANAGER_HASH")) {
                                        DeviceConfig.setManagerHash(responseJsonObj.getString("MANAGER_HASH"));
                                    } else {
                                        DeviceConfig.setManagerHash("");
                                        // without a manager hash the position tag and its time are
                                        // cleared too, so the sensor pad registration below is
                                        // skipped.
                                        DeviceConfig.setPositionTagTime(0);
                                        DeviceConfig.setPositionTag("");
                                    }

                                    // in case we performed regular enrolment operation update enrolment code accordingly
                                    if (deviceSelected == false) {
                                        // a regular enrolment clears the stored enrolment code and
                                        // EPosition while a scheduled one keeps the code;
                                        // AssignECode is set in both cases.
                                        DeviceConfig.setEnrollmentCode("");
                                        DeviceConfig.setEPosition("");
                                    }
                                    else
                                        DeviceConfig.setEnrollmentCode(enrolmentCode);

                                    DeviceConfig.setAssignECode(enrolmentCode);

                                    // reset call times (enrolment procedure completed)
                                    DeviceConfig.setTimeBackendCall(0);
                                    DeviceConfig.setTimeStatisticsCall(0);
                                    DeviceConfig.setTimeDownuploadCall(0);
                                    DeviceConfig.setTimeStatisticsDCall(0);
                                    DeviceConfig.setTimeHeartbeatCall(0);

                                    // register a position tag set within the last 10 minutes
                                    if (DeviceConfig.getPositionTag().isEmpty() == false &&
                                            DeviceConfig.getPositionTagTime() > 0 && (System.currentTimeMillis() - DeviceConfig.getPositionTagTime()) < (10 * 60 * 1000 /* 10 min */)) {
                                        if (registerSensorPad(DeviceConfig.getEcodeHash(), DeviceConfig.getPositionTag(), this.location.id)) {
                                            DeviceConfig.setPositionTagTime(0);
                                        }
                                    }

                                    // if provided store server TIMESTAMP
                                    if (responseJsonObj.has("TIMESTAMP") && !responseJsonObj.isNull("TIMESTAMP")) {
                                        // TIMESTAMP is in seconds; e.g. 1700000000 becomes
                                        // 1700000000000 ms.
                                        DeviceConfig.setServerTime(responseJsonObj.getLong("TIMESTAMP") * 1000);

                                        if (DeviceConfig.isLocationConfigured()) {
                                            try {
                                                DeviceConfig.setServerTimeReceived(true);

                                                // 15 * 60 * 1000 is 900000 ms, checked in both
                                                // directions through Math.abs; smaller drift clears
                                                // the warning.
                                                if (Math.abs(DeviceConfig.getServerTime() - System.currentTimeMillis()) >= 15 * 60 * 1000) {
                                                    // RDM devices on API level >= 28 apply the server time directly
                                                    if (DeviceConfig.getRdm() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                                        StateMachineService.setRdmDelay(DeviceConfig.getServerTime());
                                                        DeviceConfig.setTimeOffset(0);

                                                        DeviceConfig.setServerTimeWarning(false);
                                                    }
                                                    else {
                                                        // toggle server time warning
                                                        DeviceConfig.setServerTimeWarning(true);
                                                    }
                                                }
                                                else
                                                    DeviceConfig.setServerTimeWarning(false);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                    // enrolment completed: resume application
                                    runOnUiThread(new EnrolmentMainLauncher(EnrolmentActivity.this));
                                } else {
                                    // activation failed: display dialog
                                    runOnUiThread(new EnrolmentErrorDialog(EnrolmentActivity.this));
                                }
                            } catch (Exception e) {
                                // enrolment_update failed: display dialog
                                e.printStackTrace();
                                // unlike the outer handler, deviceSelected is kept here, and the
                                // return below skips the error code 3 dialog.
                                this.location = null;
                                runOnUiThread(new EnrolmentUpdateFailedTask(EnrolmentActivity.this));
                            }
                        }
                        else throw new Exception("Cannot read MAC address");
                    }
                    // every automatic path returns here, so the manual lists are not posted after
                    // a dialog or an enrolment attempt.
                    return;
                }

                // a decline applies to one request; it is cleared once the manual lists are shown.
                this.declinedAuto = false;

                // let the user select fixture, display and sku
                this.fixtureIndex = selFixtureIndex;
                this.displayIndex = selDisplayIndex;
                this.selectedDeviceIndex = skuIndex;

                // the two UI tasks run on the main thread in posting order.
                runOnUiThread(new EnrolmentUiUpdateTask(this, fixturesOptionList, skuOptionList, location));
                runOnUiThread(new ScheduledEnrolmentUpdateTask(EnrolmentActivity.this));
                return;
            } else {
                // enrolment_info failed: display dialog
                runOnUiThread(new EnrolmentErrorCode2Task(EnrolmentActivity.this));
                return;
            }
        }
        catch(Exception e) {
            // any exception in parsing or selection ends here; state is cleared and the error code
            // 3 dialog is posted after the catch.
            e.printStackTrace();
            this.location = null;
            deviceSelected = false;
        }

        // enrolment failed: display dialog
        runOnUiThread(new EnrolmentErrorCode3DialogTask(EnrolmentActivity.this));
    }
}
