package net.pelrevex.display4.data;

import java.io.Serializable;

/**
 * One realtime log entry: an event code, the time in epoch milliseconds and optional text data.
 * PreferencesManager stores these as arrays in PreferenceCache. Public mutable fields with no
 * checks.
 */
public class PreferencesRealtimeLog implements Serializable {
    private static final long serialVersionUID = 1L;

	public int code;
	public long time;
	public String data;
}
