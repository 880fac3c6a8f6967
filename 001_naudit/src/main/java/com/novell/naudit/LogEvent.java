package com.novell.naudit;

import com.novell.naudit.logevent.LogEventException;
import com.novell.naudit.logevent.Monitor;

/**
 * Wraps com.novell.naudit.logevent.LogEvent behind a long-based API. Every long argument is cast
 * to int before it is passed on, so a value outside the int range keeps only its low 32 bits.
 */
public class LogEvent {

	/**
	 * Null until LogOpen or LogOpenSimple runs. Every other method dereferences it, so calling one
	 * of them first throws NullPointerException.
	 */
	private com.novell.naudit.logevent.LogEvent logHandle;

	// Severity definitions
	public static final long LE_EMERGENCY = 1L;
	/**
	 * Lower numbers are more severe: 1 is emergency and 8 is debug.
	 */
	public static final long LE_ALERT = 2L;
	public static final long LE_CRITICAL = 3L;
	public static final long LE_ERROR = 4L;
	public static final long LE_WARNING = 5L;
	public static final long LE_NOTICE = 6L;
	public static final long LE_INFO = 7L;
	public static final long LE_DEBUG = 8L;

	// Option flags
	public static final long LE_NO_BLOCKING = 0x00000001L;
	/**
	 * Each option, open and client-side flag is a distinct bit from 0x01 to 0x40, so several can
	 * be OR-ed into one Flags value.
	 */
	public static final long LE_NO_CACHING = 0x00000002L;

	// LogOpen() Flags
	public static final long LE_FILE_CREDENTIALS = 0x00000004L;
	public static final long LE_PASSWORD_CREDENTIALS = 0x00000008L;
	public static final long LE_ASN1_CREDENTIALS = 0x00000010L;
	public static final long LE_SIGNED_CHAIN = 0x00000020L;

	// Client side flags
	public static final long LE_TRUNCATE_OVERSIZED = 0x00000040L;

	// return values
	public static final long LE_ERR_STRING_TOO_LONG = 1L;
	public static final long LE_ERR_DATA_TOO_LARGE = 2L;
	public static final long LE_ERR_COMPONENT_TOO_LONG = 3L;
	public static final long LE_ERR_WRONG_SERVER_VERSION = 4L;
	public static final long LE_ERR_BAD_SERVER_CREDENTIALS = 5L;
	public static final long LE_ERR_COMMUNICATION_ERROR = 6L;
	public static final long LE_ERR_BUFFER_TOO_SMALL = 7L;
	public static final long LE_ERR_NOT_ENOUGH_MEMORY = 8L;
	public static final long LE_ERR_LOGSERVER_OFFLINE = 9L;
	public static final long LE_ERR_BAD_INSTANCE = 10L;
	public static final long LE_ERR_NOT_LOGGED_COMM_ERR = 11L;
	public static final long LE_ERR_NOT_LOGGED_REMOTE_ERR = 12L;
	public static final long LE_ERR_LOGGED_TO_CACHE = 13L;

	// Security messages
	public static final long LE_ERR_CANNOT_LOAD_CERTIFICATE = 14L;
	public static final long LE_ERR_CANNOT_LOAD_PRIVATEKEY = 15L;
	public static final long LE_ERR_INVALID_CERTIFICATE = 16L;
	public static final long LE_ERR_INVALID_PRIVATEKEY = 17L;
	public static final long LE_ERR_FAILED_TLS_SWITCH = 18L;
	public static final long LE_ERR_FAILED_SSL_INIT = 19L;
	public static final long LE_ERR_FAILED_SSL_HANDSHAKE = 20L;

