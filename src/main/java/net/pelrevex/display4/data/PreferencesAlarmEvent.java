package net.pelrevex.display4.data;

/**
 * State of one condition AlarmService reports to the server log: since when it has been seen
 * (epoch milliseconds, 0 while not seen) and whether its "ON" entry has been sent.
 */
public class PreferencesAlarmEvent {
	public long time;
	public boolean event;
}
