/*
 * Gathers the logging code's shared values in one interface: ports, protocol versions, size
 * limits, option and event bit flags, one-letter command bytes, reply bits, severity levels, error
 * codes and numeric MIME type codes. Bit-mask groups give each constant its own bit so values can
 * be combined, while levels and error codes count up from 1. Every field except
 * FILE_PATH_SEPARATOR is a compile-time constant, which Java copies into each class that uses it,
 * so changing a value means recompiling those classes.
 */
package com.novell.naudit.util;

/**
 * Interface fields are implicitly public, static and final, so classes can implement this
 * interface to use the names unqualified or refer to them as Constants.NAME.
 */
public interface Constants
{
    /**
     * Read once from the JVM when this interface is initialized, for example "/" on Unix-like
     * systems and a backslash on Windows.
     */
    public static final String FILE_PATH_SEPARATOR = System.getProperty("file.separator");

    public static final int MAX_WELCOME_SIZE = 65536;
    public static final int MAX_HOST_SIZE = 256;

    public static final int LOG_EVENT_SIZE = 4120;

    /**
     * Given in seconds, while INITIAL_TIMEOUT below is in milliseconds (180000 ms = 180 s).
     */
    public static final int MONITOR_SLEEP_TIME = 5;  // Sec.

    public static final int LOGENGINE_PORT = 1289;  //SSL Log Engine port
    public static final int LOGCACHE_PORT = 1287;   //non-SSL Local Log Cache port

    public static final int LE_PROTOCOL_VERSION = 0x00000004;
    public static final int LE_CACHE_PROTOCOL_VERSION = 0x0100474C;
    public static final int MAX_LOGEVENT_COMPONENT_SIZE = 255;

    /**
     * Each value is a single bit (1 to 128), so options combine with | and are tested with &; for
     * example LE_NO_BLOCKING | LE_SIGNED_CHAIN = 33.
     */
    public static final int LE_NO_BLOCKING = 1;
    public static final int LE_NO_CACHING = 2;
    public static final int LE_FILE_CREDENTIALS = 4;
    public static final int LE_PASSWORD_CREDENTIALS = 8;
    public static final int LE_ASN1_CREDENTIALS = 16;
    public static final int LE_SIGNED_CHAIN = 32;
    public static final int LE_DONT_TRUNCATE = 64;
    public static final int LE_DONT_FILTER_EVENTS = 128;

    /**
     * These reuse the values 1 and 2 of LE_NO_BLOCKING and LE_NO_CACHING, so a number alone does
     * not say which group it came from.
     */
    public static final int LE_SYNCHRONOUS = 1;
    public static final int LE_CONSOLE = 2;
    
    public static final int INITIAL_TIMEOUT = 180000;  //180 seconds

    /**
     * Each command is one byte taken from an ASCII letter, for example 'E' = 69; the fifteen
     * letters are all different, so one byte identifies the command.
     */
    public static final byte LE_CMD_EVENT = 'E';
    public static final byte LE_CMD_EVENT_EXT = 'V';
    public static final byte LE_CMD_TERMINATE = 'Q';
    public static final byte LE_CMD_STARTTLS = 'T';
    public static final byte LE_CMD_PERFORM_AUTH = 'A';
    public static final byte LE_CMD_STOPTLS = 'N';
    public static final byte LE_CMD_ADD_MONITOR = 'D' ;
    public static final byte LE_CMD_REMOVE_MONITOR = 'X';
    public static final byte LE_CMD_RESET_MONITOR = 'S';
    public static final byte LE_CMD_GET_MONITORS = 'M';
    public static final byte LE_CMD_WAIT_OK = 'W';
    public static final byte LE_CMD_GET_CONFIG = 'C';
    public static final byte LE_CMD_GET_SCHEMA = 'G';
    public static final byte LE_CMD_READ_APP_CONFIG = 'R';
    public static final byte LE_CMD_SEND_IP_ADDRESS = 'I';

