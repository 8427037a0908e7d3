/*
 * Keeps a client-side copy of locations with their fixtures, displays, remote units, controllers
 * and sensor pads, and refreshes it from a server over HTTP POST. syncFromServer serializes the
 * current copy with locationsToJson and posts it with the hash and filter given to the
 * constructor. It tries each configured host in turn until one replies with STATUS OK, and hands a
 * reply that asks for an update to parseLocations. parseLocations builds a fresh map and swaps it
 * into the locations field. Request counts and latency go into the shared ApiStats entry under key
 * 22, and the full cycle, each request and the parse are wrapped in performance traces whose
 * failures are only logged.
 */
package app.sync;

import app.campaign.ApiStats;
import app.campaign.PreferencesManager;

import app.perf.PerformanceMonitor;

import app.network.NetworkHelper;

import com.google.firebase.perf.metrics.Trace;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import net.pelrevex.display4.manager.PreferencesController;
import net.pelrevex.display4.data.PreferencesDisplay;
import net.pelrevex.display4.manager.PreferencesDisplayDS;
import net.pelrevex.display4.manager.PreferencesFixture;
import net.pelrevex.display4.manager.PreferencesLocation;
import net.pelrevex.display4.manager.PreferencesRemoteDS;
import net.pelrevex.display4.manager.PreferencesRequestLog;
import net.pelrevex.display4.manager.PreferencesSensorPad;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Instances are not reset between syncs: the locations map is replaced only by a successful
 * parseLocations, so a failed or skipped sync leaves the previous data in place, and it is sent
 * again on the next call.
 */
public class LocationSync {
    /**
     * Sent unchanged as HASH in every sync request; only the constructor sets it.
     */
    private String hash = "";
    /**
     * Sent as FILTER in every sync request; only the constructor sets it.
     */
    private int filter = 0;
    /**
     * Maps an Integer location id to its PreferencesLocation. It starts empty, so the first sync
     * sends an empty LOCATION array; parseLocations assigns a new map rather than editing this
     * one.
     */
    private ConcurrentHashMap locations = new ConcurrentHashMap();

    /**
     * Both values are kept for the lifetime of the instance and reused by every syncFromServer
     * call.
     */
    public LocationSync(String hash, int filter) {
        this.hash = hash;
        this.filter = filter;
    }

    /**
     * Returns the live map, not a copy. Because parseLocations replaces the field, a caller that
     * kept an earlier result keeps reading the old map after a sync and must call this again to
     * see new data.
     */
    public ConcurrentHashMap getLocations() {
        return this.locations;
    }

