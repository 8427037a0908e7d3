package net.pelrevex.display4.data;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An ideal display set (PCAMPAIGN, or the QR campaign's): strict sets only keep the preselected
 * fixture.
 * Public mutable fields with no checks.
 */
public class PreferencesIdeal implements Serializable {
    private static final long serialVersionUID = 1L;

    public boolean strict;
    public ConcurrentHashMap<Integer, PreferencesIdealFixture> fixtures;
    public ConcurrentHashMap<Integer, PreferencesIdealRemoteDS> remoteds;
}
