package net.pelrevex.display4.manager;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One location as LocationSync parses it from the server's LOCATION array. Public mutable fields
 * with no checks. The maps are keyed by the Integer ID of their entries: fixtures holds
 * PreferencesFixture, remoteds PreferencesRemoteDS, controllers PreferencesController, sensorpads
 * PreferencesSensorPad and requestlog PreferencesRequestLog.
 */
public class PreferencesLocation implements Serializable {
    private static final long serialVersionUID = 1L;

	public int id;
	public String key;
	public String code;
	public String name;
	public String address;
	public int access;

	/**
	 * version is the server's VER; version_curr is raised by local changes and sent back as VERCURR.
	 */
	public int version;
	public int version_curr;
	/**
	 * VERDATE as epoch milliseconds (UTC).
	 */
	public long version_date;

	public int conf_remoteds_id;
	public byte[] conf_remoteds;
	public int conf_controllerman_id;
	public byte[] conf_controllerman;
	public int conf_controllernoman_id;
	public byte[] conf_controllernoman;

	public ConcurrentHashMap<Integer, PreferencesFixture> fixtures = new ConcurrentHashMap<>();
	public ConcurrentHashMap<Integer, PreferencesRemoteDS> remoteds = new ConcurrentHashMap<>();
	public ConcurrentHashMap<Integer, PreferencesController> controllers = new ConcurrentHashMap<>();
	public ConcurrentHashMap<Integer, PreferencesSensorPad> sensorpads = new ConcurrentHashMap<>();
	public ConcurrentHashMap requestlog = new ConcurrentHashMap();

	/** What enrolment_info adds: the SKU options keyed by position (0 is no SKU), the QR tag, campaigns and permissions. */
	public ConcurrentHashMap<Integer, net.pelrevex.display4.data.PreferencesSKU> skus;
	public net.pelrevex.display4.data.PreferencesQR qr;
	public net.pelrevex.display4.data.PreferencesIdeal qrcampaign;
	public net.pelrevex.display4.data.PreferencesIdeal ideal;
	public int dds;
	public String permissions;
}
