package net.pelrevex.display4.manager;

import java.io.Serializable;

/**
 * A controller of a location (for instance the QR tag controller, whose MAC starts with "QR"), with
 * its manager / no-manager configurations. Public mutable fields with no checks.
 */
public class PreferencesController implements Serializable {
    private static final long serialVersionUID = 1L;

	public int id;
	public String tag;
	public String manufacturer;
	public String model;
	public String mac;
	public String code;
	public String name;

	public int conf_controllerman_id;
	public byte[] conf_controllerman;
	public int conf_controllernoman_id;
	public byte[] conf_controllernoman;
}