	// mime types
	public static final long MIME_UNKNOWN = 0L;
	public static final long MIME_TEXT_PLAIN = 1L;
	public static final long MIME_TEXT_HTML = 2L;
	public static final long MIME_TEXT_XML = 3L;
	public static final long MIME_APPLICATION_OCTET_STREAM = 4L;
	/**
	 * From here the hundreds digit gives the family: 1xx text, 2xx message, 3xx application, 4xx
	 * image, 5xx audio and 6xx video.
	 */
	public static final long MIME_TEXT_RICHTEXT = 100L;
	public static final long MIME_TEXT_ENRICHED = 101L;
	public static final long MIME_TEXT_TAB_SEPARATED_VALUES = 102L;
	public static final long MIME_TEXT_SGML = 103L;
	public static final long MIME_TEXT_XML_EXTERNAL_PARSED_ENTITY = 104L;
	public static final long MIME_TEXT_RTF = 105L;
	public static final long MIME_TEXT_T140 = 106L;
	public static final long MIME_TEXT_DIRECTORY = 107L;
	public static final long MIME_TEXT_CALENDAR = 108L;
	public static final long MIME_MESSAGE_RFC822 = 200L;
	public static final long MIME_MESSAGE_PARTIAL = 201L;
	public static final long MIME_MESSAGE_EXTERNAL_BODY = 202L;
	public static final long MIME_MESSAGE_NEWS = 203L;
	public static final long MIME_MESSAGE_HTTP = 204L;
	public static final long MIME_MESSAGE_DELIVERY_STATUS = 205L;
	public static final long MIME_MESSAGE_DISPOSITION_NOTIFICATION = 206L;
	public static final long MIME_MESSAGE_S_HTTP = 207L;
	public static final long MIME_APPLICATION_POSTSCRIPT = 300L;
	public static final long MIME_APPLICATION_MSWORD = 301L;
	public static final long MIME_APPLICATION_PDF = 302L;
	public static final long MIME_APPLICATION_ZIP = 303L;
	public static final long MIME_APPLICATION_SGML = 304L;
	public static final long MIME_APPLICATION_PGP_KEYS = 305L;
	public static final long MIME_IMAGE_JPEG = 400L;
	public static final long MIME_IMAGE_GIF = 401L;
	public static final long MIME_IMAGE_TIFF = 402L;
	public static final long MIME_IMAGE_G3FAX = 403L;
	public static final long MIME_IMAGE_CGM = 404L;
	public static final long MIME_IMAGE_PNG = 405L;
	public static final long MIME_AUDIO_BASIC = 500L;
	public static final long MIME_AUDIO_MPEG = 501L;
	public static final long MIME_AUDIO_32KADPCM = 502L;
	public static final long MIME_AUDIO_L16 = 503L;
	public static final long MIME_AUDIO_TONE = 504L;
	public static final long MIME_AUDIO_PARITYFEC = 505L;
	public static final long MIME_AUDIO_MP4A_LATM = 506L;
	public static final long MIME_AUDIO_G_722_1 = 507L;
	public static final long MIME_AUDIO_MPA_ROBUST = 508L;
	public static final long MIME_AUDIO_L20 = 509L;
	public static final long MIME_AUDIO_L24 = 510L;
	public static final long MIME_VIDEO_MPEG = 600L;
	public static final long MIME_VIDEO_QUICKTIME = 601L;
	public static final long MIME_VIDEO_POINTER = 602L;
	public static final long MIME_VIDEO_PARITYFEC = 603L;
	public static final long MIME_APPLICATION_X_NETADDRESS = 30000L;

	/**
	 * This is an inner class, not a static one, so code outside an instance must create it as
	 * outer.new MonitorList(...).
	 */
	public class MonitorList {
		private long EventID;
		private long Count;

		public MonitorList(long EventID, long Count) {
			this.EventID = EventID;
			this.Count = Count;
		}

		public long getEventID() {
			return EventID;
		}

		public long getCount() {
			return Count;
		}

		public void setMonitorValues(long EventID, long Count) {
			this.EventID = EventID;
			this.Count = Count;
		}
	}

	/**
	 * logOpen
	 * <p>
	 * Description:		Opens a connection to the log server for output of
	 * 					logging information.
	 * 					
	 *	@param			Cert <public>
	 *						the client's certificate.
	 *
	 *	@param			PKey <public>
	 *						the client's private key.
	 * 					
	 * 	@param 			Flags <public>
	 * 	
	 *	@return 		0 if log is opened or an errorcode otherwise.
	 *	@exception		none
	 */
	public long LogOpen(String Cert, String PKey, long Flags) {
		long rv = 0;
		try {
			// Every call replaces any earlier handle with a new one. The new handle stays assigned
			// even when the open below throws.
			logHandle = new com.novell.naudit.logevent.LogEvent();
			logHandle.logOpen(Cert, PKey, (int) Flags);
			rv = 0;
		}
		catch (LogEventException lee) {
			// The error code is returned instead of the exception propagating, and 0 means the
			// open succeeded.
			rv = lee.getErrorCode();
		}
		return rv;
	}

	/**
	 * logOpenSimple
	 * <p>
	 * Description:		opens a connection to the log server for output of
	 * 					logging information, using the password-based
	 * 					identity and authentication method.
	 *					 
	 *	@param			AppName <public>
	 *						application identity string of the audit service
	 *						user
	 *
	 *	@param			Password <public>
	 *						the password of the user specified by AppName.
	 * 					
	 * 	@param 			Flags <public>
	 * 	
	 *	@return 		0 if log is opened or an errorcode otherwise.
	 *	@exception		none
	 */
	public long LogOpenSimple(String AppName, String Password, long Flags) {
		long rv = 0;
		try {
			logHandle = new com.novell.naudit.logevent.LogEvent();
			logHandle.logOpenSimple(AppName, Password, (int) Flags);
			rv = 0;
		}
		catch (LogEventException lee) {
			rv = lee.getErrorCode();
		}
		return rv;
	}

	/**
	 * logClose
	 * 
	 * Description:		This function closes the connection to the log
	 * 					server.
	 * 	
	 *	@return 		none
	 *	@exception		none
	 */
	public void LogClose() {
		logHandle.logClose();
	}

	/**
	 * logGetError
	 * 
	 * 	@Description	Retrieves the latest error code from the underlying
	 * 					log connection.
	 * 
	 *	@return 		0 if last communications action succeeded or an 
	 *					errorcode otherwise.
	 */
	public long LogGetError() {
		return logHandle.logGetError();
	}

