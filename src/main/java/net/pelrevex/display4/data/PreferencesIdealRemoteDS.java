package net.pelrevex.display4.data;

import java.io.Serializable;

/**
 * A remote display of an ideal display set.
 * Public mutable fields with no checks.
 */
public class PreferencesIdealRemoteDS implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public String tag;
    public String manufacturer;
    public String model;
    public String code;
    public String name;
    public String description;
}
