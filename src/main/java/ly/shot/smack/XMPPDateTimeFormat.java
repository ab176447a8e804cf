package ly.shot.smack;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * XEP-0082 date-times. format writes UTC with milliseconds, "2013-09-01T00:00:00.000Z", so the
 * texts compare as strings; parseString also reads them without fraction or with an offset.
 */
public class XMPPDateTimeFormat {
	private static final Pattern DATE_TIME = Pattern.compile(
			"(\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d)(?:\\.(\\d+))?(Z|[+-]\\d\\d:?\\d\\d)?");

	public static String format(Date _date) {
		return getFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(_date);
	}

	public Date parseString(String _text) throws ParseException {
		Matcher m = DATE_TIME.matcher(_text.trim());
		if (!m.matches()) {
			throw new ParseException("Not an XMPP date-time: " + _text, 0);
		}
		long time = getFormat("yyyy-MM-dd'T'HH:mm:ss").parse(m.group(1)).getTime();
		if (m.group(2) != null) {
			time += Integer.parseInt((m.group(2) + "00").substring(0, 3));
		}
		String zone = m.group(3);
		if (zone != null && !"Z".equals(zone)) {
			String hhmm = zone.replace(":", "");
			int minutes = Integer.parseInt(hhmm.substring(1, 3)) * 60 + Integer.parseInt(hhmm.substring(3));
			time -= (zone.startsWith("-") ? -minutes : minutes) * 60000L;
		}
		return new Date(time);
	}

	private static SimpleDateFormat getFormat(String _pattern) {
		SimpleDateFormat format = new SimpleDateFormat(_pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}
}
