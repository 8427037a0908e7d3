package net.pelrevex.display4.manager;

import java.io.Serializable;

/**
 * A sensor pad (or QR position tag) with SCID, bound through the controller ctlSCID to the display
 * displayID of fixture fixtureID. Public mutable fields with no checks.
 */
public class PreferencesSensorPad implements Serializable {
    private static final long serialVersionUID = 1L;

	public int id;
	public String SCID;
	public String ctlSCID;
	public int fixtureID;
	public int displayID;
}
