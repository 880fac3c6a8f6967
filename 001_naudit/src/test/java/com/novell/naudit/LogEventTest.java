/*
 * Drives LogEvent end to end and checks what the test log server printed or what the calls
 * returned. Each test first writes logevent.conf, which opening reads, then starts the peers it
 * needs on the configured ports. Event tests close the session and wait for the server's "ended"
 * line before searching its output, so every event has been printed.
 */
package com.novell.naudit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The client library as applications call it, with the log-server stand-in and LCache as peers. */
class LogEventTest extends Peers
{
	/**
	 * JUnit creates a new test instance for each test method, so every test starts with a fresh,
	 * unopened session.
	 */
	private final LogEvent log = new LogEvent();

	/** Writes the configuration file that LogOpen reads: stand-in on 21521, cache on 21522. */
	private void configure(String lines) throws Exception
	{
		// A reconnect interval of 1 lets a cached session try the server again about a second
		// later; extra lines are appended so a test can add keys.
		Files.writeString(dir.resolve("logevent.conf"), "LogHost=127.0.0.1\nLogEnginePort=21521\nJLogCachePort=21522\n"
			+ "JLogCacheDir=" + dir.resolve("cache") + "\nLogReconnectInterval=1\n" + lines);
	}

	private long open() throws Exception
	{
		// Flags 0 means the credentials are PEM text; other tests pass file paths with
		// LE_FILE_CREDENTIALS.
		return log.LogOpen(resource("app-cert.pem"), resource("app-key.pem"), 0);
	}

	@Test
	void everyEventFormReachesTheServerAsSent() throws Exception
	{
		configure("");
		startLogServer(21521);
		assertEquals(0, open());
		byte[] data = { 1, 2, (byte) 0xFF };
		// dataSize 2 of the 3 bytes, so the server shows Data=0102, while the raw event below with
		// size 3 shows 0102ff.
		assertTrue(log.LogEventDirect("direct", 1, LogEvent.LE_WARNING, 3, 0, "t1", "t2", 10, 20, LogEvent.MIME_TEXT_XML, 2, data));
		// A null text1 is left out while an empty text2 is sent as an empty field, as the Text2=""
		// line expects.
		assertTrue(log.LogEventExt("ext", 2, 7, 4, 0, "bob", 1, "server", 2, "/home", null, "", "t3", 5, 6, 7, 0, 0, null));
		assertTrue(log.LogEventText("text", 3, 7, 0, "alice", "console"));
		assertTrue(log.LogEventNameValue("namevalue", 4, 7, 0, "retries", 2));
		assertTrue(log.LogEventLong("long", 5, 7, 0, 300, -4));
		assertTrue(log.LogEventRaw("raw", 6, 8, 0, LogEvent.MIME_APPLICATION_OCTET_STREAM, 3, data));
		log.LogClose();
		await(() -> printed.toString().contains("ended"));
		String out = printed.toString();
		assertTrue(out.contains("Flags=0x13 EventID=1 Severity=5 Grouping=3 Value1=10 Value2=20 MIMEType=3 "), out);
		assertTrue(out.contains("Component=\"direct\" Text1=\"t1\" Text2=\"t2\" Data=0102\n"), out);
		assertTrue(out.contains("Value3=7 OriginatorType=1 TargetType=2 Component=\"ext\" Originator=\"bob\" Target=\"server\""
			+ " SubTarget=\"/home\" Text2=\"\" Text3=\"t3\"\n"), out);
		assertTrue(out.contains("Component=\"text\" Text1=\"alice\" Text2=\"console\"\n"), out);
		assertTrue(out.contains("Flags=0x1 EventID=4 Severity=7 Grouping=0 Value1=2 "), out);
		assertTrue(out.contains("Value1=300 Value2=-4 "), out);
		assertTrue(out.contains("Flags=0x10 EventID=6 Severity=8 Grouping=0 Value1=0 Value2=0 MIMEType=4 "), out);
		assertTrue(out.contains("Component=\"raw\" Data=0102ff\n"), out);
	}

