package net.pelrevex.display4.manager;

import java.io.Serializable;

/**
 * A log file the server asks the device with MAC to upload. Public mutable fields with no checks.
 */
public class PreferencesRequestLog implements Serializable {
    private static final long serialVersionUID = 1L;

	public int id;
	public String mac;
	public String filename;
}
