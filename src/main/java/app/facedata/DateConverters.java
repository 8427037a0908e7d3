/*
 * Converts a Date to epoch milliseconds as a boxed Long, and returns null for a null Date.
 */
package app.facedata;

import java.util.Date;

public final class DateConverters {

	public static final DateConverters instance = new DateConverters();

	private DateConverters() {}

	public static final Long toMillis(Date dateObj) {
		if (dateObj != null)
			return Long.valueOf(dateObj.getTime());
		else
			return null;
	}
}
