/*
 * Holds the logging settings as public static fields that other classes read directly. A static
 * initializer sets their defaults from the os.name property; on Windows it finds the config file
 * path through the SystemRoot value printed by a cmd child process, or else through two fixed
 * paths. readConfiguration then overwrites the defaults from command-line style arguments or, when
 * none are given, from the key=value lines of that file. Nothing is reset between calls, so each
 * call layers its values over what earlier calls left.
 */
package com.novell.naudit.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

/**
 * Read and store configuration parameters.
 *
 *
 * @see java.util.Properties
 */

public class LogEventConfig implements Constants {
	/**
	 * The static initializer replaces this path on Windows (possibly with null) and on a
	 * netware-named OS; readConfiguration opens whatever it holds when given no arguments.
	 */
	public static String LOGEVENT_CONFIG_FILE = "/etc/logevent.conf";
	public static String LOGEVENT_CONFIG_FILE_WINNT = "c:\\WINNT\\logevent.cfg";
	public static String LOGEVENT_CONFIG_FILE_WINDOWS = "c:\\Windows\\logevent.cfg";
	public static String NAUDIT_TEMP_DIR = "/var/opt/novell/naudit/jcache";
	public static String os = System.getProperty("os.name");
	static {
		if (os.toLowerCase().indexOf("windows") != -1)
		{
			NAUDIT_TEMP_DIR = "/Program Files/Novell/Nsure Audit/jcache";
		}
		else if (os.toLowerCase().indexOf("netware") != -1)
		{
			NAUDIT_TEMP_DIR = "sys:/etc/jlogcache";
		}
		else if (os.toLowerCase().indexOf("solaris") != -1 || os.toLowerCase().indexOf("sunos") != -1)
		{
			NAUDIT_TEMP_DIR = "/opt/NOVLnaudit/jcache";
		}
		// The config path is chosen in a second pass over the OS name; only Windows and
		// netware-named systems change it, and every other OS keeps the default.
		if (os.toLowerCase().indexOf("windows") != -1)
		{
			try
			{
				// locate the config file through the SystemRoot environment variable
				Process process = Runtime.getRuntime().exec("cmd /start /c set");
				BufferedReader br = new BufferedReader(
					new InputStreamReader(process.getInputStream()));
				String systemRoot = null;
				String line = null;
				// Keeps the trimmed text after the first '=' of the first line starting with
				// SystemRoot; for example SystemRoot=C:\WINDOWS gives C:\WINDOWS\logevent.cfg.
				while((line = br.readLine()) != null)
				{
					if (line.startsWith("SystemRoot"))
					{
						int index = line.indexOf("=");
						if (index != -1) {
							index++;
							systemRoot = (line.substring(index)).trim();
							break;
						}
					}
				}
				br.close();
				process.destroy();
				if (systemRoot != null) {
					LOGEVENT_CONFIG_FILE = systemRoot + "\\logevent.cfg";
				}
				else
					LOGEVENT_CONFIG_FILE = null;
			}
			catch (Exception ex) {
				LOGEVENT_CONFIG_FILE = null;
			}
			// If neither fixed file exists, the exception is only logged and the path stays null,
			// so a later file read in readConfiguration throws NullPointerException and returns
			// false.
			if (LOGEVENT_CONFIG_FILE == null) {
				try {
					if ((new File(LOGEVENT_CONFIG_FILE_WINNT)).exists())
						LOGEVENT_CONFIG_FILE = LOGEVENT_CONFIG_FILE_WINNT;
					else if ((new File(LOGEVENT_CONFIG_FILE_WINDOWS)).exists())
						LOGEVENT_CONFIG_FILE = LOGEVENT_CONFIG_FILE_WINDOWS;
					else
						throw(new Exception("Can't find logevent.cfg"));
				}
				catch (Exception e) {
					Log.log("LogEventConfig", "Can't find logevent.cfg: " + e.getMessage());
				}
			}
		}
		else if (os.toLowerCase().indexOf("netware") != -1)
		{
			LOGEVENT_CONFIG_FILE = "sys:/etc/logevent.cfg";
		}
	}

