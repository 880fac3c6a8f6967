/*
 * Runs one logging session for an application and sends audit events and server commands over it.
 * logOpen (certificate and key) or logOpenSimple (name and password) reads the configuration and
 * calls connect, which signs in on the log host and then on each failover host in turn; logOpen
 * alone falls back to the local cache socket when none answers. logEventExt checks and trims the
 * fields, signs them when asked, builds the wire payload with buildPayload and hands it to send,
 * which writes one frame to whichever peer is current. All session state lives in handle, shared
 * by the synchronized methods, and handle.lastError keeps the status of the last call.
 */
package com.novell.naudit.logevent;

import com.novell.naudit.security.provider.AuditPAProvider;
import com.novell.naudit.util.Constants;
import com.novell.naudit.util.LogEventConfig;
import com.novell.naudit.util.SLSConnection;
import com.novell.naudit.util.SLSException;
import com.novell.naudit.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Objects;

/**
 * One logging session: opened with a certificate and key or with a password on the log server
 * (trying the log host, then each failover host), or with the local cache when no server answers;
 * sends events and the monitor and configuration commands over it.
 */
public class LogEvent implements Constants {
	/** The caller's LE_TRUNCATE_OVERSIZED option: oversized strings and data are cut instead of refused. */
	private static final int TRUNCATE_OVERSIZED = 0x40;
	/** Presence bits of originator, target, subtarget, text1, text2 and text3, in payload order. */
	private static final int[] STRING_FLAGS = { LE_FLAG_HAVE_ORIGINATOR, LE_FLAG_HAVE_TARGET, LE_FLAG_HAVE_SUB_TARGET,
		LE_FLAG_HAVE_TEXT1, LE_FLAG_HAVE_TEXT2, LE_FLAG_HAVE_TEXT3 };

	/**
	 * Session state shared by every method: credentials, the server connection, the cache socket
	 * and streams, the protocol session ID and lastError.
	 */
	private LogHandle handle = new LogHandle();
	/**
	 * Only logOpenSimple sets it; signIn reads it on every sign-in, including the reconnects that
	 * send starts later.
	 */
	private String password;
	/**
	 * Set at open from the configuration and flags, then recomputed on each successful connect
	 * from the server's answer byte.
	 */
	private boolean signEvents = false;
	/**
	 * When true, logEventExt drops LE_DEBUG events and still reports success.
	 */
	private boolean filterDebug = false;