    /**
     * Builds the LOCATION array for the sync request, one object per stored location with its
     * version and nested devices. Only identifying fields are written: the names, codes, keys,
     * addresses, configuration payloads and request logs that parseLocations reads are not sent
     * back.
     */
    public JSONArray locationsToJson() {
        JSONArray localArray = null;
        try {
            JSONArray localArray2 = new JSONArray();
            // The array is bound before the loop so that, if a location fails partway, the catch
            // below still returns the locations finished so far rather than null.
            localArray = localArray2;
            // ConcurrentHashMap iteration is not ordered by id, so the array order can differ from
            // the order the server sent.
            for (Object o : this.locations.entrySet()) {
                PreferencesLocation location = (PreferencesLocation) ((Map.Entry) o).getValue();
                JSONObject localJSONObject = new JSONObject();
                // Every entry carries the constant PROTOCOL 1 whatever the stored data.
                localJSONObject.put("PROTOCOL", 1);
                localJSONObject.put("VER", location.version);
                // parseLocations sets version_curr equal to version, so right after a sync both
                // values match unless other code changes version_curr.
                localJSONObject.put("VERCURR", location.version_curr);
                localJSONObject.put("ID", location.id);
                JSONArray localArray4 = new JSONArray();
                // Each fixture becomes an object with ID, a DISPLAY array and a DISPLAYDS array. A
                // location with no fixtures yields an empty FIXTURE array, while a null fixtures
                // map throws and ends the whole serialization.
                Iterator localIterator3 = location.fixtures.entrySet().iterator();
                while (localIterator3.hasNext()) {
                    PreferencesFixture fixture = (PreferencesFixture) ((Map.Entry) localIterator3.next()).getValue();
                    JSONObject localJSONObject4 = new JSONObject();
                    localJSONObject4.put("ID", fixture.id);
                    JSONArray localArray6 = new JSONArray();
                    Iterator localIterator4 = fixture.displays.entrySet().iterator();
                    while (localIterator4.hasNext()) {
                        PreferencesDisplay display = (PreferencesDisplay) ((Map.Entry) localIterator4.next()).getValue();
                        JSONObject localJSONObject3 = new JSONObject();
                        localJSONObject3.put("ID", display.id);
                        localJSONObject3.put("TYPE", display.type);
                        localJSONObject3.put("TAG", display.tag);
                        localJSONObject3.put("MANUFACTURER", display.manufacturer);
                        localJSONObject3.put("MODEL", display.model);
                        localJSONObject3.put("MAC", display.mac);
                        localJSONObject3.put("CTLSCID", display.ctlSCID);
                        localJSONObject3.put("PADSCID", display.padSCID);
                        localArray6.put(localJSONObject3);
                    }
                    localJSONObject4.put("DISPLAY", localArray6);
                    JSONArray localArray7 = new JSONArray();
                    Iterator localIterator5 = fixture.displayds.entrySet().iterator();
                    while (localIterator5.hasNext()) {
                        PreferencesDisplayDS displayds = (PreferencesDisplayDS) ((Map.Entry) localIterator5.next()).getValue();
                        JSONObject localJSONObject5 = new JSONObject();
                        localJSONObject5.put("ID", displayds.id);
                        localJSONObject5.put("TAG", displayds.tag);
                        localJSONObject5.put("MANUFACTURER", displayds.manufacturer);
                        localJSONObject5.put("MODEL", displayds.model);
                        localJSONObject5.put("MAC", displayds.mac);
                        // DISPLAYID links the entry to a display by id, echoing the value parsed
                        // from the server.
                        localJSONObject5.put("DISPLAYID", displayds.displayid);
                        localArray7.put(localJSONObject5);
                    }
                    localJSONObject4.put("DISPLAYDS", localArray7);
                    localArray4.put(localJSONObject4);
                }
                localJSONObject.put("FIXTURE", localArray4);
                JSONArray localArray5 = new JSONArray();
                // Remote units are written with their identifying fields and a DISPLAY array
                // holding only each display's ID, although parseLocations stores fuller display
                // records for them.
                Iterator localIterator2 = location.remoteds.entrySet().iterator();
                while (localIterator2.hasNext()) {
                    PreferencesRemoteDS remoteds = (PreferencesRemoteDS) ((Map.Entry) localIterator2.next()).getValue();
                    JSONObject localJSONObject2 = new JSONObject();
                    localJSONObject2.put("ID", remoteds.id);
                    localJSONObject2.put("TAG", remoteds.tag);
                    localJSONObject2.put("MANUFACTURER", remoteds.manufacturer);
                    localJSONObject2.put("MODEL", remoteds.model);
                    localJSONObject2.put("MAC", remoteds.mac);
                    JSONArray localArray7 = new JSONArray();
                    Iterator localIterator6 = remoteds.displays.entrySet().iterator();
                    while (localIterator6.hasNext()) {
                        PreferencesDisplay display = (PreferencesDisplay) ((Map.Entry) localIterator6.next()).getValue();
                        JSONObject localJSONObject3 = new JSONObject();
                        localJSONObject3.put("ID", display.id);
                        localArray7.put(localJSONObject3);
                    }
                    localJSONObject2.put("DISPLAY", localArray7);
                    localArray5.put(localJSONObject2);
                }
                localJSONObject.put("REMOTEDS", localArray5);
                JSONArray localArray6 = new JSONArray();
                // Controllers carry no nested collections here, and their configuration payloads
                // are left out.
                Iterator localIterator1 = location.controllers.entrySet().iterator();
                while (localIterator1.hasNext()) {
                    PreferencesController controller = (PreferencesController) ((Map.Entry) localIterator1.next()).getValue();
                    JSONObject localJSONObject1 = new JSONObject();
                    localJSONObject1.put("ID", controller.id);
                    localJSONObject1.put("TAG", controller.tag);
                    localJSONObject1.put("MANUFACTURER", controller.manufacturer);
                    localJSONObject1.put("MODEL", controller.model);
                    localJSONObject1.put("MAC", controller.mac);
                    localArray6.put(localJSONObject1);
                }
                localJSONObject.put("CONTROLLER", localArray6);
                JSONArray localArray7 = new JSONArray();
                // Sensor pads point to a fixture and a display by id through FIXTUREID and
                // DISPLAYID, as parsed from the server.
                Iterator localIterator7 = location.sensorpads.entrySet().iterator();
                while (localIterator7.hasNext()) {
                    PreferencesSensorPad sensorpad = (PreferencesSensorPad) ((Map.Entry) localIterator7.next()).getValue();
                    JSONObject localJSONObject6 = new JSONObject();
                    localJSONObject6.put("ID", sensorpad.id);
                    localJSONObject6.put("SCID", sensorpad.SCID);
                    localJSONObject6.put("CTLSCID", sensorpad.ctlSCID);
                    localJSONObject6.put("FIXTUREID", sensorpad.fixtureID);
                    localJSONObject6.put("DISPLAYID", sensorpad.displayID);
                    localArray7.put(localJSONObject6);
                }
                localJSONObject.put("SENSORPAD", localArray7);

                // The location object is appended only after all its nested arrays are built, so a
                // failure inside it drops that whole location from the result.
                localArray.put(localJSONObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return localArray;
    }

    /**
     * Returns true only when a host replies with STATUS OK and an update that is handed to
     * parseLocations. It returns false on a reply without an update, when every host fails or
     * answers empty, when there are no hosts, or when an exception is thrown. Hosts are tried from
     * index 0 upward.
     */
    public boolean syncFromServer() {
        Trace syncTrace = null;
        try {
            // A failure to create the trace is logged and leaves syncTrace null. Every later use
            // of it sits in its own try, so a null trace cannot change the return value.
            syncTrace = PerformanceMonitor.getInstance().newTrace("sync_full_cycle");
            syncTrace.start();
        } catch (Exception e) {
            Timber.e(e);
        }
        ApiStats locStats = null;
        try {
            // The request body is built once. VCODE and GCM are fixed values, and LOCATION carries
            // the current local copy.
            JSONObject json = new JSONObject();
            json.put("HASH", this.hash);
            json.put("FILTER", this.filter);
            json.put("VCODE", 0);
            json.put("GCM", "");
            json.put("LOCATION", locationsToJson());
            // Serialized once and reused as the same bytes, in the platform default charset, for
            // every host attempt.
            String data = json.toString();
            try {
                // The stats entry under key 22 is shared through PreferencesManager and created on first
                // use. If this lookup fails, locStats stays null and every counter update below is
                // skipped.
                ConcurrentHashMap stats = PreferencesManager.getInstance().getExtraCampaigns();
                locStats = (ApiStats) stats.get(22);
                if (locStats == null) {
                    locStats = new ApiStats();
                    locStats.id = 22;
                    stats.put(22, locStats);
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            // Failover over hosts: index i selects the host in buildUrl. With a count of zero the
            // loop is skipped and the method falls through to the failed path.
            int hostCount = PreferencesManager.getInstance().getHostCount();
            for (int i = 0; i < hostCount; i++) {
                // Taken before the trace setup and the post, so the latency includes both.
                long startTime = System.currentTimeMillis();
                Trace apiTrace = null;
                try {
                    apiTrace = PerformanceMonitor.getInstance().newTrace("api_request_latency");
                    apiTrace.putAttribute("endpoint", "manager-location");
                    apiTrace.start();
                } catch (Exception e3) {
                    Timber.e(e3);
                }
                // A null or empty result counts as an empty response and moves on to the next
                // host.
                String result = NetworkHelper.httpPost(PreferencesManager.getInstance().buildUrl(i, "pelrevex/api/manager-location10.php"), data.getBytes());
                try {
                    // If trace creation failed, apiTrace is null and this throws; the exception is
                    // logged and the attempt continues.
                    apiTrace.stop();
                } catch (Exception e4) {
                    Timber.e(e4);
                }
                if (result != null && !result.isEmpty()) {
                    long endTime = System.currentTimeMillis();
                    // Example: a start of 1000 ms and an end of 1250 ms give 250 ms of latency,
                    // which includes the post and stopping the trace.
                    long timeTaken = endTime - startTime;
                    // A body that is not JSON, or that has no STATUS, throws here. The outer catch
                    // then records one error and ends the loop, so later hosts are not tried.
                    JSONObject jo = new JSONObject(result);
                    String status = jo.getString("STATUS");
                    // Matched case-insensitively, so ok and Ok also count as success. Any other
                    // status counts as an error, and the next host is tried.
                    if (status.equalsIgnoreCase("OK")) {
                        if (locStats != null) {
                            locStats.successCount++;
                            // When the request finishes within the same millisecond, timeTaken is
                            // 0. The success still counts, but lastSuccessTime and lastLatency
                            // keep their previous values.
                            if (timeTaken > 0) {
                                locStats.lastSuccessTime = startTime;
                                locStats.lastLatency = timeTaken;
                            }
                        }
                        // An update is applied when UPDATE is absent, JSON null, or equal to 1.
                        // For example, a reply with UPDATE 1 or with no UPDATE key is parsed,
                        // while UPDATE 0 or 2 skips parsing and returns false without trying other
                        // hosts.
                        if (!jo.has("UPDATE") || jo.isNull("UPDATE") || jo.getInt("UPDATE") == 1) {
                            // LOCATION must be present, or getJSONArray throws into the outer
                            // catch. The value parseLocations returns is not used, so the result
                            // here follows the server reply; exceptions that parseLocations does
                            // not catch itself reach the outer catch and are counted as errors.
                            parseLocations(jo.getJSONArray("LOCATION"));
                            try {
                                syncTrace.putAttribute("status", "success");
                                syncTrace.stop();
                            } catch (Exception e5) {
                                Timber.e(e5);
                            }
                            return true;
                        }
                        // The server has nothing new, so the local map is kept, the trace is
                        // marked no_update, and no further hosts are tried.
                        try {
                            syncTrace.putAttribute("status", "no_update");
                            syncTrace.stop();
                            return false;
                        } catch (Exception e6) {
                            Timber.e(e6);
                            return false;
                        }
                    } else if (locStats != null) {
                        // A non-OK status counts one error and moves on to the next host.
                        locStats.errorCount++;
                    }
                } else if (locStats != null) {
                    // Empty or null responses are counted separately from errors.
                    locStats.emptyCount++;
                }
            }
        } catch (Exception e) {
            // Covers request building, response parsing and exceptions from parseLocations. One
            // error is counted, and any remaining hosts are skipped.
            if (locStats != null) {
                locStats.errorCount++;
            }
            e.printStackTrace();
        }
        try {
            // Reached after all hosts are exhausted or after an exception; the trace is marked
            // failed.
            syncTrace.putAttribute("status", "failed");
            syncTrace.stop();
            return false;
        } catch (Exception e7) {
            Timber.e(e7);
            return false;
        }
    }

    /**
     * Builds a new id-to-location map from the server's LOCATION array and installs it only if
     * every entry parses. Numeric fields arrive as JSON strings and are converted with parseInt or
     * parseByte. A missing key raises JSONException, which is caught here and returns false with
     * the old map kept. NumberFormatException and ClassCastException are not caught and propagate
     * to the caller, also before the map is replaced.
     */
    public boolean parseLocations(JSONArray data) {
        Trace parseTrace = null;
        try {
            parseTrace = PerformanceMonitor.getInstance().newTrace("json_parsing_location");
            parseTrace.start();
        } catch (Exception e) {
            Timber.e(e);
        }
        boolean res;
        try {
            // A new formatter is made for each call, since SimpleDateFormat is not safe to share
            // across threads; times are read as UTC.
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            TreeSet fixtureIds = new TreeSet();
            // Filled separately and assigned to the field only at the end, so readers of the field
            // never see a half-built map.
            ConcurrentHashMap items = new ConcurrentHashMap();
            for (int i = 0; i < data.length(); i++) {
                JSONObject object = data.getJSONObject(i);
                // The cast requires ID to be a JSON string; a numeric value throws
                // ClassCastException.
                int locationId = Integer.parseInt((String) object.get("ID"));
                // Entries with an id of 0 or less are skipped without error and are left out of
                // the new map, so they disappear locally.
                if (locationId > 0) {
                    PreferencesLocation locObj = new PreferencesLocation();
                    locObj.id = locationId;
                    locObj.key = (String) object.get("KEY");
                    locObj.code = (String) object.get("CODE");
                    locObj.name = (String) object.get("NAME");
                    locObj.address = (String) object.get("ADDRESS");
                    locObj.access = Integer.parseInt((String) object.get("ACCESS"));
                    locObj.version = Integer.parseInt((String) object.get("VER"));
                    // The current version is reset to equal the server version on every parse.
                    locObj.version_curr = locObj.version;
                    try {
                        // Converted to epoch milliseconds in UTC.
                        locObj.version_date = formatter.parse((String) object.get("VERDATE")).getTime();
                    } catch (ParseException pe) {
                        // An unparsable VERDATE is only logged. version_date keeps the default of
                        // a new PreferencesLocation, and parsing continues.
                        pe.printStackTrace();
                    }
                    // Each configuration comes as an int id plus a string payload stored as UTF-8
                    // bytes; the empty-array fallback runs only if the encoding is rejected.
                    locObj.conf_remoteds_id = Integer.parseInt((String) object.get("C_REMOTEDS_ID"));
                    try {
                        locObj.conf_remoteds = ((String) object.get("C_REMOTEDS")).getBytes("UTF-8");
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        locObj.conf_remoteds = new byte[0];
                    }
                    locObj.conf_controllerman_id = Integer.parseInt((String) object.get("C_CONTROLLERMAN_ID"));
                    try {
                        locObj.conf_controllerman = ((String) object.get("C_CONTROLLERMAN")).getBytes("UTF-8");
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        locObj.conf_controllerman = new byte[0];
                    }
                    locObj.conf_controllernoman_id = Integer.parseInt((String) object.get("C_CONTROLLERNOMAN_ID"));
                    try {
                        locObj.conf_controllernoman = ((String) object.get("C_CONTROLLERNOMAN")).getBytes("UTF-8");
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        locObj.conf_controllernoman = new byte[0];
                    }
                    // Nested maps are keyed by the parsed id, so a duplicate id within one array
                    // keeps the last entry.
                    locObj.fixtures = new ConcurrentHashMap();
                    JSONArray fixtures = object.getJSONArray("FIXTURE");
                    for (int j = 0; j < fixtures.length(); j++) {
                        JSONObject fixture = fixtures.getJSONObject(j);
                        PreferencesFixture fixtureObj = new PreferencesFixture();
                        fixtureObj.id = Integer.parseInt((String) fixture.get("ID"));
                        fixtureObj.code = (String) fixture.get("CODE");
                        fixtureObj.name = (String) fixture.get("NAME");
                        // The fixture holds the same id-plus-payload pairs for several variants.
                        // Each id must parse as an int, or the exception leaves the method.
                        fixtureObj.conf_manager_id = Integer.parseInt((String) fixture.get("C_MANAGER_ID"));
                        try {
                            fixtureObj.conf_manager = ((String) fixture.get("C_MANAGER")).getBytes("UTF-8");
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            fixtureObj.conf_manager = new byte[0];
                        }
                        fixtureObj.conf_nomanager_id = Integer.parseInt((String) fixture.get("C_NOMANAGER_ID"));
                        try {
                            fixtureObj.conf_nomanager = ((String) fixture.get("C_NOMANAGER")).getBytes("UTF-8");
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            fixtureObj.conf_nomanager = new byte[0];
                        }
                        fixtureObj.conf_standalone_id = Integer.parseInt((String) fixture.get("C_STANDALONE_ID"));
                        try {
                            fixtureObj.conf_standalone = ((String) fixture.get("C_STANDALONE")).getBytes("UTF-8");
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            fixtureObj.conf_standalone = new byte[0];
                        }
                        // The _ios, _bb and _wp variants catch UnsupportedEncodingException, the
                        // exception that String.getBytes(String) declares and a subclass of
                        // IOException, so they behave the same as the blocks above.
                        fixtureObj.conf_manager_id_ios = Integer.parseInt((String) fixture.get("C_MANAGER_ID_IOS"));
                        try {
                            fixtureObj.conf_manager_ios = ((String) fixture.get("C_MANAGER_IOS")).getBytes("UTF-8");
                        } catch (UnsupportedEncodingException ex) {
                            ex.printStackTrace();
                            fixtureObj.conf_manager_ios = new byte[0];
                        }
                        fixtureObj.conf_nomanager_id_ios = Integer.parseInt((String) fixture.get("C_NOMANAGER_ID_IOS"));
                        try {
                            fixtureObj.conf_nomanager_ios = ((String) fixture.get("C_NOMANAGER_IOS")).getBytes("UTF-8");
                        } catch (UnsupportedEncodingException ex) {
                            ex.printStackTrace();
                            fixtureObj.conf_nomanager_ios = new byte[0];
                        }
                        fixtureObj.conf_manager_id_bb = Integer.parseInt((String) fixture.get("C_MANAGER_ID_BB"));
                        try {
                            fixtureObj.conf_manager_bb = ((String) fixture.get("C_MANAGER_BB")).getBytes("UTF-8");
                        } catch (UnsupportedEncodingException ex) {
                            ex.printStackTrace();
                            fixtureObj.conf_manager_bb = new byte[0];
                        }
                        fixtureObj.conf_nomanager_id_bb = Integer.parseInt((String) fixture.get("C_NOMANAGER_ID_BB"));
                        try {
                            fixtureObj.conf_nomanager_bb = ((String) fixture.get("C_NOMANAGER_BB")).getBytes("UTF-8");
                        } catch (UnsupportedEncodingException ex) {
                            ex.printStackTrace();
                            fixtureObj.conf_nomanager_bb = new byte[0];
                        }
                        fixtureObj.conf_manager_id_wp = Integer.parseInt((String) fixture.get("C_MANAGER_ID_WP"));
                        try {
                            fixtureObj.conf_manager_wp = ((String) fixture.get("C_MANAGER_WP")).getBytes("UTF-8");
                        } catch (UnsupportedEncodingException ex) {
                            ex.printStackTrace();
                            fixtureObj.conf_manager_wp = new byte[0];
                        }
                        fixtureObj.conf_nomanager_id_wp = Integer.parseInt((String) fixture.get("C_NOMANAGER_ID_WP"));
                        try {
                            fixtureObj.conf_nomanager_wp = ((String) fixture.get("C_NOMANAGER_WP")).getBytes("UTF-8");
                        } catch (UnsupportedEncodingException ex) {
                            ex.printStackTrace();
                            fixtureObj.conf_nomanager_wp = new byte[0];
                        }
                        fixtureObj.displays = new ConcurrentHashMap();
                        JSONArray displays = fixture.getJSONArray("DISPLAY");
                        for (int k = 0; k < displays.length(); k++) {
                            JSONObject display = displays.getJSONObject(k);
                            PreferencesDisplay displayObj = new PreferencesDisplay();
                            displayObj.id = Integer.parseInt((String) display.get("ID"));
                            // TYPE must fit a signed byte, -128 to 127. A value such as 200 throws
                            // NumberFormatException, which is not caught in this method.
                            displayObj.type = Byte.parseByte((String) display.get("TYPE"));
                            displayObj.tag = (String) display.get("TAG");
                            displayObj.manufacturer = (String) display.get("MANUFACTURER");
                            displayObj.model = (String) display.get("MODEL");
                            displayObj.mac = (String) display.get("MAC");
                            displayObj.code = (String) display.get("CODE");
                            displayObj.name = (String) display.get("NAME");
                            displayObj.ctlSCID = (String) display.get("CTLSCID");
                            displayObj.padSCID = (String) display.get("PADSCID");
                            fixtureObj.displays.put(Integer.valueOf(displayObj.id), displayObj);
                        }
                        fixtureObj.displayds = new ConcurrentHashMap();
                        JSONArray displaysds = fixture.getJSONArray("DISPLAYDS");
                        for (int k2 = 0; k2 < displaysds.length(); k2++) {
                            JSONObject displayds = displaysds.getJSONObject(k2);
                            PreferencesDisplayDS displaydsObj = new PreferencesDisplayDS();
                            displaydsObj.id = Integer.parseInt((String) displayds.get("ID"));
                            displaydsObj.tag = (String) displayds.get("TAG");
                            displaydsObj.manufacturer = (String) displayds.get("MANUFACTURER");
                            displaydsObj.model = (String) displayds.get("MODEL");
                            displaydsObj.mac = (String) displayds.get("MAC");
                            displaydsObj.code = (String) displayds.get("CODE");
                            displaydsObj.name = (String) displayds.get("NAME");
                            // DISPLAYID is stored as an int link to a display and is not checked
                            // against the fixture's displays.
                            displaydsObj.displayid = Integer.parseInt((String) displayds.get("DISPLAYID"));
                            fixtureObj.displayds.put(Integer.valueOf(displaydsObj.id), displaydsObj);
                        }
                        fixtureIds.add(Integer.valueOf(fixtureObj.id));
                        locObj.fixtures.put(Integer.valueOf(fixtureObj.id), fixtureObj);
                    }
                    locObj.remoteds = new ConcurrentHashMap();
                    JSONArray remoteds = object.getJSONArray("REMOTEDS");
                    for (int j2 = 0; j2 < remoteds.length(); j2++) {
                        JSONObject remoted = remoteds.getJSONObject(j2);
                        PreferencesRemoteDS remotedObj = new PreferencesRemoteDS();
                        remotedObj.id = Integer.parseInt((String) remoted.get("ID"));
                        remotedObj.tag = (String) remoted.get("TAG");
                        remotedObj.manufacturer = (String) remoted.get("MANUFACTURER");
                        remotedObj.model = (String) remoted.get("MODEL");
                        remotedObj.mac = (String) remoted.get("MAC");
                        remotedObj.code = (String) remoted.get("CODE");
                        remotedObj.name = (String) remoted.get("NAME");
                        remotedObj.conf_remotedsman_id = Integer.parseInt((String) remoted.get("C_REMOTEDSMAN_ID"));
                        try {
                            remotedObj.conf_remotedsman = ((String) remoted.get("C_REMOTEDSMAN")).getBytes("UTF-8");
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            remotedObj.conf_remotedsman = new byte[0];
                        }
                        remotedObj.conf_remotedsnoman_id = Integer.parseInt((String) remoted.get("C_REMOTEDSNOMAN_ID"));
                        try {
                            remotedObj.conf_remotedsnoman = ((String) remoted.get("C_REMOTEDSNOMAN")).getBytes("UTF-8");
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            remotedObj.conf_remotedsnoman = new byte[0];
                        }
                        remotedObj.displays = new ConcurrentHashMap();
                        // Remote unit displays are read with every display field except the two
                        // SCID values, while locationsToJson later sends only their IDs.
                        JSONArray remoteddisplays = remoted.getJSONArray("DISPLAY");
                        for (int l = 0; l < remoteddisplays.length(); l++) {
                            JSONObject remoteddisplay = remoteddisplays.getJSONObject(l);
                            PreferencesDisplay remoteddisplayObj = new PreferencesDisplay();
                            remoteddisplayObj.id = Integer.parseInt((String) remoteddisplay.get("ID"));
                            remoteddisplayObj.type = Byte.parseByte((String) remoteddisplay.get("TYPE"));
                            remoteddisplayObj.tag = (String) remoteddisplay.get("TAG");
                            remoteddisplayObj.manufacturer = (String) remoteddisplay.get("MANUFACTURER");
                            remoteddisplayObj.model = (String) remoteddisplay.get("MODEL");
                            remoteddisplayObj.mac = (String) remoteddisplay.get("MAC");
                            remoteddisplayObj.code = (String) remoteddisplay.get("CODE");
                            remoteddisplayObj.name = (String) remoteddisplay.get("NAME");
                            remotedObj.displays.put(Integer.valueOf(remoteddisplayObj.id), remoteddisplayObj);
                        }
                        locObj.remoteds.put(Integer.valueOf(remotedObj.id), remotedObj);
                    }
                    locObj.controllers = new ConcurrentHashMap();
                    JSONArray controllers = object.getJSONArray("CONTROLLER");
                    for (int k3 = 0; k3 < controllers.length(); k3++) {
                        JSONObject controller = controllers.getJSONObject(k3);
                        PreferencesController controllerObj = new PreferencesController();
                        controllerObj.id = Integer.parseInt((String) controller.get("ID"));
                        controllerObj.tag = (String) controller.get("TAG");
                        controllerObj.manufacturer = (String) controller.get("MANUFACTURER");
                        controllerObj.model = (String) controller.get("MODEL");
                        controllerObj.mac = (String) controller.get("MAC");
                        controllerObj.code = (String) controller.get("CODE");
                        controllerObj.name = (String) controller.get("NAME");
                        controllerObj.conf_controllerman_id = Integer.parseInt((String) controller.get("C_CONTROLLERMAN_ID"));
                        try {
                            controllerObj.conf_controllerman = ((String) controller.get("C_CONTROLLERMAN")).getBytes("UTF-8");
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            controllerObj.conf_controllerman = new byte[0];
                        }
                        controllerObj.conf_controllernoman_id = Integer.parseInt((String) controller.get("C_CONTROLLERNOMAN_ID"));
                        try {
                            controllerObj.conf_controllernoman = ((String) controller.get("C_CONTROLLERNOMAN")).getBytes("UTF-8");
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            controllerObj.conf_controllernoman = new byte[0];
                        }
                        locObj.controllers.put(Integer.valueOf(controllerObj.id), controllerObj);
                    }
                    locObj.sensorpads = new ConcurrentHashMap();
                    JSONArray sensorpads = object.getJSONArray("SENSORPAD");
                    for (int i2 = 0; i2 < sensorpads.length(); i2++) {
                        JSONObject sensorpad = sensorpads.getJSONObject(i2);
                        PreferencesSensorPad sensorpadObj = new PreferencesSensorPad();
                        // Unlike most fields, sensor pad values are read through getString, so a
                        // non-string value does not raise ClassCastException here.
                        sensorpadObj.id = Integer.parseInt(sensorpad.getString("ID"));
                        sensorpadObj.SCID = (String) sensorpad.get("SCID");
                        sensorpadObj.ctlSCID = sensorpad.getString("CTLSCID");
                        sensorpadObj.fixtureID = Integer.parseInt(sensorpad.getString("FIXTUREID"));
                        sensorpadObj.displayID = Integer.parseInt(sensorpad.getString("DISPLAYID"));
                        locObj.sensorpads.put(Integer.valueOf(sensorpadObj.id), sensorpadObj);
                    }
                    locObj.requestlog = new ConcurrentHashMap();
                    // REQUESTLOG is required for every location, even when empty. Its entries are
                    // kept locally but are not written back by locationsToJson.
                    JSONArray requestlogs = object.getJSONArray("REQUESTLOG");
                    for (int i3 = 0; i3 < requestlogs.length(); i3++) {
                        JSONObject requestlog = requestlogs.getJSONObject(i3);
                        PreferencesRequestLog requestlogObj = new PreferencesRequestLog();
                        requestlogObj.id = Integer.parseInt((String) requestlog.get("ID"));
                        requestlogObj.mac = (String) requestlog.get("MAC");
                        requestlogObj.filename = (String) requestlog.get("FILENAME");
                        locObj.requestlog.put(Integer.valueOf(requestlogObj.id), requestlogObj);
                    }
                    // A later location with the same id replaces the earlier one.
                    items.put(Integer.valueOf(locObj.id), locObj);
                }
            }
            // A single assignment swaps in the complete map; an empty input array installs an
            // empty map.
            this.locations = items;
            res = true;
        } catch (JSONException e) {
            e.printStackTrace();
            res = false;
        }
        try {
            // If trace creation failed, parseTrace is null and this throws; the exception is only
            // logged.
            parseTrace.stop();
        } catch (Exception e6) {
            Timber.e(e6);
        }
        return res;
    }
}
