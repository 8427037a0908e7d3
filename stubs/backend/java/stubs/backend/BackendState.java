/*
 * Stand-in for the vendor backend, written for local runs and tests only. It is not the vendor's
 * server: it holds the locations, fixtures, displays and enrolment codes loaded from
 * stubs/backend/backend-data.json in memory and changes them as the app's requests arrive.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The backend's data and what each request does to it. Every public method is synchronized, so
 * the server threads and a test thread see one consistent state.
 *
 * Locations are kept in the wire form the app parses: ids, versions and codes are JSON strings
 * (the app casts them with (String) and parseInt). Fields the data file leaves out are filled with
 * defaults on load, so both the enrolment_info parser and LocationSync.parseLocations accept them.
 */
public class BackendState {

    static final String NO_MAC = "000000000000";

    // field name, default value; "ID" entries without a value get a fresh id
    private static final String[] LOCATION_FIELDS = {"KEY", "", "CODE", "", "NAME", "", "ADDRESS", "",
            "ACCESS", "1", "VER", "1", "C_REMOTEDS_ID", "0", "C_REMOTEDS", "", "C_CONTROLLERMAN_ID", "0",
            "C_CONTROLLERMAN", "", "C_CONTROLLERNOMAN_ID", "0", "C_CONTROLLERNOMAN", ""};
    private static final String[] FIXTURE_FIELDS = {"CODE", "", "NAME", "",
            "C_MANAGER_ID", "0", "C_MANAGER", "", "C_NOMANAGER_ID", "0", "C_NOMANAGER", "",
            "C_STANDALONE_ID", "0", "C_STANDALONE", "",
            "C_MANAGER_ID_IOS", "0", "C_MANAGER_IOS", "", "C_NOMANAGER_ID_IOS", "0", "C_NOMANAGER_IOS", "",
            "C_MANAGER_ID_BB", "0", "C_MANAGER_BB", "", "C_NOMANAGER_ID_BB", "0", "C_NOMANAGER_BB", "",
            "C_MANAGER_ID_WP", "0", "C_MANAGER_WP", "", "C_NOMANAGER_ID_WP", "0", "C_NOMANAGER_WP", ""};
    private static final String[] DISPLAY_FIELDS = {"TYPE", "1", "TAG", "", "MANUFACTURER", "", "MODEL", "",
            "MAC", NO_MAC, "CODE", "", "NAME", "", "SKU", "", "MODELNAME", "", "CTLSCID", NO_MAC,
            "PADSCID", NO_MAC, "POLICY_ID", ""};
    private static final String[] DISPLAYDS_FIELDS = {"TAG", "", "MANUFACTURER", "", "MODEL", "", "MAC", NO_MAC,
            "CODE", "", "NAME", "", "DISPLAYID", "0"};
    private static final String[] SCHEDULED_FIELDS = {"TAG", "", "MANUFACTURER", "", "MODEL", "", "MAC", NO_MAC,
            "CODE", "", "NAME", "", "DISPLAYID", "0", "TYPE", "1", "SKU", ""};
    private static final String[] REMOTEDS_FIELDS = {"TAG", "", "MANUFACTURER", "", "MODEL", "", "MAC", NO_MAC,
            "CODE", "", "NAME", "", "C_REMOTEDSMAN_ID", "0", "C_REMOTEDSMAN", "",
            "C_REMOTEDSNOMAN_ID", "0", "C_REMOTEDSNOMAN", ""};
    private static final String[] CONTROLLER_FIELDS = {"TAG", "", "MANUFACTURER", "", "MODEL", "", "MAC", NO_MAC,
            "CODE", "", "NAME", "", "C_CONTROLLERMAN_ID", "0", "C_CONTROLLERMAN", "",
            "C_CONTROLLERNOMAN_ID", "0", "C_CONTROLLERNOMAN", ""};
    private static final String[] SENSORPAD_FIELDS = {"FIXTUREID", "0", "DISPLAYID", "0", "SCID", "", "CTLSCID", ""};
    private static final String[] SKU_FIELDS = {"SKU", "", "NAME", "", "BRAND", "", "MODEL", ""};
    private static final String[] REQUESTLOG_FIELDS = {"MAC", "", "FILENAME", ""};