	@Test
	void fallsBackToTheCacheWhichForwardsWhenTheServerComesUp() throws Exception
	{
		configure("");
		startCache(21522, "-dir:" + dir.resolve("cache"), "-int:1", "-port:21522", "-slsport:21521");
		connect().close();
		// No server listens yet, so the open succeeds on the cache and leaves
		// LE_ERR_LOGSERVER_OFFLINE as the last error.
		assertEquals(0, log.LogOpen(path("app-cert.pem"), path("app-key.pem"), LogEvent.LE_FILE_CREDENTIALS));
		assertEquals(LogEvent.LE_ERR_LOGSERVER_OFFLINE, log.LogGetError());
		assertTrue(log.LogEventText("cached", 9, 7, 0x1000, "alice", null));
		assertEquals(LogEvent.LE_ERR_LOGGED_TO_CACHE, log.LogGetError());
		// Monitor commands need the server, so on the cache they fail with
		// LE_ERR_LOGSERVER_OFFLINE.
		assertFalse(log.LogAddMonitor(9));
		assertEquals(LogEvent.LE_ERR_LOGSERVER_OFFLINE, log.LogGetError());
		log.LogClose();
		// The event was only stored by the cache; starting the server lets the cache forward it,
		// which the wait below sees.
		startLogServer(21521);
		await(() -> printed.toString().contains("Component=\"cached\" Text1=\"alice\""));
	}

	@Test
	void monitorsCountTheEventsOfTheirIDsUntilRemoved() throws Exception
	{
		configure("");
		startLogServer(21521);
		assertEquals(0, open());
		assertTrue(log.LogAddMonitor(1) && log.LogAddMonitor(2));
		// Monitors exist for IDs 1 and 2 only, so ID 1 counts 2 events, ID 2 counts 1 and ID 3 is
		// not counted.
		for (long id : new long[] { 1, 2, 1, 3 })
			log.LogEventLong("monitored", id, 7, 0, 0, 0);
		long[] count = new long[1];
		assertTrue(log.LogRequestMonitors(count, null));
		assertEquals(2, count[0]);
		LogEvent.MonitorList[] list = new LogEvent.MonitorList[3];
		assertTrue(log.LogRequestMonitors(count, list));
		assertEquals(1, list[0].getEventID());
		assertEquals(2, list[0].getCount());
		assertEquals(2, list[1].getEventID());
		assertEquals(1, list[1].getCount());
		// The array has room for three monitors but the server holds two, so the last slot stays
		// null.
		assertNull(list[2]);
		assertTrue(log.LogRemoveMonitor(1));
		// Removing the same monitor twice fails the second time.
		assertFalse(log.LogRemoveMonitor(1));
		log.LogRequestMonitors(count, null);
		assertEquals(1, count[0]);
		assertTrue(log.LogRemoveMonitorList());
		log.LogRequestMonitors(count, null);
		assertEquals(0, count[0]);
	}

	@Test
	void readsTheApplicationConfigurationOfTheServer() throws Exception
	{
		configure("");
		// Non-ASCII text checks that the configuration comes back as UTF-8 unchanged.
		Files.writeString(dir.resolve("app.conf"), "Retention=30 days\nÉvénements=oui\n");
		startLogServer(21521, "-config:" + dir.resolve("app.conf"));
		assertEquals(0, open());
		assertEquals("Retention=30 days\nÉvénements=oui\n", log.LogReadAppConfiguration());
	}

	@Test
	void opensWithANameAndPassword() throws Exception
	{
		configure("");
		startLogServer(21521, "-users:reporter=secret,other=x");
		assertEquals(0, log.LogOpenSimple("reporter", "secret", 0));
		assertTrue(log.LogEventText("simple", 11, 7, 0x1000, "text", null));
		log.LogClose();
		// A wrong password makes the sign-in refuse with LE_ERR_BAD_SERVER_CREDENTIALS.
		assertEquals(LogEvent.LE_ERR_BAD_SERVER_CREDENTIALS, log.LogOpenSimple("reporter", "wrong", 0));
		assertTrue(printed.toString().contains("event V from reporter at 127.0.0.1"), printed.toString());
	}

	@Test
	void signsEachEventWhenTheServerAsks() throws Exception
	{
		configure("");
		// The -auth option makes the server's answer ask for signed events.
		startLogServer(21521, "-auth:41");
		assertEquals(0, open());
		assertTrue(log.LogEventText("signed", 12, 7, 0x1000, "one", null));
		assertTrue(log.LogEventLong("signed", 13, 7, 0x1000, 1, 2));
		String out = printed.toString();
		// n occurrences split the output into n + 1 pieces, so 2 means both events verified.
		assertEquals(2, out.split("SignatureVerifies=true").length - 1, out);
	}

