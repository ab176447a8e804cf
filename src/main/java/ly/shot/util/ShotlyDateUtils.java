/*
 * convertDateToTime parses the text in the device's time zone and compares its year and day of
 * year with now to pick the output format.
 */
package ly.shot.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ShotlyDateUtils {
	/**
	 * Shortens a local "yyyy-MM-dd HH:mm:ss" date (as DBAdapter reads it): "HH:mm" for today,
	 * "yyyy-MM-dd HH:mm" for other days. A text that does not parse is returned as it is.
	 */
	public static String convertDateToTime(String _date) {
		if (_date == null) {
			return "";
		}
		Date date;
		try {
			// Locale.US keeps parsing independent of the device locale. A time part of 14:05:00
			// gives "14:05" on the current day.
			date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(_date);
		} catch (ParseException e) {
			return _date;
		}
		Calendar day = Calendar.getInstance();
		Calendar now = Calendar.getInstance();
		day.setTime(date);
		boolean today = day.get(Calendar.YEAR) == now.get(Calendar.YEAR)
				&& day.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
		return new SimpleDateFormat(today ? "HH:mm" : "yyyy-MM-dd HH:mm", Locale.US).format(date);
	}
}