    // fields a device may change on a display, DS display, remote display, controller or schedule
    private static final String[] DEVICE_FIELDS = {"TAG", "MANUFACTURER", "MODEL", "MAC", "TYPE", "SKU",
            "POLICY_ID", "CTLSCID", "PADSCID", "DISPLAYID"};
    private static final String[] PAD_FIELDS = {"FIXTUREID", "DISPLAYID", "SCID", "CTLSCID"};

    private final Map<Integer, JsonObject> locations = new LinkedHashMap<>();
    private final List<JsonObject> enrolments = new ArrayList<>();
    private final List<String> provisionedModels = new ArrayList<>();
    private boolean provisioningEnabled = true;
    private final Set<String> socketApiKeys = new LinkedHashSet<>();
    private final Map<String, String> socketTokens = new LinkedHashMap<>();
    private final List<JsonObject> requests = new ArrayList<>();
    private final List<JsonObject> clientAlerts = new ArrayList<>();
    private final List<JsonObject> campaignReports = new ArrayList<>();
    private final List<JsonObject> pushes = new ArrayList<>();
    // campaigns assigned to a location, in the wire form the app reads, with their LOCATIONKEY
    private final List<JsonObject> campaigns = new ArrayList<>();
    private int nextId = 1;

    /**
     * Reads the data file: "locations" (LOCATION objects as the app reads them), "enrolments"
     * ({CODE, LOCATIONID, ECODE_HASH, MANAGER_HASH}), "provisioning" ({ENABLED, MODELS}) and
     * "socketApiKeys" (accepted Bearer keys; empty accepts any).
     */
    public static BackendState load(File dataFile) throws IOException {
        String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
        return new BackendState(JsonParser.parseString(text).getAsJsonObject());
    }

    public BackendState(JsonObject data) {
        JsonArray locs = array(data, "locations");
        nextId = maxId(locs) + 1;
        for (JsonElement e : locs) {
            JsonObject loc = e.getAsJsonObject().deepCopy();
            normalizeLocation(loc);
            locations.put(Integer.parseInt(str(loc, "ID")), loc);
        }
        for (JsonElement e : array(data, "enrolments")) {
            JsonObject en = e.getAsJsonObject().deepCopy();
            String code = str(en, "CODE");
            if (str(en, "ECODE_HASH").isEmpty())
                en.addProperty("ECODE_HASH", sha256Hex("ecode:" + code));
            if (str(en, "MANAGER_HASH").isEmpty())
                en.addProperty("MANAGER_HASH", sha256Hex("manager:" + code));
            enrolments.add(en);
        }
        JsonObject prov = data.has("provisioning") ? data.getAsJsonObject("provisioning") : new JsonObject();
        provisioningEnabled = !prov.has("ENABLED") || prov.get("ENABLED").getAsBoolean();
        for (JsonElement e : array(prov, "MODELS"))
            provisionedModels.add(e.getAsString());
        for (JsonElement e : array(data, "socketApiKeys"))
            socketApiKeys.add(e.getAsString());
        for (JsonElement e : array(data, "campaigns"))
            campaigns.add(e.getAsJsonObject().deepCopy());
    }

    // ---- pelrevex/api/?_op=campaign_info ----

