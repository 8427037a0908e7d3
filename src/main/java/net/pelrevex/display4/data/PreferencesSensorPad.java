package net.pelrevex.display4.data;

import java.io.Serializable;

/**
 * A sensor pad or QR position tag SCID, bound through the controller ctlSCID to display displayID
 * of fixture fixtureID.
 * Public mutable fields with no checks.
 */
public class PreferencesSensorPad implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public String SCID;
    public String ctlSCID;
    public int fixtureID;
    public int displayID;
}