    /**
     * One bit per field, so several can be set in one int; an event with first text and data has
     * 0x00000001 | 0x00000010 = 0x00000011.
     */
    public static final int LE_FLAG_HAVE_TEXT1 = 0x00000001;
    public static final int LE_FLAG_HAVE_TEXT2 = 0x00000002;
    public static final int LE_FLAG_HAVE_SIGNATURE = 0x00000004;
    public static final int LE_FLAG_HAVE_DATA = 0x00000010;
    public static final int LE_FLAG_SYNCHRONOUS = 0x00000020;
    public static final int LE_FLAG_BIG_DATA = 0x00000040;
    public static final int LE_FLAG_HAVE_ORIGINATOR = 0x00000080;
    public static final int LE_FLAG_HAVE_TARGET = 0x00000100;
    public static final int LE_FLAG_HAVE_SUB_TARGET = 0x00000200;
    public static final int LE_FLAG_HAVE_TEXT3 = 0x00000400;
    public static final int LE_FLAG_SYS_EVENT = 0x00000800;
    public static final int LE_FLAG_ACK_EVENT = 0x00001000;

    /**
     * The text limit matches MAX_LOGEVENT_COMPONENT_SIZE (255); the data limit is 3 x 1024 = 3072.
     */
    public static final int MAX_LOGEVENT_TEXT_SIZE = 255;
    public static final int MAX_LOGEVENT_DATA_SIZE = 3072;
    public static final int MAX_LOGEVENT_SIGNATURE_SIZE = 184;

    /**
     * Reply bits share the LE_CMD_ prefix with the command bytes above but are int masks rather
     * than letters, and combine with | like the other flag groups.
     */
    public static final int LE_CMD_OK = 0x00000001;
    public static final int LE_CMD_ERR = 0x00000002;
    public static final int LE_CMD_TLS_OK = 0x00000004;
    public static final int LE_CMD_SIGNED_EVENTS = 0x00000040;
    public static final int LE_CMD_FILTER_DEBUG = 0x00000080;

    /**
     * Severity values run 1 to 8 in the order of the names from emergency to debug, so a single
     * comparison such as level <= LE_WARNING selects LE_EMERGENCY through LE_WARNING.
     */
    public static final int LE_EMERGENCY = 1;
    public static final int LE_ALERT = 2;
    public static final int LE_CRITICAL = 3;
    public static final int LE_ERROR = 4;
    public static final int LE_WARNING = 5;
    public static final int LE_NOTICE = 6;
    public static final int LE_INFO = 7;
    public static final int LE_DEBUG = 8;

    /**
     * Error codes run 1 to 20 with none at 0, the value LogEventException holds before
     * setErrorCode is called, so 0 there cannot be mistaken for one of these.
     */
    public static final int LE_ERR_STRING_TOO_LONG = 1;
    public static final int LE_ERR_DATA_TOO_LARGE = 2;
    public static final int LE_ERR_COMPONENT_TOO_LONG = 3;
    public static final int LE_ERR_WRONG_SERVER_VERSION = 4;
    public static final int LE_ERR_BAD_SERVER_CREDENTIALS = 5;
    public static final int LE_ERR_COMMUNICATION_ERROR = 6;
    public static final int LE_ERR_BUFFER_TOO_SMALL = 7;
    public static final int LE_ERR_NOT_ENOUGH_MEMORY = 8;
    public static final int LE_ERR_LOGSERVER_OFFLINE = 9;
    public static final int LE_ERR_BAD_INSTANCE = 10;
    public static final int LE_ERR_NOT_LOGGED_COMM_ERR = 11;
    public static final int LE_ERR_NOT_LOGGED_REMOTE_ERR = 12;
    public static final int LE_ERR_LOGGED_TO_CACHE = 13;
    public static final int LE_ERR_CANNOT_LOAD_CERTIFICATE = 14;
    public static final int LE_ERR_CANNOT_LOAD_PRIVATEKEY = 15;
    public static final int LE_ERR_INVALID_CERTIFICATE = 16;
    public static final int LE_ERR_INVALID_PRIVATEKEY = 17;
    public static final int LE_ERR_FAILED_TLS_SWITCH = 18; 
    public static final int LE_ERR_FAILED_SSL_INIT = 19; 
    public static final int LE_ERR_FAILED_SSL_HANDSHAKE = 20; 

    /**
     * Protocol numbers 1 to 4; LE_PROT_HURON has the same value as LE_PROTOCOL_VERSION.
     */
    public static final int LE_PROT_HURON = 0x00000004;
    public static final int LE_PROT_ONTARIO1 = 0x00000001;
    public static final int LE_PROT_ONTARIO102 = 0x00000002;
    public static final int LE_PROT_ONTARIO103 = 0x00000003;

