package net.pelrevex.display4.manager;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One fixture of a location. The conf_* pairs hold a configuration id and its bytes (UTF-8) for the
 * manager, no-manager and standalone modes, per platform (Android, iOS, BlackBerry, Windows Phone).
 * displays holds data.PreferencesDisplay and displayds PreferencesDisplayDS, keyed by Integer ID.
 */
public class PreferencesFixture implements Serializable {
    private static final long serialVersionUID = 1L;

	public int id;
	public String code;
	public String name;

	public int conf_manager_id;
	public byte[] conf_manager;
	public int conf_nomanager_id;
	public byte[] conf_nomanager;
	public int conf_standalone_id;
	public byte[] conf_standalone;
	public int conf_manager_id_ios;
	public byte[] conf_manager_ios;
	public int conf_nomanager_id_ios;
	public byte[] conf_nomanager_ios;
	public int conf_manager_id_bb;
	public byte[] conf_manager_bb;
	public int conf_nomanager_id_bb;
	public byte[] conf_nomanager_bb;
	public int conf_manager_id_wp;
	public byte[] conf_manager_wp;
	public int conf_nomanager_id_wp;
	public byte[] conf_nomanager_wp;

	public ConcurrentHashMap<Integer, net.pelrevex.display4.data.PreferencesDisplay> displays = new ConcurrentHashMap<>();
	public ConcurrentHashMap<Integer, PreferencesDisplayDS> displayds = new ConcurrentHashMap<>();
	public ConcurrentHashMap<Integer, net.pelrevex.display4.data.PreferencesScheduled> scheduled;
}
