package pt.opensoft.biocid.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Utilities to parse/format a date according to a pattern.
 */
public class DateUtils {

	/**
	 * Has no zone or fraction part, so text is read in the default time zone. Trailing text such
	 * as ".123Z" is ignored.
	 */
	public static final String DATETIME_FORMAT_ISO = "yyyy-MM-dd'T'HH:mm:ss";
	public static final String DATETIME_FORMAT_HTML5 = "dd/MM/yyyy HH:mm";

    /**
	 * Parse a date formatted using pattern {@value #DATETIME_FORMAT_ISO}.
	 * @param date Date to parse
	 * @return Date object
	 */
	public static Date parse(String date) throws ParseException {
		return parse(date, DATETIME_FORMAT_ISO);
	}

	/**
	 * Parse a date formatted using the specified pattern.
	 * @param date Date to parse
	 * @param pattern Date format
	 * @return Date object
	 */
	public static Date parse(String date, String pattern) throws ParseException {
		// A fresh formatter per call, since SimpleDateFormat is not thread-safe. Default locale
		// and lenient parsing apply.
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		return f.parse(date);
	}

	/**
	 * Format a date using pattern {@value #DATETIME_FORMAT_HTML5}.
	 * @param date Date to format
	 * @return Date string
	 */
	public static String format(Date date) {
		return format(date, DATETIME_FORMAT_HTML5);
	}

	/**
	 * Format a date using the specified pattern.
	 * @param date Date to format
	 * @param pattern Date format
	 * @return Date string
	 */
	public static String format(Date date, String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		return f.format(date);
	}
}
