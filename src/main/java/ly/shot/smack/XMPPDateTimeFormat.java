/*
 * format makes a new SimpleDateFormat on each call, so no formatter is shared between threads.
 * parseString is an instance method that hands the text to Smack's StringUtils.parseXEP0082Date.
 */
package ly.shot.smack;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.jivesoftware.smack.util.StringUtils;

/**
 * XEP-0082 date-times. format writes UTC with milliseconds, "2013-09-01T00:00:00.000Z", so the
 * texts compare as strings; Locale.US keeps its digits ASCII whatever the device's locale.
 * parseString reads that form.
 */
public class XMPPDateTimeFormat {

	public static String format(Date _date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(_date);
	}

	public Date parseString(String _text) throws ParseException {
		return StringUtils.parseXEP0082Date(_text);
	}
}
