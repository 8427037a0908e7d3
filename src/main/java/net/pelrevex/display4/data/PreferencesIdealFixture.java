package net.pelrevex.display4.data;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A fixture of an ideal display set.
 * Public mutable fields with no checks.
 */
public class PreferencesIdealFixture implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public String code;
    public String name;
    public String description;
    public ConcurrentHashMap<Integer, PreferencesIdealDisplay> displays;
}
