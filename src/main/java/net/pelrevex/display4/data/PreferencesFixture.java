package net.pelrevex.display4.data;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One fixture of an enrolment location: its displays, DS displays and scheduled entries, keyed by
 * ID.
 * Public mutable fields with no checks.
 */
public class PreferencesFixture implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public String code;
    public String name;
    public ConcurrentHashMap<Integer, PreferencesDisplay> displays;
    public ConcurrentHashMap<Integer, PreferencesDisplayDS> displayds;
    public ConcurrentHashMap<Integer, PreferencesScheduled> scheduled;
}
