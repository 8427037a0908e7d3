package net.pelrevex.display4.manager;

import java.io.Serializable;

/**
 * A digital-signage display of a fixture, tied to the display with ID displayid. Public mutable
 * fields with no checks.
 */
public class PreferencesDisplayDS implements Serializable {
    private static final long serialVersionUID = 1L;

	public int id;
	public String tag;
	public String manufacturer;
	public String model;
	public String mac;
	public String code;
	public String name;
	public int displayid;
}