    /**
     * The campaigns assigned to the location whose KEY the request names:
     * {SUCCESS, CAMPAIGNS: [campaign objects without their LOCATIONKEY]}.
     */
    public synchronized JsonObject campaignInfo(JsonObject req) {
        record("campaign_info", req);
        String key = str(req, "KEY");
        JsonArray list = new JsonArray();
        for (JsonObject c : campaigns) {
            if (!key.isEmpty() && key.equals(str(c, "LOCATIONKEY"))) {
                JsonObject copy = c.deepCopy();
                copy.remove("LOCATIONKEY");
                list.add(copy);
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("SUCCESS", true);
        reply.add("CAMPAIGNS", list);
        return reply;
    }

    /**
     * Assigns a campaign to the location with this KEY, replacing the one with the same
     * CampaignID there.
     */
    public synchronized void assignCampaign(String locationKey, JsonObject campaign) {
        JsonObject c = campaign.deepCopy();
        c.addProperty("LOCATIONKEY", locationKey);
        campaigns.removeIf(o -> locationKey.equals(str(o, "LOCATIONKEY"))
                && str(o, "CampaignID").equals(str(c, "CampaignID")));
        campaigns.add(c);
    }

    // ---- pelrevex/api/?_op=enrolment_info and the Retrofit codeEnrol ----

    public synchronized JsonObject enrolmentInfo(JsonObject req) {
        record("enrolment_info", req);
        JsonObject reply = new JsonObject();
        JsonObject en = findEnrolment(field(req, "ENROLMENTCODE"));
        if (en == null) {
            reply.addProperty("SUCCESS", false);
            reply.addProperty("ERROR", "unknown enrolment code");
            return reply;
        }
        reply.addProperty("SUCCESS", true);
        reply.add("LOCATION", locationArray(en));
        return reply;
    }

    public synchronized JsonObject codeEnrol(JsonObject req) {
        record("codeEnrol", req);
        JsonObject reply = new JsonObject();
        JsonObject payload = new JsonObject();
        JsonObject en = findEnrolment(field(req, "ENROLMENTCODE"));
        reply.addProperty("SUCCESS", en != null);
        payload.addProperty("success", en != null);
        payload.addProperty("errorMessages", en != null ? "" : "unknown enrolment code");
        if (en != null)
            reply.add("LOCATION", locationArray(en));
        reply.add("PAYLOAD", payload);
        return reply;
    }

    // ---- pelrevex/api/?_op=enrolment_update and the Retrofit updateEnrollment ----

    /**
     * Applies the device fields of LOCATION[0] to the stored location when its VER is the stored
     * version, and raises the version by one when anything changed.
     */
    public synchronized JsonObject enrolmentUpdate(JsonObject req) {
        record("enrolment_update", req);
        JsonObject reply = new JsonObject();
        JsonObject en = findEnrolment(field(req, "ENROLMENTCODE"));
        JsonElement inLocs = member(req, "LOCATION");
        JsonObject loc = en != null ? locations.get(toInt(str(en, "LOCATIONID"), -1)) : null;
        String error = null;
        JsonObject in = null;
        if (loc == null)
            error = "unknown enrolment code";
        else if (inLocs == null || !inLocs.isJsonArray() || inLocs.getAsJsonArray().size() == 0)
            error = "no LOCATION sent";
        else {
            in = inLocs.getAsJsonArray().get(0).getAsJsonObject();
            if (!str(loc, "ID").equals(str(in, "ID")))
                error = "LOCATION does not belong to the enrolment code";
            else if (toInt(str(in, "VER"), -1) != version(loc))
                error = "version conflict";
        }
        if (error != null) {
            reply.addProperty("SUCCESS", false);
            reply.addProperty("ERROR", error);
            if (loc != null)
                reply.addProperty("VER", str(loc, "VER"));
            return reply;
        }
        if (applyDevices(loc, in))
            bump(loc);
        reply.addProperty("SUCCESS", true);
        reply.addProperty("ECODE_HASH", str(en, "ECODE_HASH"));
        reply.addProperty("MANAGER_HASH", str(en, "MANAGER_HASH"));
        reply.addProperty("TIMESTAMP", System.currentTimeMillis() / 1000);
        reply.addProperty("VER", str(loc, "VER"));
        return reply;
    }

    // ---- pelrevex/api/manager-location10.php (LocationSync) ----

    /**
     * HASH must be the ECODE_HASH or MANAGER_HASH of an enrolment; FILTER above 0 keeps that
     * location only. A sent location with VERCURR above VER and VER equal to the stored version is
     * applied; any other sent version is a conflict and only gets the stored state back.
     */
    public synchronized JsonObject managerLocation(JsonObject req) {
        record("manager-location10", req);
        JsonObject reply = new JsonObject();
        String hash = field(req, "HASH");
        int filter = toInt(field(req, "FILTER"), 0);
        Set<Integer> allowed = new LinkedHashSet<>();
        for (JsonObject en : enrolments) {
            if (!hash.isEmpty() && (hash.equalsIgnoreCase(str(en, "ECODE_HASH")) || hash.equalsIgnoreCase(str(en, "MANAGER_HASH"))))
                allowed.add(toInt(str(en, "LOCATIONID"), -1));
        }
        if (allowed.isEmpty()) {
            reply.addProperty("STATUS", "DENIED");
            reply.addProperty("MESSAGE", "unknown HASH");
            return reply;
        }
        if (filter > 0)
            allowed.retainAll(Set.of(filter));

        boolean update = false;
        Set<Integer> seen = new LinkedHashSet<>();
        JsonArray conflicts = new JsonArray();
        JsonElement inLocs = member(req, "LOCATION");
        if (inLocs != null && inLocs.isJsonArray()) {
            for (JsonElement e : inLocs.getAsJsonArray()) {
                JsonObject in = e.getAsJsonObject();
                int id = toInt(str(in, "ID"), -1);
                JsonObject loc = locations.get(id);
                if (loc == null || !allowed.contains(id))
                    continue;
                seen.add(id);
                int ver = toInt(str(in, "VER"), -1);
                int verCurr = toInt(str(in, "VERCURR"), ver);
                if (ver != version(loc)) {
                    conflicts.add(String.valueOf(id));
                    update = true;
                } else if (verCurr > ver) {
                    if (applyDevices(loc, in))
                        bump(loc);
                    update = true;
                }
            }
        }
        if (!seen.containsAll(allowed))
            update = true;

        JsonArray out = new JsonArray();
        for (Integer id : allowed) {
            if (locations.containsKey(id))
                out.add(locations.get(id).deepCopy());
        }
        reply.addProperty("STATUS", "OK");
        reply.addProperty("UPDATE", update ? 1 : 0);
        reply.add("LOCATION", out);
        if (conflicts.size() > 0)
            reply.add("CONFLICT", conflicts);
        return reply;
    }

    // ---- MainViewModel.swapDeviceScheduler: enrollment-swap-external ----

    /**
     * Moves the device scheduled for DISPLAYID onto that display and drops the schedule entry.
     */
    public synchronized JsonObject swapScheduler(JsonObject req) {
        record("enrollment-swap-external", req);
        JsonObject reply = new JsonObject();
        JsonObject en = findEnrolment(field(req, "ENROLMENTCODE"));
        JsonObject loc = en != null ? locations.get(toInt(str(en, "LOCATIONID"), -1)) : null;
        String displayId = field(req, "DISPLAYID");
        JsonObject display = null, sched = null;
        JsonArray schedList = null;
        if (loc != null) {
            for (JsonElement f : loc.getAsJsonArray("FIXTURE")) {
                JsonObject fixture = f.getAsJsonObject();
                JsonObject d = findById(fixture.getAsJsonArray("DISPLAY"), displayId);
                if (d == null)
                    continue;
                display = d;
                schedList = fixture.getAsJsonArray("SCHEDULED");
                for (JsonElement s : schedList) {
                    if (displayId.equals(str(s.getAsJsonObject(), "DISPLAYID")))
                        sched = s.getAsJsonObject();
                }
            }
        }
        if (display == null || sched == null) {
            reply.addProperty("success", false);
            reply.addProperty("message", loc == null ? "unknown enrolment code" : "no device scheduled for display " + displayId);
            return reply;
        }
        copyFields(sched, display, "TAG", "MANUFACTURER", "MODEL", "MAC", "TYPE", "SKU");
        schedList.remove(sched);
        bump(loc);
        JsonObject result = new JsonObject();
        result.addProperty("success", true);
        result.addProperty("ecodeHash", str(en, "ECODE_HASH"));
        result.addProperty("managerHash", str(en, "MANAGER_HASH"));
        reply.addProperty("success", true);
        reply.addProperty("message", "Device swapped onto display " + displayId);
        reply.add("result", result);
        return reply;
    }

    // ---- recorded calls ----

    public synchronized JsonObject clientAlert(JsonObject req) {
        record("clientalert", req);
        clientAlerts.add(req.deepCopy());
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "OK");
        return reply;
    }

    public synchronized JsonObject campaignReport(JsonObject req) {
        record("conscampaignreport", req);
        int count = 0;
        JsonElement reports = member(req, "REPORTS");
        if (reports != null && reports.isJsonArray()) {
            for (JsonElement e : reports.getAsJsonArray()) {
                campaignReports.add(e.getAsJsonObject().deepCopy());
                ++count;
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("SUCCESS", true);
        reply.addProperty("COUNT", count);
        return reply;
    }

    public synchronized JsonObject getProvisioned(JsonObject req) {
        record("get_provisioned", req);
        JsonObject reply = new JsonObject();
        JsonArray models = new JsonArray();
        for (String m : provisionedModels)
            models.add(m);
        reply.addProperty("SUCCESS", provisioningEnabled);
        reply.add("MODELS", models);
        return reply;
    }

    /**
     * True when the Authorization header carries an accepted "Bearer key", or when no keys are
     * configured.
     */
    public synchronized boolean acceptsSocketKey(String authorization) {
        if (socketApiKeys.isEmpty())
            return true;
        if (authorization == null || !authorization.startsWith("Bearer "))
            return false;
        return socketApiKeys.contains(authorization.substring(7).trim());
    }

    /**
     * Issues a token for deviceId; null when deviceId is missing.
     */
    public synchronized JsonObject socketToken(JsonObject req) {
        record("socket-token", req);
        String deviceId = field(req, "deviceId");
        if (deviceId.isEmpty())
            return null;
        String token = UUID.randomUUID().toString();
        socketTokens.put(token, deviceId);
        JsonObject reply = new JsonObject();
        reply.addProperty("token", token);
        reply.addProperty("expiresIn", 3600);
        return reply;
    }

    public synchronized JsonObject sendPush(JsonObject req) {
        record("sendPushToDevice", req);
        JsonObject reply = new JsonObject();
        if (field(req, "to").isEmpty()) {
            reply.addProperty("status", "error");
            reply.addProperty("http_code", 400);
            reply.addProperty("response", "missing target");
            return reply;
        }
        pushes.add(req.deepCopy());
        JsonObject response = new JsonObject();
        response.addProperty("message_id", "push-" + pushes.size());
        reply.addProperty("status", "success");
        reply.addProperty("http_code", 200);
        reply.add("response", response);
        return reply;
    }

    // ---- accessors for tests ----

    public synchronized List<JsonObject> getClientAlerts() {
        return copies(clientAlerts);
    }

    public synchronized List<JsonObject> getCampaignReports() {
        return copies(campaignReports);
    }

    public synchronized List<JsonObject> getPushes() {
        return copies(pushes);
    }

    /**
     * Request bodies received for one operation name, oldest first: enrolment_info,
     * enrolment_update, codeEnrol, clientalert, manager-location10, get_provisioned,
     * conscampaignreport, socket-token, sendPushToDevice, enrollment-swap-external, campaign_info.
     */
    public synchronized List<JsonObject> getRequests(String op) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : requests) {
            if (op.equals(str(r, "OP")))
                out.add(r.getAsJsonObject("BODY").deepCopy());
        }
        return out;
    }

    /**
     * A copy of the stored location, or null.
     */
    public synchronized JsonObject getLocation(int id) {
        JsonObject loc = locations.get(id);
        return loc != null ? loc.deepCopy() : null;
    }

    public synchronized int getLocationVersion(int id) {
        JsonObject loc = locations.get(id);
        return loc != null ? version(loc) : -1;
    }

    /**
     * The enrolment entry ({CODE, LOCATIONID, ECODE_HASH, MANAGER_HASH}) a code resolves to, or
     * null.
     */
    public synchronized JsonObject getEnrolment(String code) {
        JsonObject en = findEnrolment(code);
        return en != null ? en.deepCopy() : null;
    }

    /**
     * The deviceId a socket token was issued to, or null.
     */
    public synchronized String getSocketTokenDevice(String token) {
        return socketTokens.get(token);
    }

    // ---- helpers ----

    private void record(String op, JsonObject body) {
        JsonObject r = new JsonObject();
        r.addProperty("OP", op);
        r.add("BODY", body.deepCopy());
        requests.add(r);
    }

    /**
     * Accepts the code as typed, cut like EnrolmentActivity cuts it (10 characters, or 64 for a
     * hash), and the 64-character SHA-256 of locationId + code + locationId that "enrol other
     * device" sends.
     */
    private JsonObject findEnrolment(String code) {
        if (code == null)
            return null;
        code = code.trim();
        if (code.isEmpty())
            return null;
        String cut = code.length() >= 64 ? code.substring(0, 64) : code.length() > 10 ? code.substring(0, 10) : code;
        for (JsonObject en : enrolments) {
            String c = str(en, "CODE");
            if (c.equalsIgnoreCase(code) || c.equalsIgnoreCase(cut))
                return en;
            String locId = str(en, "LOCATIONID");
            if (cut.length() == 64 && cut.equalsIgnoreCase(sha256Hex(locId + c + locId)))
                return en;
        }
        return null;
    }

    private JsonArray locationArray(JsonObject en) {
        JsonArray arr = new JsonArray();
        JsonObject loc = locations.get(toInt(str(en, "LOCATIONID"), -1));
        if (loc != null) {
            JsonObject copy = loc.deepCopy();
            copy.addProperty("ECODE_HASH", str(en, "ECODE_HASH"));
            arr.add(copy);
        }
        return arr;
    }

    /**
     * Copies the device fields the app sends onto the stored entries with the same ID. SCHEDULED
     * and SENSORPAD lists are replaced by the sent ones; entries with ID 0 get a new id. Returns
     * whether anything changed.
     */
    private boolean applyDevices(JsonObject loc, JsonObject in) {
        boolean changed = false;
        for (JsonObject f : objects(in, "FIXTURE")) {
            JsonObject fixture = findById(loc.getAsJsonArray("FIXTURE"), str(f, "ID"));
            if (fixture == null)
                continue;
            for (JsonObject d : objects(f, "DISPLAY")) {
                JsonObject display = findById(fixture.getAsJsonArray("DISPLAY"), str(d, "ID"));
                if (display != null)
                    changed |= copyFields(d, display, DEVICE_FIELDS);
            }
            for (JsonObject d : objects(f, "DISPLAYDS")) {
                JsonObject display = findById(fixture.getAsJsonArray("DISPLAYDS"), str(d, "ID"));
                if (display != null)
                    changed |= copyFields(d, display, DEVICE_FIELDS);
            }
            if (member(f, "SCHEDULED") != null) {
                JsonArray list = replaceList(fixture.getAsJsonArray("SCHEDULED"), objects(f, "SCHEDULED"), DEVICE_FIELDS, SCHEDULED_FIELDS);
                for (JsonElement s : list) {
                    // a new schedule entry takes the code and name of its display
                    JsonObject sched = s.getAsJsonObject();
                    JsonObject display = findById(fixture.getAsJsonArray("DISPLAY"), str(sched, "DISPLAYID"));
                    if (display != null && str(sched, "CODE").isEmpty()) {
                        sched.addProperty("CODE", str(display, "CODE"));
                        sched.addProperty("NAME", str(display, "NAME"));
                    }
                }
                changed |= !list.equals(fixture.get("SCHEDULED"));
                fixture.add("SCHEDULED", list);
            }
        }
        for (JsonObject r : objects(in, "REMOTEDS")) {
            JsonObject remote = findById(loc.getAsJsonArray("REMOTEDS"), str(r, "ID"));
            if (remote != null)
                changed |= copyFields(r, remote, "TAG", "MANUFACTURER", "MODEL", "MAC");
        }
        for (JsonObject c : objects(in, "CONTROLLER")) {
            JsonObject controller = findById(loc.getAsJsonArray("CONTROLLER"), str(c, "ID"));
            if (controller != null)
                changed |= copyFields(c, controller, "TAG", "MANUFACTURER", "MODEL", "MAC");
        }
        if (member(in, "SENSORPAD") != null) {
            JsonArray list = replaceList(loc.getAsJsonArray("SENSORPAD"), objects(in, "SENSORPAD"), PAD_FIELDS, SENSORPAD_FIELDS);
            changed |= !list.equals(loc.get("SENSORPAD"));
            loc.add("SENSORPAD", list);
        }
        return changed;
    }

    private JsonArray replaceList(JsonArray old, List<JsonObject> sent, String[] fields, String[] defaults) {
        JsonArray out = new JsonArray();
        for (JsonObject item : sent) {
            JsonObject existing = toInt(str(item, "ID"), 0) > 0 ? findById(old, str(item, "ID")) : null;
            JsonObject entry = existing != null ? existing.deepCopy() : new JsonObject();
            if (existing == null)
                entry.addProperty("ID", String.valueOf(nextId++));
            copyFields(item, entry, fields);
            fill(entry, defaults);
            out.add(entry);
        }
        return out;
    }

    private static boolean copyFields(JsonObject from, JsonObject to, String... fields) {
        boolean changed = false;
        for (String f : fields) {
            JsonElement v = from.get(f);
            if (v == null || !(v.isJsonNull() || v.isJsonPrimitive()))
                continue;
            String s = v.isJsonNull() ? "" : v.getAsString();
            if (!to.has(f) || !s.equals(str(to, f))) {
                to.addProperty(f, s);
                changed = true;
            }
        }
        return changed;
    }

    private void bump(JsonObject loc) {
        loc.addProperty("VER", String.valueOf(version(loc) + 1));
        loc.addProperty("VERDATE", now());
    }

    private static int version(JsonObject loc) {
        return toInt(str(loc, "VER"), 0);
    }

    private void normalizeLocation(JsonObject loc) {
        fill(loc, LOCATION_FIELDS);
        if (!loc.has("VERDATE"))
            loc.addProperty("VERDATE", now());
        if (!loc.has("HIDETAG"))
            loc.addProperty("HIDETAG", false);
        for (JsonObject f : list(loc, "FIXTURE")) {
            fill(f, FIXTURE_FIELDS);
            for (JsonObject d : list(f, "DISPLAY"))
                fill(d, DISPLAY_FIELDS);
            for (JsonObject d : list(f, "DISPLAYDS"))
                fill(d, DISPLAYDS_FIELDS);
            for (JsonObject d : list(f, "SCHEDULED"))
                fill(d, SCHEDULED_FIELDS);
        }
        for (JsonObject r : list(loc, "REMOTEDS")) {
            fill(r, REMOTEDS_FIELDS);
            for (JsonObject d : list(r, "DISPLAY"))
                fill(d, DISPLAY_FIELDS);
        }
        for (JsonObject c : list(loc, "CONTROLLER"))
            fill(c, CONTROLLER_FIELDS);
        for (JsonObject p : list(loc, "SENSORPAD"))
            fill(p, SENSORPAD_FIELDS);
        for (JsonObject s : list(loc, "SKU"))
            fill(s, SKU_FIELDS, false);
        for (JsonObject r : list(loc, "REQUESTLOG"))
            fill(r, REQUESTLOG_FIELDS);
        list(loc, "CAMPAIGNS");
    }

    /**
     * Adds missing fields with their defaults, gives a missing ID a fresh one and turns every
     * number into a string, as the app's parsers expect (SKU entries carry no ID).
     */
    private void fill(JsonObject o, String[] defaults) {
        fill(o, defaults, true);
    }

    private void fill(JsonObject o, String[] defaults, boolean withId) {
        if (withId && (!o.has("ID") || o.get("ID").isJsonNull()))
            o.addProperty("ID", String.valueOf(nextId++));
        for (int i = 0; i < defaults.length; i += 2) {
            if (!o.has(defaults[i]) || o.get(defaults[i]).isJsonNull())
                o.addProperty(defaults[i], defaults[i + 1]);
        }
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            JsonElement v = e.getValue();
            if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber())
                e.setValue(new JsonPrimitive(v.getAsString()));
        }
    }

    /**
     * The array member key of o as objects, created empty when missing.
     */
    private static List<JsonObject> list(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonArray())
            o.add(key, new JsonArray());
        return objects(o, key);
    }

    private static List<JsonObject> objects(JsonObject o, String key) {
        List<JsonObject> out = new ArrayList<>();
        JsonElement arr = member(o, key);
        if (arr != null && arr.isJsonArray()) {
            for (JsonElement e : arr.getAsJsonArray()) {
                if (e.isJsonObject())
                    out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    private static JsonObject findById(JsonArray arr, String id) {
        if (arr == null || id.isEmpty())
            return null;
        for (JsonElement e : arr) {
            if (e.isJsonObject() && id.equals(str(e.getAsJsonObject(), "ID")))
                return e.getAsJsonObject();
        }
        return null;
    }

    /**
     * The member named key, matched exactly first and then ignoring case, so the Retrofit DTOs and
     * the hand-built org.json bodies are read alike.
     */
    static JsonElement member(JsonObject o, String key) {
        if (o.has(key))
            return o.get(key);
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            if (e.getKey().equalsIgnoreCase(key))
                return e.getValue();
        }
        return null;
    }

    /**
     * A request field as text; "" when missing, null or not a plain value.
     */
    static String field(JsonObject o, String key) {
        JsonElement v = member(o, key);
        return v != null && v.isJsonPrimitive() ? v.getAsString().trim() : "";
    }

    private static String str(JsonObject o, String key) {
        JsonElement v = o.get(key);
        return v != null && v.isJsonPrimitive() ? v.getAsString() : "";
    }

    private static JsonArray array(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static int toInt(String s, int fallback) {
        try {
            return (int) Double.parseDouble(s.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private static int maxId(JsonElement e) {
        int max = 0;
        if (e.isJsonArray()) {
            for (JsonElement c : e.getAsJsonArray())
                max = Math.max(max, maxId(c));
        } else if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> c : e.getAsJsonObject().entrySet()) {
                if (c.getKey().equals("ID") && c.getValue().isJsonPrimitive())
                    max = Math.max(max, toInt(c.getValue().getAsString(), 0));
                else
                    max = Math.max(max, maxId(c.getValue()));
            }
        }
        return max;
    }

    private static List<JsonObject> copies(List<JsonObject> src) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : src)
            out.add(o.deepCopy());
        return out;
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    static String sha256Hex(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest(text.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02X", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