    /**
     * MIME codes are blocked by hundreds per top-level type: 0 to 4 for the basic set, 100s text,
     * 200s message, 300s application, 400s image, 500s audio, 600s video, with 30000 set apart.
     */
    public static final int MIME_UNKNOWN = 0;
    public static final int MIME_TEXT_PLAIN = 1;
    public static final int MIME_TEXT_HTML = 2;
    public static final int MIME_TEXT_XML = 3;
    public static final int MIME_APPLICATION_OCTET_STREAM = 4;
    public static final int MIME_TEXT_RICHTEXT = 100;
    public static final int MIME_TEXT_ENRICHED = 101;
    public static final int MIME_TEXT_TAB_SEPARATED_VALUES = 102;
    public static final int MIME_TEXT_SGML = 103;
    public static final int MIME_TEXT_XML_EXTERNAL_PARSED_ENTITY = 104;
    public static final int MIME_TEXT_RTF = 105;
    public static final int MIME_TEXT_T140 = 106;
    public static final int MIME_TEXT_DIRECTORY = 107;
    public static final int MIME_TEXT_CALENDAR = 108;
    public static final int MIME_MESSAGE_RFC822 = 200;
    public static final int MIME_MESSAGE_PARTIAL = 201;
    public static final int MIME_MESSAGE_EXTERNAL_BODY = 202;
    public static final int MIME_MESSAGE_NEWS = 203;
    public static final int MIME_MESSAGE_HTTP = 204;
    public static final int MIME_MESSAGE_DELIVERY_STATUS = 205;
    public static final int MIME_MESSAGE_DISPOSITION_NOTIFICATION = 206;
    public static final int MIME_MESSAGE_S_HTTP = 207;
    public static final int MIME_APPLICATION_POSTSCRIPT = 300;
    public static final int MIME_APPLICATION_MSWORD = 301;
    public static final int MIME_APPLICATION_PDF = 302;
    public static final int MIME_APPLICATION_ZIP = 303;
    public static final int MIME_APPLICATION_SGML = 304;
    public static final int MIME_APPLICATION_PGP_KEYS = 305;
    public static final int MIME_IMAGE_JPEG = 400;
    public static final int MIME_IMAGE_GIF = 401;
    public static final int MIME_IMAGE_TIFF = 402;
    public static final int MIME_IMAGE_G3FAX = 403;
    public static final int MIME_IMAGE_CGM = 404;
    public static final int MIME_IMAGE_PNG = 405;
    public static final int MIME_AUDIO_BASIC = 500;
    public static final int MIME_AUDIO_MPEG = 501;
    public static final int MIME_AUDIO_32KADPCM = 502;
    public static final int MIME_AUDIO_L16 = 503;
    public static final int MIME_AUDIO_TONE = 504;
    public static final int MIME_AUDIO_PARITYFEC = 505;
    public static final int MIME_AUDIO_MP4A_LATM = 506;
    public static final int MIME_AUDIO_G_722_1 = 507;
    public static final int MIME_AUDIO_MPA_ROBUST = 508;
    public static final int MIME_AUDIO_L20 = 509;
    public static final int MIME_AUDIO_L24 = 510;
    public static final int MIME_VIDEO_MPEG = 600;
    public static final int MIME_VIDEO_QUICKTIME = 601;
    public static final int MIME_VIDEO_POINTER = 602;
    public static final int MIME_VIDEO_PARITYFEC = 603;
    public static final int MIME_APPLICATION_X_NETADDRESS = 30000;

    public static final int LE_MAGIC = 0x27051977;
    /**
     * 24 * 60 * 60 = 86400, the number of seconds in a day.
     */
    public static final int CONNECTION_TIMEOUT = 24 * 60 * 60;
    public static final int UNAUTHORIZED_TIMEOUT = 60;
    /**
     * 0x80000000 is the int sign bit, so this constant is negative (Integer.MIN_VALUE); test it
     * with (x & LE_FLAG_FILTER_DEBUG) != 0 rather than > 0, and note it is a different bit from
     * LE_CMD_FILTER_DEBUG (0x80).
     */
    public static final int LE_FLAG_FILTER_DEBUG = 0x80000000;

    /**
     * LogHandle.socketIndex starts at 0, the same value as SOCKET_PRIMARY.
     */
    public static final int SOCKET_PRIMARY = 0;
    public static final int SOCKET_CACHE = 1;
}