	/**
	 * When LogHost holds a list, this is its first entry, and logFOHost holds the rest in order.
	 */
	public static String logHost = "127.0.0.1";
	public static String[] logFOHost = new String[0];
	public static int logFOCount = 0;
	public static String logCacheCredentials;
	/**
	 * These initializers run after the static block because they follow it in the source, so
	 * logCacheDir picks up the OS-adjusted NAUDIT_TEMP_DIR.
	 */
	public static String logCacheDir = NAUDIT_TEMP_DIR;
	public static int logCachePort = LOGCACHE_PORT;
	public static int logEnginePort = LOGENGINE_PORT;
	public static boolean allowUnload = true;
	public static boolean allowSSL = true;
	public static boolean logCacheEncrypt = false;
	public static boolean allowBigData = false;
	public static boolean logLocal = false;
	public static int logCheckInterval = 120;
	/**
	 * logDebug and logSigned use -1 for never, 1 for always and 0 for server.
	 */
	public static int logDebug = 0;
	public static int logProtVersion = LE_PROTOCOL_VERSION;
	public static boolean logForceVersion = false;
	public static int logSigned = 0;
	public static int logMaxBigData = 0;
	public static boolean defaultCacheDir = true;
	public static boolean defaultCachePort = true;
	public static boolean dropAllEvents = false;
	public static long logMaxCacheSize = -1;
	public static int logCacheLimitAction = 0;
	public static String logJavaClassPath = null;
	public static final int CONTINUE_LOGGING = 0;
	public static final int STOP_LOGGING = 1;
	public static final int DROP_CACHE = 2;

