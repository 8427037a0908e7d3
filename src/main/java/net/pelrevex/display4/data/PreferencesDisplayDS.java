package net.pelrevex.display4.data;

import java.io.Serializable;

/**
 * A DS display of a fixture, linked to the display displayid.
 * Public mutable fields with no checks.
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
