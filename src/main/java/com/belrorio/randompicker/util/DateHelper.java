/*
 * Formats a millisecond timestamp with the default locale's date-time style, returning an empty
 * string for zero, negative or unformattable values.
 */
package com.belrorio.randompicker.util;

import java.text.DateFormat;
import java.util.Date;

public class DateHelper {

	public static String getDateTime(long timestamp) {
		String dateTime = "";
		if (timestamp <= 0) {
			return dateTime;
		}

		try {
			Date dateFull = new Date();
			dateFull.setTime(timestamp);

			DateFormat dateFormat = DateFormat.getDateTimeInstance();
			dateTime = dateFormat.format(dateFull);
		}
		catch (Exception ignore) {
		}

		return dateTime;
	}

}