	/**
	 * Returns false and logs on any exception (bad number, missing file, short line), with fields
	 * set before the failure keeping their new values. A non-empty args array replaces the file
	 * entirely.
	 */
	public static boolean readConfiguration(String args[]) {
		BufferedReader br = null;
		try {
			if(args != null && args.length >= 1) {
				// use command line
				for(int i = 0; i < args.length; i++) {
					// Prefixes are tested in this order, so "-slsport:" must stay ahead of "-s",
					// which "-slsport:1289" also matches. Unknown arguments are skipped, and the
					// later of "-s" and "-c" wins.
					if(args[i].startsWith("-dir:")) {
						logCacheDir = args[i].substring(5);
					}
					else if(args[i].startsWith("-int:")) {
						logCheckInterval = Integer.parseInt(args[i].substring(5));
					}
					else if(args[i].startsWith("-port:")) {
						logCachePort = Integer.parseInt(args[i].substring(6));
					}
					else if(args[i].startsWith("-slsport:")) {
						logEnginePort = Integer.parseInt(args[i].substring(9));
					}
					else if(args[i].startsWith("-n")) {
						allowUnload = false;
					}
					else if(args[i].startsWith("-s")) {
						logCacheEncrypt = true;
					}
					else if(args[i].startsWith("-c")) {
						logCacheEncrypt = false;
					}
				}
			}
			else {
				// use config file
				br = new BufferedReader(new InputStreamReader(
					(new FileInputStream(LOGEVENT_CONFIG_FILE))));
				String buffer;
				while(br.ready()) {
					buffer = (br.readLine()).trim();
					// Lines are trimmed first; keys are case-sensitive prefixes, and lines
					// matching none are ignored.
					if(buffer.startsWith("#")) continue;
					if(buffer.startsWith("LogHost=")) {
						String value = buffer.substring(8).trim();
						if( value.equalsIgnoreCase("Not Configured") ) {
							dropAllEvents = true;
						}
						else {
							// For "a,b,c", logHost becomes "a", logFOHost {"b","c"} and logFOCount
							// rises by 2; parts are not trimmed.
							String[] hosts = value.split(",");
							logHost = hosts[0];
							if(hosts.length > 1) {
								logFOHost = new String[(hosts.length - 1)];
								for(int i = 1; i < hosts.length; i++) {
									logFOHost[(i-1)] = hosts[i];
									logFOCount++;
								}
							}
						}
					}
					else if(buffer.startsWith("JLogCacheDir=")) {
						defaultCacheDir = false;
						logCacheDir = buffer.substring(13);
					}
					else if(buffer.startsWith("LogEnginePort=")) {
						logEnginePort = Integer.parseInt(buffer.substring(14));
					}
					else if(buffer.startsWith("JLogCachePort=")) {
						defaultCachePort = false;
						logCachePort = Integer.parseInt(buffer.substring(14));
					}
					else if(buffer.startsWith("LogCacheUnload=")) {
						// Only the first character after '=' counts: n or N disables unloading,
						// anything else leaves it as is, and an empty value throws, making the
						// call return false.
						if(Character.toLowerCase(buffer.charAt(15)) == 'n') allowUnload = false;
					}
					else if(buffer.startsWith("LogCacheSecure=")) {
						if(Character.toLowerCase(buffer.charAt(15)) == 'y') logCacheEncrypt = true;
						else logCacheEncrypt = false;
					}
					else if(buffer.startsWith("LogReconnectInterval=")) {
						logCheckInterval = Integer.parseInt(buffer.substring(21));
					}
					else if(buffer.startsWith("LogDebug=")) {
						String value = buffer.substring(9).trim();
						if( value.equalsIgnoreCase("never") ) logDebug = -1;
						else if( value.equalsIgnoreCase("always") ) logDebug = 1;
						else if( value.equalsIgnoreCase("server") ) logDebug = 0;
					}
					else if(buffer.startsWith("LogSigned=")) {
						String value = buffer.substring(10).trim();
						if( value.equalsIgnoreCase("never") ) logSigned = -1;
						else if( value.equalsIgnoreCase("always") ) logSigned = 1;
						else if( value.equalsIgnoreCase("server") ) logSigned = 0;
					}
					else if(buffer.startsWith("ForceServerVersionNumber=")) {
						// pin the protocol version to the one of the named log server release
						String value = buffer.substring(25).trim();
						// Order matters with prefix matching: "1.0.3.P2" must reach the P branch
						// (LE_PROT_ONTARIO103), while a plain "1.0.3" maps to LE_PROT_ONTARIO102.
						// An unmatched value leaves the forced version as it was.
						if(value.startsWith("1.0.0")) {
							Log.log("LogEventConfig.readConfiguration()", "[INFO] forced to use Nsure Audit SLS version 1.0.0");
							logForceVersion = true;
							logProtVersion = LE_PROT_ONTARIO1;
						}
						else if(value.startsWith("1.0.1")) {
							Log.log("LogEventConfig.readConfiguration()", "[INFO] forced to use Nsure Audit SLS version 1.0.1");
							logForceVersion = true;
							logProtVersion = LE_PROT_ONTARIO1;
						}
						else if(value.startsWith("1.0.2")) {
							Log.log("LogEventConfig.readConfiguration()", "[INFO] forced to use Nsure Audit SLS version 1.0.2");
							logForceVersion = true;
							logProtVersion = LE_PROT_ONTARIO102;
						}
						else if(value.startsWith("1.0.3.P")) {
							Log.log("LogEventConfig.readConfiguration()", "[INFO] forced to use Nsure Audit SLS version 1.0.3 P1 or newer");
							logForceVersion = true;
							logProtVersion = LE_PROT_ONTARIO103;
						}
						else if(value.startsWith("1.0.3")) {
							Log.log("LogEventConfig.readConfiguration()", "[INFO] forced to use Nsure Audit SLS version 1.0.3");
							logForceVersion = true;
							logProtVersion = LE_PROT_ONTARIO102;
						}
						else if(value.startsWith("1.0.4.P")) {
							Log.log("LogEventConfig.readConfiguration()", "[INFO] forced to use Nsure Audit SLS version 1.0.4 P1 or newer");
							logForceVersion = true;
							logProtVersion = LE_PROT_ONTARIO103;
						}
						else if(value.startsWith("1.0.4")) {
							Log.log("LogEventConfig.readConfiguration()", "[INFO] forced to use Nsure Audit SLS version 1.0.4");
							logForceVersion = true;
							logProtVersion = LE_PROT_ONTARIO103;
						}
					}
					else if(buffer.startsWith("LogLocal=")) {
						if(Character.toLowerCase(buffer.charAt(9)) == 'y') logLocal = true;
					}
					else if(buffer.startsWith("LogMaxBigData=")) {
						logMaxBigData = Integer.parseInt(buffer.substring(14));
						allowBigData = true;
					}
					else if(buffer.startsWith("LogMaxCacheSize=")) {
						logMaxCacheSize = Long.parseLong(buffer.substring(16));
					}
					else if(buffer.startsWith("LogCacheLimitAction=stop logging")) {
						logCacheLimitAction = STOP_LOGGING;
					}
					else if(buffer.startsWith("LogCacheLimitAction=drop cache")) {
						logCacheLimitAction = DROP_CACHE;
					}
					else if(buffer.startsWith("LogJavaClassPath=")) {
						logJavaClassPath = buffer.substring(17);
					}
				}
				br.close();
				if(defaultCacheDir) {
					Log.log("LogEventConfig.readConfiguration()", "[INFO] Using the default CacheDir "+logCacheDir);
					Log.log("LogEventConfig.readConfiguration()", "[INFO] However you can configure this in logevent.conf file as JLogCacheDir=<path>");
				}
				if(defaultCachePort) {
					Log.log("LogEventConfig.readConfiguration()", "[INFO] Using the default CachePort "+logCachePort);
					Log.log("LogEventConfig.readConfiguration()", "[INFO] However you can configure this in logevent.conf file as JLogCachePort=<int>");
				}
			}
			// Runs for both branches; an exception here also leads to the false return.
			Util.makePath(logCacheDir);
			return true;
		}
		catch (Exception e) {
			Log.log("LogEventConfig", "Exception reading configuration information: " + e.getMessage());
			try {
				if (br != null) br.close();
			}
			catch (Exception ce) {
			}
			return false;
		}
	}
}
