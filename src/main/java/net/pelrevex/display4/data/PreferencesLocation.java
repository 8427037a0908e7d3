package net.pelrevex.display4.data;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One location as enrolment_info returns it (EnrolmentActivity parses it, edits it and sends it
 * back with enrolment_update). The maps are keyed by the Integer ID of their entries; skus by the
 * SKU option position, 0 being the no-SKU entry.
 * Public mutable fields with no checks.
 */
public class PreferencesLocation implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public String key;
    public String code;
    public String name;
    public String address;
    public int version;
    public int version_curr;
    public ConcurrentHashMap<Integer, PreferencesFixture> fixtures;
    public ConcurrentHashMap<Integer, PreferencesRemoteDS> remoteds;
    public ConcurrentHashMap<Integer, PreferencesController> controllers;
    public ConcurrentHashMap<Integer, PreferencesSensorPad> sensorpads;
    public ConcurrentHashMap<Integer, PreferencesSKU> skus;
    public PreferencesQR qr;
    public PreferencesIdeal qrcampaign;
    public PreferencesIdeal ideal;
    public int dds;
    public String permissions;
}
