package net.pelrevex.display4.data;

import java.io.Serializable;

/**
 * A scheduled enrolment of a device onto the display displayid.
 * Public mutable fields with no checks.
 */
public class PreferencesScheduled implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public String tag;
    public String manufacturer;
    public String model;
    public String mac;
    public String code;
    public String name;
    public int displayid;
    public byte type;
    public String sku;
}