	@Test
	void refusesAnOverLongComponentAndAMissingCertificateFile() throws Exception
	{
		configure("");
		startLogServer(21521);
		assertEquals(0, open());
		// 256 characters exceed the component limit; with truncation the same limit keeps 255, as
		// the truncation test expects.
		assertFalse(log.LogEventText("c".repeat(256), 14, 7, 0, "x", null));
		assertEquals(LogEvent.LE_ERR_COMPONENT_TOO_LONG, log.LogGetError());
		assertFalse(log.LogEventText("c", 14, 7, 0, "x".repeat(256), null));
		assertEquals(LogEvent.LE_ERR_STRING_TOO_LONG, log.LogGetError());
		// 3073 bytes are one more than the 3072 the truncation test keeps.
		assertFalse(log.LogEventRaw("c", 14, 7, 0, 0, 3073, new byte[3073]));
		assertEquals(LogEvent.LE_ERR_DATA_TOO_LARGE, log.LogGetError());
		log.LogClose();
		// Reading the missing file fails, which logOpen reports as LE_ERR_CANNOT_LOAD_CERTIFICATE.
		assertEquals(LogEvent.LE_ERR_CANNOT_LOAD_CERTIFICATE,
			log.LogOpen(dir.resolve("missing.pem").toString(), path("app-key.pem"), LogEvent.LE_FILE_CREDENTIALS));
		log.LogClose();
	}

	@Test
	void triesTheFailoverHostsInOrder() throws Exception
	{
		configure("");
		// Three hosts with only the last one listening, so the session opens after two failed
		// hosts.
		Files.writeString(dir.resolve("logevent.conf"), "LogHost=127.0.0.2,127.0.0.3,127.0.0.1\nLogEnginePort=21521\n");
		startLogServer(21521);
		assertEquals(0, open());
		assertTrue(log.LogEventText("failover", 15, 7, 0x1000, "x", null));
		log.LogClose();
		// No listed host listens and caching is off, so the open fails with the last host's error.
		Files.writeString(dir.resolve("logevent.conf"), "LogHost=127.0.0.2,127.0.0.3\nLogEnginePort=21521\n");
		assertEquals(LogEvent.LE_ERR_COMMUNICATION_ERROR, log.LogOpen(resource("app-cert.pem"), resource("app-key.pem"),
			LogEvent.LE_NO_CACHING));
	}

	@Test
	void truncatesOversizedFieldsWhenAsked() throws Exception
	{
		configure("");
		startLogServer(21521);
		assertEquals(0, open());
		// Worked: 300 "c" become 255; 200 "é" are 400 bytes and become 127, 254 bytes; 4000 data
		// bytes become 3072.
		assertTrue(log.LogEventDirect("c".repeat(300), 16, 7, 0, LogEvent.LE_TRUNCATE_OVERSIZED, "é".repeat(200), null, 0, 0, 0,
			4000, new byte[4000]));
		log.LogClose();
		await(() -> printed.toString().contains("ended"));
		String out = printed.toString();
		assertTrue(out.contains("Component=\"" + "c".repeat(255) + "\" Text1=\"" + "é".repeat(127) + "\" Data=" + "00".repeat(3072) + "\n"), out);
	}

	@Test
	void sendsTheShortFormToAnOldServerThatIsForced() throws Exception
	{
		configure("");
		startLogServer(21521, "-version:1");
		// A server reporting version 1 is refused while caching is off.
		assertEquals(LogEvent.LE_ERR_WRONG_SERVER_VERSION, log.LogOpen(resource("app-cert.pem"), resource("app-key.pem"),
			LogEvent.LE_NO_CACHING));
		// Forcing the server version lets the session open; events then go out in the short 'E'
		// layout.
		configure("ForceServerVersionNumber=1.0.1\n");
		assertEquals(0, open());
		assertTrue(log.LogEventExt("old", 17, 7, 0, 0x1000, "bob", 1, "server", 2, null, "t1", null, "t3", 1, 2, 3, 0, 0, null));
		assertTrue(printed.toString().contains("event E from CN=naudit example application at 127.0.0.1: Flags=0x1001 EventID=17 Severity=7 "
			+ "Grouping=0 Value1=1 Value2=2 MIMEType=0 "), printed.toString());
		// In the 'E' layout originator, target and text3 are left out, so only Text1 follows the
		// component.
		assertTrue(printed.toString().contains("Component=\"old\" Text1=\"t1\"\n"), printed.toString());
	}
}
