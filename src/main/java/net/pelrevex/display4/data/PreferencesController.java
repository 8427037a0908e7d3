package net.pelrevex.display4.data;

import java.io.Serializable;

/**
 * A controller of a location (a MAC starting with "QR" marks the QR-tag controller).
 * Public mutable fields with no checks.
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
}