	/**
	 * logEventDirect
	 * 
	 *	@return 		true if it completes successfully without errors
	 *					or false otherwise
	 */
	public boolean LogEventDirect(String Component, long ID, long Level, 
			long Grouping, long Flags, String Text1, String Text2, 
			long Value1, long Value2, long MIMEHint, long DataSize, byte[] Data) {
		// Originator, target, subtarget, Text3 and Value3 are sent empty (null or 0). Only the
		// fields in this signature carry data.
		return logHandle.logEventExt(Component, (int) ID, (int) Level, 
				(int) Grouping, (int) Flags, null, 0, null, 0, null,
				Text1, Text2, null,
				(int) Value1, (int) Value2, 0, 
				(int) MIMEHint, (int) DataSize, Data);
	}

	/**
	 * logEventExt
	 * 
	 *	@return 		true if it completes successfully without errors
	 *					or false otherwise
	 */
	public boolean LogEventExt(String Component, long ID, long Level, 
			long Grouping, long Flags, String Originator, long OriginatorType,
			String Target, long TargetType, String SubTarget, String Text1, 
			String Text2, String Text3, long Value1, long Value2, long Value3,
			long MIMEHint, long DataSize, byte[] Data) {
		return logHandle.logEventExt(Component, (int) ID, (int) Level, 
				(int) Grouping, (int) Flags, Originator, (int) OriginatorType,
				Target, (int) TargetType, SubTarget, Text1, Text2, Text3,
				(int) Value1, (int) Value2, (int) Value3, 
				(int) MIMEHint, (int) DataSize, Data);
	}

	public boolean LogEventText(String Component, long ID, long Level, 
			long Flags, String Name1, String Name2) {
		// Grouping is 0 and no data block is sent. Name1 and Name2 travel as Text1 and Text2.
		return logHandle.logEventExt(Component, (int) ID, (int) Level, 
				0, (int) Flags, null, 0, null, 0, null,
				Name1, Name2, null, 0, 0, 0, 0, 0, null);
	}

	public boolean LogEventNameValue(String Component, long ID, long Level, 
			long Flags, String Name, long Value) {
		// Name travels as Text1 and Value as Value1. All other fields are empty.
		return logHandle.logEventExt(Component, (int) ID, (int) Level, 
				0, (int) Flags, null, 0, null, 0, null,
				Name, null, null, (int) Value, 0, 0, 0, 0, null);
	}

	public boolean LogEventLong(String Component, long ID, long Level, 
			long Flags, long Value1, long Value2) {
		return logHandle.logEventExt(Component, (int) ID, (int) Level, 
				0, (int) Flags, null, 0, null, 0, null,
				null, null, null, (int) Value1, (int) Value2, 0, 0, 0, null);
	}

	public boolean LogEventRaw(String Component, long ID, long Level, 
			long Flags, long MIMEHint, long Size, byte[] Data) {
		// Only the data block, its size and its MIME hint are filled. All text and value fields
		// are empty.
		return logHandle.logEventExt(Component, (int) ID, (int) Level, 
				0, (int) Flags, null, 0, null, 0, null,
				null, null, null, 0, 0, 0, (int) MIMEHint, (int) Size, Data);
	}

	public boolean LogAddMonitor(long EventID) {
		return logHandle.logAddMonitor((int) EventID);
	}

	public boolean LogRemoveMonitor(long EventID) {
		return logHandle.logRemoveMonitor((int) EventID);
	}

	public boolean LogRemoveMonitorList() {
		return logHandle.logRemoveMonitorList();
	}

	/**
	 * logRequestMonitors
	 * 
	 * @Description		Fills List with the monitors the client application
	 * 					has established, or, if List is null, stores the
	 * 					number of monitors in ListCount[0].
	 */
	public boolean LogRequestMonitors(long[] ListCount, MonitorList[] List) {
		boolean rv = true;

		// List selects the mode. With a List, monitors are copied in chain order until either the
		// chain or the array runs out. Slots past the end of the chain keep their old contents,
		// and monitors beyond List.length are dropped. Without a List, only the count is returned,
		// in ListCount[0].
		if (List != null) {
			Monitor head = logHandle.logRequestMonitors();

			for (int i = 0; i < List.length; i++) {
				if (head == null) {
					break;
				}

				List[i] = new MonitorList(head.getEventID(),
										  head.getCount());
				head = head.getNext();
			}
			// Fill mode always reports true, even when no monitors exist.
			rv = true;
		}
		else {
			// A null or empty ListCount throws inside this try and makes the method return false,
			// as does any failure of the count request.
			try {
				int count = logHandle.logRequestMonitorCount();
				ListCount[0] = count;
			}
			catch(Exception e) {
				rv = false;
			}
		}
		return rv;
	}

	/**
	 * logReadAppConfiguration
	 * 
	 * @Description		This function returns the application 
	 * 					configuration string.
	 */
	public String LogReadAppConfiguration() {
		return logHandle.logReadAppConfiguration();
	}
}