	public synchronized void logOpen(String cert, String key, int flags) throws LogEventException {
		handle.flags = flags;
		LogEventConfig.readConfiguration(null);
		// With LE_FILE_CREDENTIALS cert and key are file paths; otherwise they are the PEM text
		// itself, and requireNonNull turns a null into the same load error through the catch.
		boolean files = (flags & LE_FILE_CREDENTIALS) != 0;
		try {
			handle.pemCertificate = files ? Files.readString(Path.of(cert)) : Objects.requireNonNull(cert);
		}
		catch (Exception e) {
			throw error(LE_ERR_CANNOT_LOAD_CERTIFICATE, "Cannot load certificate: " + e.getMessage());
		}
		try {
			handle.pemPrivateKey = files ? Files.readString(Path.of(key)) : Objects.requireNonNull(key);
		}
		catch (Exception e) {
			throw error(LE_ERR_CANNOT_LOAD_PRIVATEKEY, "Cannot load private key: " + e.getMessage());
		}
		try {
			// parseCertificate keeps only the first certificate block (or wraps bare base64), so
			// certs always holds exactly this one certificate.
			handle.certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
				new ByteArrayInputStream(Util.parseCertificate(handle.pemCertificate).getBytes(StandardCharsets.UTF_8)));
			handle.certs = new X509Certificate[] { handle.certificate };
		}
		catch (Exception e) {
			throw error(LE_ERR_INVALID_CERTIFICATE, "Invalid certificate: " + e.getMessage());
		}
		try {
			// getPrivateKeyDer wraps a PKCS#1 key into PKCS#8 first, so both PEM key forms reach
			// the RSA key factory as PKCS#8.
			handle.privateKey = KeyFactory.getInstance("RSA", new AuditPAProvider()).generatePrivate(
				new PKCS8EncodedKeySpec(Util.getPrivateKeyDer(handle.pemPrivateKey)));
		}
		catch (Exception e) {
			throw error(LE_ERR_INVALID_PRIVATEKEY, "Invalid private key: " + e.getMessage());
		}
		// The application name is the certificate subject's distinguished name; the cache and the
		// server see the session under it.
		handle.appName = handle.certificate.getSubjectX500Principal().getName();
		handle.magic = LE_MAGIC;
		signEvents = LogEventConfig.logSigned == 1 || (flags & LE_SIGNED_CHAIN) != 0;
		// With dropAllEvents set no connection or cache is opened, and logEventExt discards every
		// event as a success.
		if (LogEventConfig.dropAllEvents)
			return;
		int code = connect();
		// A failed connect is an error only when caching is off or the cache cannot be opened; on
		// the cache logOpen returns normally with lastError left at LE_ERR_LOGSERVER_OFFLINE by
		// openCache.
		if (code != 0 && ((flags & LE_NO_CACHING) != 0 || !openCache()))
			throw error(code, "No log server answered");
	}

	public synchronized void logOpenSimple(String appName, String password, int flags) throws LogEventException {
		handle.flags = flags;
		handle.appName = appName;
		handle.magic = LE_MAGIC;
		this.password = password;
		LogEventConfig.readConfiguration(null);
		if (LogEventConfig.dropAllEvents)
			return;
		// certs stays null here, so connect signs in with signIn and the password; unlike logOpen
		// there is no cache fallback when this fails.
		int code = connect();
		if (code != 0)
			throw error(code, "No log server accepted the sign-in");
	}

	/**
	 * Returns true when the event was written (and acknowledged, if asked) or dropped by
	 * configuration; false after a field error, a signing failure or a failed send, with the
	 * reason in lastError.
	 */
	public synchronized boolean logEventExt(String component, int eventID, int severity, int grouping, int flags,
			String originator, int originatorType, String target, int targetType, String subTarget, String text1,
			String text2, String text3, int value1, int value2, int value3, int mimeHint, int dataSize, byte[] data) {
		handle.lastError = 0;
		if (LogEventConfig.dropAllEvents || (filterDebug && severity == LE_DEBUG))
			return true;
		// Truncation can be asked per event or for the whole session through the open flags.
		boolean truncate = ((flags | handle.flags) & TRUNCATE_OVERSIZED) != 0;
		int maxData = LogEventConfig.allowBigData ? LogEventConfig.logMaxBigData : MAX_LOGEVENT_DATA_SIZE;
		byte[] signature = null;
		try {
			component = fit(component, MAX_LOGEVENT_COMPONENT_SIZE, truncate, LE_ERR_COMPONENT_TOO_LONG);
			originator = fit(originator, MAX_LOGEVENT_TEXT_SIZE, truncate, LE_ERR_STRING_TOO_LONG);
			target = fit(target, MAX_LOGEVENT_TEXT_SIZE, truncate, LE_ERR_STRING_TOO_LONG);
			subTarget = fit(subTarget, MAX_LOGEVENT_TEXT_SIZE, truncate, LE_ERR_STRING_TOO_LONG);
			text1 = fit(text1, MAX_LOGEVENT_TEXT_SIZE, truncate, LE_ERR_STRING_TOO_LONG);
			text2 = fit(text2, MAX_LOGEVENT_TEXT_SIZE, truncate, LE_ERR_STRING_TOO_LONG);
			text3 = fit(text3, MAX_LOGEVENT_TEXT_SIZE, truncate, LE_ERR_STRING_TOO_LONG);
			// dataSize caps how much of data is used: with 3 bytes and dataSize 2 only the first 2
			// are kept. Beyond maxData the event is refused, or with truncation cut; 4000 bytes
			// against a limit of 3072 keep the first 3072.
			if (data != null) {
				data = Arrays.copyOf(data, Math.min(dataSize, data.length));
				if (data.length > maxData && !truncate)
					throw error(LE_ERR_DATA_TOO_LARGE, "Data too large");
				data = Arrays.copyOf(data, Math.min(data.length, maxData));
			}
		}
		catch (LogEventException e) {
			return false;
		}
		// The clock is split into whole seconds and the remainder; now = 1234567 gives seconds
		// 1234 and milliseconds 567.
		long now = System.currentTimeMillis();
		int seconds = (int) (now / 1000);
		int milliseconds = (int) (now % 1000);
		try {
			// The signed bytes are always the extended layout with base flags
			// LE_FLAG_HAVE_SIGNATURE and no signature, whatever the ACK bit and protocol version,
			// so a checker can rebuild them from the received fields.
			if (signEvents && handle.privateKey != null) {
				handle.signatureContext = Signature.getInstance("SHA256withRSA");
				handle.signatureContext.initSign(handle.privateKey);
				handle.signatureContext.update(buildPayload(true, LE_FLAG_HAVE_SIGNATURE, eventID, severity, grouping,
					value1, value2, mimeHint, seconds, milliseconds, handle.sessionId, value3, originatorType, targetType,
					component, originator, target, subTarget, text1, text2, text3, data, null));
				handle.signature = handle.signatureContext.sign();
				handle.signatureSize = handle.signature.length;
				signature = handle.signature;
			}
		}
		catch (Exception e) {
			handle.lastError = LE_ERR_INVALID_PRIVATEKEY;
			return false;
		}
		// The protocol version comes from the server at sign-in; below LE_PROT_ONTARIO102 the
		// short 'E' layout is sent instead of 'V'.
		boolean extended = LogEventConfig.logProtVersion >= LE_PROT_ONTARIO102;
		// Of the caller's flags only the ACK bit reaches the payload; buildPayload adds the
		// presence bits itself.
		byte[] payload = buildPayload(extended, flags & LE_FLAG_ACK_EVENT, eventID, severity, grouping, value1, value2,
			mimeHint, seconds, milliseconds, handle.sessionId, value3, originatorType, targetType, component, originator,
			target, subTarget, text1, text2, text3, data, signature);
		// With the ACK bit set, send waits for the peer's answer byte before returning.
		return send(extended ? LE_CMD_EVENT_EXT : LE_CMD_EVENT, payload, (flags & LE_FLAG_ACK_EVENT) != 0);
	}

	/**
	 * The event payload (little-endian integers: flags, the fixed fields, three more for 'V'; then the
	 * component and each present string, data and signature, each a length and its bytes), shared by
	 * the client and by whoever checks a signature:
	 * the presence bits of the strings, data (and big data) and signature are set here from which
	 * arguments are not null, on top of flags; extended selects the 'V' layout over the 'E' one.
	 * The signed bytes are this payload built with flags LE_FLAG_HAVE_SIGNATURE and no signature.
	 */
	public static byte[] buildPayload(boolean extended, int flags, int eventID, int severity, int grouping,
			int value1, int value2, int mimeHint, int clientTimestamp, int clientMS, int sessionID, int value3,
			int originatorType, int targetType, String component, String originator, String target, String subTarget,
			String text1, String text2, String text3, byte[] data, byte[] signature) {
		String[] strings = { originator, target, subTarget, text1, text2, text3 };
		for (int i = 0; i < strings.length; i++) {
			// In the 'E' layout only text1 and text2 get presence bits, so originator, target,
			// subtarget and text3 are left out even when given.
			if (strings[i] != null && (extended || STRING_FLAGS[i] == LE_FLAG_HAVE_TEXT1 || STRING_FLAGS[i] == LE_FLAG_HAVE_TEXT2))
				flags |= STRING_FLAGS[i];
		}
		// Data longer than MAX_LOGEVENT_DATA_SIZE is also marked LE_FLAG_BIG_DATA.
		if (data != null)
			flags |= LE_FLAG_HAVE_DATA | (data.length > MAX_LOGEVENT_DATA_SIZE ? LE_FLAG_BIG_DATA : 0);
		if (signature != null)
			flags |= LE_FLAG_HAVE_SIGNATURE;
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		int[] fixed = { flags, eventID, severity, grouping, value1, value2, mimeHint, clientTimestamp, clientMS, sessionID,
			value3, originatorType, targetType };
		// 'E' writes the first ten ints; 'V' adds value3, originatorType and targetType.
		for (int i = 0; i < (extended ? fixed.length : fixed.length - 3); i++)
			payload.writeBytes(Util.getLEBytes(fixed[i]));
		// The component is always written; null goes out as a zero-length field.
		writeField(payload, (component == null ? "" : component).getBytes(StandardCharsets.UTF_8));
		for (int i = 0; i < strings.length; i++) {
			// Strings are written in STRING_FLAGS order and only when their bit is set in the
			// final flags.
			if ((flags & STRING_FLAGS[i]) != 0)
				writeField(payload, strings[i].getBytes(StandardCharsets.UTF_8));
		}
		if (data != null)
			writeField(payload, data);
		if (signature != null)
			writeField(payload, signature);
		return payload.toByteArray();
	}

	/**
	 * The event ID goes out as four little-endian bytes; only the status byte comes back, and the
	 * remove and reset commands below follow the same pattern.
	 */
	public synchronized boolean logAddMonitor(int eventID) {
		return command(LE_CMD_ADD_MONITOR, Util.getLEBytes(eventID), 0) != null;
	}

	public synchronized boolean logRemoveMonitor(int eventID) {
		return command(LE_CMD_REMOVE_MONITOR, Util.getLEBytes(eventID), 0) != null;
	}

	public synchronized boolean logRemoveMonitorList() {
		return command(LE_CMD_RESET_MONITOR, new byte[0], 0) != null;
	}

	/**
	 * The reply is 8 bytes per monitor: event ID then count, each decoded low byte first. The walk
	 * runs from the last pair back, so the chain starts with the first pair: 16 bytes give i = 8
	 * then i = 0. Both a failure and an empty list return null.
	 */
	public synchronized Monitor logRequestMonitors() {
		byte[] list = command(LE_CMD_GET_MONITORS, new byte[0], 8);
		Monitor head = null;
		for (int i = (list == null ? 0 : list.length) - 8; i >= 0; i -= 8)
			head = new Monitor(Util.getBEInt(list, i), Util.getBEInt(list, i + 4), head);
		return head;
	}

	/**
	 * Unlike logRequestMonitors this throws on failure, so 0 here means the server really has no
	 * monitors.
	 */
	public synchronized int logRequestMonitorCount() throws LogEventException {
		byte[] list = command(LE_CMD_GET_MONITORS, new byte[0], 8);
		if (list == null)
			throw error(handle.lastError, "Cannot request the monitors");
		return list.length / 8;
	}

	public synchronized String logReadAppConfiguration() {
		// An item size of 1 makes the count the byte length of the UTF-8 text that follows.
		byte[] configuration = command(LE_CMD_READ_APP_CONFIG, new byte[0], 1);
		return configuration == null ? null : new String(configuration, StandardCharsets.UTF_8);
	}

	/**
	 * Errors while sending the terminate command are ignored because the socket is closed
	 * regardless; with both peers already gone every step is skipped, so calling it twice or after
	 * a failed open does nothing more.
	 */
	public synchronized void logClose() {
		try {
			if (handle.primarySocket != null)
				sendFrame(handle.primarySocket, LE_CMD_TERMINATE, new byte[0]);
		}
		catch (Exception e) {
			// closing anyway
		}
		if (handle.primarySocket != null)
			handle.primarySocket.closeConnection();
		handle.primarySocket = null;
		closeCache();
	}

	/**
	 * Not synchronized; it reads the status the last synchronized call left.
	 */
	public int logGetError() {
		return handle.lastError;
	}

	/** Signs in on the log host, then on each failover host; 0, or the error of the last one tried. */
	private int connect() {
		// Hosts are tried as the log host followed by the failover hosts in configuration order; A
		// with failover B and C gives A, B, C.
		String[] hosts = new String[LogEventConfig.logFOHost.length + 1];
		hosts[0] = LogEventConfig.logHost;
		System.arraycopy(LogEventConfig.logFOHost, 0, hosts, 1, LogEventConfig.logFOHost.length);
		int code = LE_ERR_COMMUNICATION_ERROR;
		for (int i = 0; i < hosts.length; i++) {
			SLSConnection connection = null;
			try {
				connection = new SLSConnection(handle.certs, handle.privateKey, hosts[i], LogEventConfig.logEnginePort);
				// Certificate sessions use authenticate and password sessions signIn; both return
				// the server's answer byte, whose bits drive signing and debug filtering.
				byte auth = handle.certs != null ? connection.authenticate() : signIn(connection);
				handle.primarySocket = connection;
				handle.socketIndex = i;
				// logSigned 1 or LE_SIGNED_CHAIN forces signing; logSigned 0 lets the server's
				// LE_CMD_SIGNED_EVENTS bit decide; any other value signs only with the flag.
				signEvents = LogEventConfig.logSigned == 1 || (handle.flags & LE_SIGNED_CHAIN) != 0
					|| (LogEventConfig.logSigned == 0 && (auth & LE_CMD_SIGNED_EVENTS) != 0);
				// logDebug -1 always filters debug events, 0 follows the server's
				// LE_CMD_FILTER_DEBUG bit, any other value never filters.
				filterDebug = LogEventConfig.logDebug == -1 || (LogEventConfig.logDebug == 0 && (auth & LE_CMD_FILTER_DEBUG) != 0);
				handle.lastError = 0;
				return 0;
			}
			catch (SLSException e) {
				// Each failure overwrites code, so the value returned is the error of the last
				// host tried.
				code = e.getErrorCode();
			}
			catch (Exception e) {
				code = LE_ERR_COMMUNICATION_ERROR;
			}
			// A host that failed midway is closed before the next one is tried.
			if (connection != null)
				connection.closeConnection();
		}
		return code;
	}

	/** The steps of SLSConnection.authenticate with 'A', name and password sent over TLS first. */
	private byte signIn(SLSConnection connection) throws Exception {
		connection.openConnection();
		// The version is stored in the shared configuration, so it selects the event layout for
		// every session, not only this one.
		LogEventConfig.logProtVersion = connection.getByte();
		// A length byte and that many bytes follow the version; they are read and dropped.
		connection.getBytes(connection.getByte());
		connection.sendData(new byte[] { LE_CMD_SEND_IP_ADDRESS });
		connection.sendData(Util.getLEInt(Util.getLocalIPAddress(connection)));
		connection.flushData();
		connection.getByte();
		// TLS starts before the name and password are sent, so the credentials never go out in
		// plain text.
		connection.sendData(new byte[] { LE_CMD_STARTTLS });
		connection.flushData();
		connection.getByte();
		connection.enableSSLAlways();
		// Name and password are each ended by a 0 byte.
		byte[] credentials = (handle.appName + "\0" + password + "\0").getBytes(StandardCharsets.UTF_8);
		sendFrame(connection, LE_CMD_PERFORM_AUTH, credentials);
		byte auth = connection.getByte();
		// A missing OK bit becomes LE_ERR_BAD_SERVER_CREDENTIALS, which connect then returns as
		// its code.
		if ((auth & LE_CMD_OK) == 0) {
			SLSException exception = new SLSException("Authentication failed");
			exception.setErrorCode(LE_ERR_BAD_SERVER_CREDENTIALS);
			throw exception;
		}
		// When the server does not keep TLS, the session leaves it after sign-in and later frames
		// go out in plain text.
		if ((auth & LE_CMD_TLS_OK) == 0) {
			sendFrame(connection, LE_CMD_STOPTLS, new byte[0]);
			connection.disableSSLAlways();
			connection.getByte();
		}
		return auth;
	}

	/** Opens the local cache with the session's credentials (last error 9). */
	private boolean openCache() {
		try {
			// The cache listens on the loopback address at logCachePort; it first sends a 4-byte
			// greeting, which is read and dropped.
			handle.cacheSocket = new Socket("127.0.0.1", LogEventConfig.logCachePort);
			handle.cacheOut = new DataOutputStream(handle.cacheSocket.getOutputStream());
			handle.cacheIn = new DataInputStream(handle.cacheSocket.getInputStream());
			handle.cacheIn.readInt();
			// Application name, log host, PEM certificate and PEM key, each ended by a 0 byte, so
			// the cache can forward under these credentials.
			byte[] welcome = (handle.appName + "\0" + LogEventConfig.logHost + "\0" + handle.pemCertificate + "\0"
				+ handle.pemPrivateKey + "\0").getBytes(StandardCharsets.UTF_8);
			// getLEInt makes writeInt send the length little-endian, as the cache expects.
			handle.cacheOut.writeInt(Util.getLEInt(welcome.length));
			handle.cacheOut.write(welcome);
			handle.cacheOut.flush();
			handle.cacheIn.readByte();
			handle.useCache = true;
			// offlineTime starts the clock that send uses to try the servers again.
			handle.offlineTime = System.currentTimeMillis();
			handle.lastError = LE_ERR_LOGSERVER_OFFLINE;
			return true;
		}
		catch (Exception e) {
			// A half-opened cache socket is closed so useCache stays false.
			closeCache();
			return false;
		}
	}

	/** Ends the cache session with 'Q', if there is one. */
	private void closeCache() {
		try {
			// The terminate command is sent only when a cache session was fully opened.
			if (handle.useCache)
				writeFrame(LE_CMD_TERMINATE, new byte[0]);
			if (handle.cacheSocket != null)
				handle.cacheSocket.close();
		}
		catch (Exception e) {
			// already gone
		}
		// Reset even after an exception, so the session never writes to a dead cache.
		handle.cacheSocket = null;
		handle.useCache = false;
	}

	/**
	 * Sends one event to the server or the cache; a failure moves the session to the next server
	 * that answers, else to the cache, and sends once more. On the cache the server is tried again
	 * after the reconnect interval.
	 */
	private boolean send(int cmd, byte[] payload, boolean ack) {
		// While on the cache, once logCheckInterval seconds have passed the servers are tried
		// again; success closes the cache so later frames go to the server. The clock restarts
		// either way, and the check runs only when an event is sent.
		if (handle.useCache && System.currentTimeMillis() - handle.offlineTime > LogEventConfig.logCheckInterval * 1000L) {
			handle.offlineTime = System.currentTimeMillis();
			if (connect() == 0)
				closeCache();
		}
		// At most two tries: a first failure drops the server connection and reconnects or opens
		// the cache, then loops once; a second failure, or any failure while already on the cache,
		// ends with LE_ERR_NOT_LOGGED_COMM_ERR.
		for (int attempt = 0;; attempt++) {
			try {
				writeFrame(cmd, payload);
				// Without ACK a written frame counts as OK; with it one answer byte is read from
				// the current peer.
				byte answer = !ack ? LE_CMD_OK : handle.useCache ? handle.cacheIn.readByte() : handle.primarySocket.getByte();
				// A refused event gives LE_ERR_NOT_LOGGED_REMOTE_ERR; an accepted one gives
				// LE_ERR_LOGGED_TO_CACHE on the cache (still returning true) or 0 on the server.
				handle.lastError = answer != LE_CMD_OK ? LE_ERR_NOT_LOGGED_REMOTE_ERR : handle.useCache ? LE_ERR_LOGGED_TO_CACHE : 0;
				return answer == LE_CMD_OK;
			}
			catch (Exception e) {
				if (handle.primarySocket != null)
					handle.primarySocket.closeConnection();
				handle.primarySocket = null;
				if (attempt > 0 || handle.useCache || (connect() != 0 && ((handle.flags & LE_NO_CACHING) != 0 || !openCache()))) {
					handle.lastError = LE_ERR_NOT_LOGGED_COMM_ERR;
					return false;
				}
			}
		}
	}

	/** A server command answered with a status byte and, when itemSize is not 0, a count of items. */
	private byte[] command(int cmd, byte[] payload, int itemSize) {
		// Commands need the server: on the cache or after close they fail with
		// LE_ERR_LOGSERVER_OFFLINE, and unlike send they never reconnect.
		if (handle.primarySocket == null) {
			handle.lastError = LE_ERR_LOGSERVER_OFFLINE;
			return null;
		}
		try {
			writeFrame(cmd, payload);
			if (handle.primarySocket.getByte() != LE_CMD_OK) {
				handle.lastError = LE_ERR_NOT_LOGGED_REMOTE_ERR;
				return null;
			}
			handle.lastError = 0;
			// An empty array signals success without items; otherwise a count is read and count
			// times itemSize bytes follow, so 2 monitors of 8 bytes are 16 bytes.
			return itemSize == 0 ? new byte[0] : handle.primarySocket.getBytes(handle.primarySocket.getInt() * itemSize);
		}
		catch (Exception e) {
			handle.lastError = LE_ERR_COMMUNICATION_ERROR;
			return null;
		}
	}

	/**
	 * A frame is the command, the payload length and the payload; on the cache each int goes
	 * through getLEInt so the big-endian writeInt lands little-endian, the same bytes sendFrame
	 * sends.
	 */
	private void writeFrame(int cmd, byte[] payload) throws Exception {
		if (!handle.useCache) {
			sendFrame(handle.primarySocket, cmd, payload);
			return;
		}
		handle.cacheOut.writeInt(Util.getLEInt(cmd));
		handle.cacheOut.writeInt(Util.getLEInt(payload.length));
		handle.cacheOut.write(payload);
		handle.cacheOut.flush();
	}

	/**
	 * Static because signIn sends frames on a connection that is not yet stored in handle.
	 */
	private static void sendFrame(SLSConnection connection, int cmd, byte[] payload) throws Exception {
		connection.sendData(Util.getLEInt(cmd));
		connection.sendData(Util.getLEInt(payload.length));
		connection.sendData(payload);
		connection.flushData();
	}

	/**
	 * A field is a 4-byte little-endian length and the bytes; "ab" becomes 02 00 00 00 61 62.
	 */
	private static void writeField(ByteArrayOutputStream payload, byte[] field) {
		payload.writeBytes(Util.getLEBytes(field.length));
		payload.writeBytes(field);
	}

	/** value within max UTF-8 bytes: cut when truncate is set, else the error. */
	private String fit(String value, int max, boolean truncate, int code) throws LogEventException {
		// null passes through so the field stays absent; the limit counts UTF-8 bytes, not
		// characters.
		if (value == null || value.getBytes(StandardCharsets.UTF_8).length <= max)
			return value;
		if (!truncate)
			throw error(code, "Too long");
		// Every character takes at least one byte, so the first cut to max characters loses
		// nothing that could fit; then one character at a time is dropped. 200 "é" against 255
		// bytes: 200 characters are 400 bytes, trimmed to 127 characters, 254 bytes.
		value = value.substring(0, Math.min(value.length(), max));
		while (value.getBytes(StandardCharsets.UTF_8).length > max)
			value = value.substring(0, value.length() - 1);
		return value;
	}

	/**
	 * Records the code in lastError and returns the exception rather than throwing it, so callers
	 * write throw error(...).
	 */
	private LogEventException error(int code, String message) {
		handle.lastError = code;
		LogEventException exception = new LogEventException(message);
		exception.setErrorCode(code);
		return exception;
	}
}
