package net.pelrevex.display4.data;

import java.io.Serializable;

/**
 * A display of an ideal display set, with the brand and model meant for it.
 * Public mutable fields with no checks.
 */
public class PreferencesIdealDisplay implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public byte type;
    public String tag;
    public String manufacturer;
    public String model;
    public String code;
    public String name;
    public String modelname;
    public String description;
}
