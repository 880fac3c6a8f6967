package com.novell.naudit.util;

import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Calendar;

/**
 * Class <CODE>Log</CODE> is a logging utility.
 * The log level is read at startup from the system property:
 * <br>
 * <code>-Dna.loglevel={level}</code>
 */
public class Log {
	/** Indicates that no log messages will be sent.*/
	public static final int NONE = 0;
	/** Indicates that log messages will be sent to the log file with a few minimal messages.*/
	public static final int ADMIN = 1;
	/** Indicates that log messages will be sent to the log file with moderate, 
	 * useful messages.*/
	public static final int ADMIN_VERBOSE = 2;
	/** Indicates that log messages with debugging information will be sent to the log file.*/
	public static final int DEBUG = 3;
    /** Indicates that log messages with verbose debugging information will be sent to the log file.*/
	public static final int DEBUG_VERBOSE = 4;

	private static final String[] MONTHS = { 
		"Jan", "Feb", "Mar", "Apr", "May", "Jun", 
		"Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
	/**
	 * The empty first entry is needed because Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7,
	 * while Calendar.MONTH above starts at 0.
	 */
	private static final String[] DAYS_OF_WEEK = { 
		"", "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };

	public static int loglevel = NONE;

	private static String _logFile = "nproduct.log";
	private static boolean _flgConsole = false;

	private static FileWriter _log;

	static {
		// Any failure here is ignored. If redirecting stderr throws, the stdout redirect is
		// skipped as well.
		try {
			String temp;

			temp = System.getProperty("na.redirect.stderr", null);

			if (null != temp) {
				System.setErr(new PrintStream(new FileOutputStream(temp)));
			}

			temp = System.getProperty("na.redirect.stdout", null);

			if (null != temp) {
				System.setOut(new PrintStream(new FileOutputStream(temp)));
			}
		} catch (Exception e) {
		}

		// Matching is exact and case-sensitive; an unknown or lower-case value leaves the level at
		// NONE.
		String strLogLevel = System.getProperty("na.loglevel", "NONE");
		_logFile = System.getProperty("na._logFile", _logFile);
		// This is true only when the property is the string "true", ignoring case.
		_flgConsole = Boolean.getBoolean("na.console");

		loglevel = NONE;

		if (strLogLevel.equals("NONE")) {
			loglevel = NONE;
		} else if (strLogLevel.equals("ADMIN")) {
			loglevel = ADMIN;
		} else if (strLogLevel.equals("ADMIN_VERBOSE")) {
			loglevel = ADMIN_VERBOSE;
		} else if (strLogLevel.equals("DEBUG")) {
			loglevel = DEBUG;
		} else if (strLogLevel.equals("DEBUG_VERBOSE")) {
			loglevel = DEBUG_VERBOSE;
		}
	}

	/**
	 * Method <CODE>log</CODE> prepends the message with the date, time and
	 * component and writes it to the console on NetWare; otherwise it appends
	 * it to the log file (and also to the console if enabled at startup).
	 * @param component the class or function which is making this call to include
	 * in the log message as "["+component+"]: "
	 * @param message the message being logged.
	 */
	public static void log(String component, String message) {
		// log itself does not consult loglevel; every call writes.
		Calendar time = Calendar.getInstance();
		String tmp = null;
		String osName = System.getProperty("os.name");

		// date-time format Sat Mar 03 05:17:53 20xx
		tmp = DAYS_OF_WEEK[time.get(Calendar.DAY_OF_WEEK)] + " "
				+ MONTHS[time.get(Calendar.MONTH)] + " ";

		// Pads to two digits, for example day 5 becomes "05".
		if (time.get(time.DAY_OF_MONTH) < 10) {
			tmp += "0";
		}

		tmp += time.get(time.DAY_OF_MONTH) + " ";

		if (time.get(time.HOUR_OF_DAY) < 10) {
			tmp += "0";
		}

		tmp += time.get(time.HOUR_OF_DAY) + ":";

		if (time.get(time.MINUTE) < 10) {
			tmp += "0";
		}

		tmp += time.get(time.MINUTE) + ":";

		if (time.get(time.SECOND) < 10) {
			tmp += "0";
		}

		tmp += time.get(time.SECOND) + " " + time.get(time.YEAR) + " [" + component + "]: "
				+ message + "\r\n";

		// On NetWare the message goes only to the console, and the log file is never written.
		if (osName.equalsIgnoreCase("NetWare")) {
			// tmp already ends in "\r\n", so println adds a second line break.
			System.out.println(tmp);

		} else {
			try {
				String logPath = "/";

				if (osName.equalsIgnoreCase("Linux")) {
					logPath = "/var/opt/novell/naudit/";
				} else if (osName.equalsIgnoreCase("Solaris")
						|| osName.equalsIgnoreCase("SunOS")) {
					logPath = "/opt/NOVLnaudit/";
				}

				// The file is opened in append mode and closed on every call. On systems other
				// than Linux and Solaris it is placed under "/".
				_log = new FileWriter(logPath + _logFile, true);
				_log.write(tmp);
				_log.close();

				if (_flgConsole) {
					System.out.println(tmp);
				}

			} catch (IOException ioe) {
				// The message is still printed to stdout so it is not lost when the file cannot be
				// written.
				System.err.println("Error writing to NAudit Log file: " + ioe.getMessage());
				System.out.println(tmp);
				try {
					if (_log != null) _log.close();
				} catch (IOException e) {
				}
			}
		}
	}

}
