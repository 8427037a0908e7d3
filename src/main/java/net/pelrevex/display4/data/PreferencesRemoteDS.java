package net.pelrevex.display4.data;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A remote display of a location with the ids of its displays.
 * Public mutable fields with no checks.
 */
public class PreferencesRemoteDS implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public String tag;
    public String manufacturer;
    public String model;
    public String mac;
    public String code;
    public String name;
    public ConcurrentHashMap<Integer, PreferencesDisplay> displays;
}
