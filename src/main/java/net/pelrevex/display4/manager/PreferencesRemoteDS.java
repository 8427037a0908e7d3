package net.pelrevex.display4.manager;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A remote digital-signage unit of a location, with its manager / no-manager configurations.
 * displays holds data.PreferencesDisplay keyed by Integer ID.
 */
public class PreferencesRemoteDS implements Serializable {
    private static final long serialVersionUID = 1L;

	public int id;
	public String tag;
	public String manufacturer;
	public String model;
	public String mac;
	public String code;
	public String name;

	public int conf_remotedsman_id;
	public byte[] conf_remotedsman;
	public int conf_remotedsnoman_id;
	public byte[] conf_remotedsnoman;

	public ConcurrentHashMap<Integer, net.pelrevex.display4.data.PreferencesDisplay> displays = new ConcurrentHashMap<>();
}
