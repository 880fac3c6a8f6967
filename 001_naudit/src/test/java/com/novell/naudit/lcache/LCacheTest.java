/*
 * Runs the cache program end to end: each test starts LCache on its own ports through Peers, joins
 * as an application with welcome, sends framed events with send and watches both the cache file
 * and the lines the log server prints. A cache file back at its header length shows that every
 * cached event was forwarded and taken out again. relay sits between cache and server when a test
 * needs the forwarding connection cut after a given number of bytes.
 */
package com.novell.naudit.lcache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.novell.naudit.Peers;
import com.novell.naudit.logevent.LogEvent;
import com.novell.naudit.util.Constants;
import com.novell.naudit.util.LogEventConfig;
import com.novell.naudit.util.Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * The cache program as LCache.main joins ClientConnection and MonitorCache, with the log-server
 * stand-in as the peer.
 */
class LCacheTest extends Peers
{
	@Test
	void cachesEventsAcknowledgesAndForwardsThemWithinTheInterval() throws Exception
	{
		startLogServer(21501);
		startCache(21502, "-dir:" + dir, "-int:1", "-port:21502", "-slsport:21501");
		Socket client = welcome("app");
		File file = cacheFile();
		// The length right after the welcome, before any event, is the bare header; the last wait
		// of the test expects the file to shrink back to it.
		long header = file.length();
		DataInputStream in = new DataInputStream(client.getInputStream());
		// An event with flags 0x1000 and ID 1; the cache's answer to it is the single byte 1 read
		// next.
		send(client, 0x1000, 1);
		assertEquals(1, in.read());
		// With flag 0x80 send adds the originator "someone", which the wait below looks for; no
		// answer is read for this event.
		send(client, 0x80, 2);
		// A 'Q' command with length 0 and no payload; no answer is read for it either.
		send(client, 'Q', 0, new byte[0]);
		await(() -> printed.toString().contains("Originator=\"someone\""));
		// Event 1 went out with flags 0x1000 but is expected to be printed with Flags=0x0.
		assertTrue(printed.toString().contains("Flags=0x0 EventID=1 "), printed.toString());
		await(() -> file.length() == header);
	}

	@Test
	void keepsEventsWhileTheServerIsDownAndForwardsThemAfterARestart() throws Exception
	{
		// Nothing listens on 21504 yet, so the cache can only keep the event in its file.
		startCache(21503, "-dir:" + dir, "-int:1", "-port:21503", "-slsport:21504");
		Socket client = welcome("app");
		long header = cacheFile().length();
		send(client, 0x1000, 7);
		assertEquals(1, client.getInputStream().read());
		stopCache();
		// The event outlives the stop: the file is still longer than its header.
		assertTrue(cacheFile().length() > header);

		startCache(21503, "-dir:" + dir, "-int:1", "-port:21503", "-slsport:21504");
		// The server comes up after the cache, so the cache has to reach it on a later try, one
		// interval (-int:1) apart.
		startLogServer(21504);
		await(() -> printed.toString().contains("EventID=7 "));
		await(() -> cacheFile().length() == header);
	}

	@Test
	void readsTheConfigurationFileAndAppliesBothLimitActions() throws Exception
	{
		// The header size for this certificate and key, used as LogMaxCacheSize so the cache file
		// is at its limit before any event.
		long header = new LCache().getMagicHeaderSize(resource("app-cert.pem"), resource("app-key.pem"));
		Path config = Path.of(LogEventConfig.LOGEVENT_CONFIG_FILE);
		// startCache gets no arguments below, so directory, ports and interval all come from the
		// configuration file Peers points LogEventConfig at.
		String settings = "JLogCacheDir=" + dir.resolve("cache") + "\nJLogCachePort=21505\nLogEnginePort=21506\n"
			+ "LogReconnectInterval=1\nLogMaxCacheSize=" + header + "\nLogCacheLimitAction=";
		Files.writeString(config, settings + "stop logging\n");
		startCache(21505);
		Socket client = welcome("app");
		send(client, 0x1000, 1);
		assertEquals(1, client.getInputStream().read());
		send(client, 0x1000, 2);
		client.setSoTimeout(1000);
		// Under "stop logging" event 1 is still acknowledged, but event 2, arriving with the file
		// past the limit, gets no answer within the one-second timeout.
		assertThrows(SocketTimeoutException.class, () -> client.getInputStream().read());
		long withOneEvent = cacheFile().length();
		stopCache();

		Files.writeString(config, settings + "drop cache\n");
		startCache(21505);
		Socket again = welcome("app");
		send(again, 0x1000, 3);
		assertEquals(1, again.getInputStream().read());
		// Under "drop cache" the old file's content goes: after event 3 the file is as long as it
		// was with only event 1, since all these events are the same size.
		assertEquals(withOneEvent, cacheFile().length());
		startLogServer(21506);
		await(() -> printed.toString().contains("EventID=3 "));
		assertFalse(printed.toString().contains("EventID=1 "));
	}

	@Test
	void aBadWelcomeClosesTheConnectionAndCachesNothing() throws Exception
	{
		startCache(21507, "-dir:" + dir, "-int:1", "-port:21507", "-slsport:21508");
		String certificate = resource("app-cert.pem");
		String key = resource("app-key.pem");
		// The first welcome lacks the NUL after the key; the second has a certificate field that
		// does not parse.
		String[] welcomes = { "app\0host\0" + certificate + "\0" + key, "app\0host\0not a certificate\0" + key + "\0" };
		for (String welcome : welcomes)
		{
			Socket client = connect();
			// The greeting has to be read before the welcome is sent.
			new DataInputStream(client.getInputStream()).readInt();
			byte[] bytes = welcome.getBytes(StandardCharsets.UTF_8);
			new DataOutputStream(client.getOutputStream()).writeInt(Util.getLEInt(bytes.length));
			client.getOutputStream().write(bytes);
			// -1 means the cache closed the connection without an answer byte.
			assertEquals(-1, client.getInputStream().read());
		}
		// Neither welcome left a cache file in the directory.
		assertEquals(0, dir.toFile().listFiles((d, name) -> name.startsWith("lc")).length);
	}

	@Test
	void aConnectionDroppedPartwayKeepsTheEventsNotSentForTheNextPass() throws Exception
	{
		startLogServer(21509);
		startCache(21510, "-dir:" + dir, "-int:1", "-port:21510", "-slsport:21511");
		Socket client = welcome("app");
		long header = cacheFile().length();
		for (int i = 1; i <= 32; i++)
		{
			// Each event carries 256 KiB of data, so the 32 events make several mebibytes, far
			// beyond what the first relay lets through.
			byte[] payload = LogEvent.buildPayload(true, 0x1000, i, 7, 0, 1, 2, 0, 1700000000, 5, 9, 3, 0, 0, "test", null, null,
				null, null, null, null, new byte[1 << 18], null);
			send(client, 'V', payload.length, payload);
			assertEquals(1, client.getInputStream().read());
		}
		long full = cacheFile().length();
		// The cache's server port is the relay, which passes about 1 MiB to the real server and
		// then closes both sockets.
		relay(21511, 21509, 1 << 20);
		await(() -> cacheFile().length() < full);
		// The file shrank but still holds the events that did not get through.
		assertTrue(cacheFile().length() > header);
		// A second relay with no byte limit lets the rest through on the next pass.
		relay(21511, 21509, Long.MAX_VALUE);
		await(() -> printed.toString().contains("EventID=32 "));
		await(() -> cacheFile().length() == header);
	}

	@Test
	void aShortEventLeavesNoPartOfItInTheCache() throws Exception
	{
		startCache(21512, "-dir:" + dir, "-int:1", "-port:21512", "-slsport:21513");
		Socket client = welcome("app");
		// A 'V' command whose two zero bytes are too short for an event; the valid event 5 must
		// still be acknowledged and forwarded after it.
		send(client, 'V', 2, new byte[2]);
		send(client, 0x1000, 5);
		assertEquals(1, client.getInputStream().read());
		startLogServer(21513);
		await(() -> printed.toString().contains("EventID=5 "));
	}

	@Test
	void aCacheFileThatCannotBeDroppedLeavesTheOtherApplicationsForwarding() throws Exception
	{
		long header = new LCache().getMagicHeaderSize(resource("app-cert.pem"), resource("app-key.pem"));
		Files.writeString(Path.of(LogEventConfig.LOGEVENT_CONFIG_FILE), "JLogCacheDir=" + dir.resolve("cache")
			+ "\nJLogCachePort=21514\nLogEnginePort=21515\nLogReconnectInterval=1\nLogMaxCacheSize=" + header
			+ "\nLogCacheLimitAction=drop cache\n");
		startCache(21514);
		Socket client = welcome("app");
		send(client, 0x1000, 1);
		assertEquals(1, client.getInputStream().read());
		// Deleting the file makes the drop that event 2 needs fail.
		Files.delete(cacheFile().toPath());
		send(client, 0x1000, 2);
		// The failure closes this application's connection, while another application's connection
		// keeps being acknowledged and forwarded below.
		assertEquals(-1, client.getInputStream().read());
		Socket other = welcome("other");
		send(other, 0x1000, 3);
		assertEquals(1, other.getInputStream().read());
		startLogServer(21515);
		await(() -> printed.toString().contains("EventID=3 "));
	}

	@Test
	void sunOsSelectsTheSolarisCacheDirectory() throws Exception
	{
		String os = System.getProperty("os.name");
		System.setProperty("os.name", "SunOS");
		// A loader with no parent loads LogEventConfig afresh, so its static initialisation runs
		// again with os.name set to SunOS.
		try (URLClassLoader loader = new URLClassLoader(
			new URL[] { LogEventConfig.class.getProtectionDomain().getCodeSource().getLocation() }, null))
		{
			assertEquals("/opt/NOVLnaudit/jcache", loader.loadClass(LogEventConfig.class.getName()).getField("NAUDIT_TEMP_DIR").get(null));
		}
		finally
		{
			// Restores os.name even when the check fails, since the property is shared by the
			// whole JVM.
			System.setProperty("os.name", os);
		}
	}

	/** Passes the next connection on port to the log server on to, and drops it after limit bytes from the cache. */
	private static void relay(int port, int to, long limit) throws Exception
	{
		try (ServerSocket relay = new ServerSocket())
		{
			// a small receive buffer, so most of what the cache sends after the limit finds the connection gone
			relay.setReceiveBufferSize(1 << 16);
			relay.bind(new InetSocketAddress("127.0.0.1", port));
			// Takes the cache's connection first and only then opens the one to the server.
			try (Socket cache = relay.accept(); Socket server = new Socket("127.0.0.1", to))
			{
				// Copies the server's answers back to the cache until either socket closes;
				// closing both at the end of the try stops it.
				new Thread(() -> {
					try
					{
						server.getInputStream().transferTo(cache.getOutputStream());
					}
					catch (Exception e)
					{
						// dropped
					}
				}).start();
				byte[] chunk = new byte[8192];
				long passed = 0;
				// passed grows in whole reads of up to 8192 bytes, so the cut can come up to 8191
				// bytes past limit: with limit 1 << 20 the loop stops after the read that takes
				// passed to 1048576 or more; with Long.MAX_VALUE it runs until the cache closes
				// its end.
				for (int n; passed < limit && (n = cache.getInputStream().read(chunk)) > 0; passed += n)
					server.getOutputStream().write(chunk, 0, n);
			}
		}
	}

	/** Connects, checks the greeting and sends the welcome; returns after the cache's answer. */
	private Socket welcome(String appName) throws Exception
	{
		Socket client = connect();
		DataInputStream in = new DataInputStream(client.getInputStream());
		// The greeting is the cache protocol version, passed through Util.getBEInt before the
		// comparison.
		assertEquals(Constants.LE_CACHE_PROTOCOL_VERSION, Util.getBEInt(in.readInt()));
		// The four fields (application name, host, certificate PEM, key PEM) are each ended by a
		// NUL.
		byte[] welcome = (appName + "\0" + "127.0.0.1\0" + resource("app-cert.pem") + "\0" + resource("app-key.pem") + "\0")
			.getBytes(StandardCharsets.UTF_8);
		DataOutputStream out = new DataOutputStream(client.getOutputStream());
		// The length goes through Util.getLEInt before writeInt, like the command and length
		// fields in send.
		out.writeInt(Util.getLEInt(welcome.length));
		out.write(welcome);
		// The answer byte 1 means the welcome was accepted.
		assertEquals(1, in.read());
		return client;
	}

	/** Sends a 'V' event with component "test" and, with flag 0x80, an originator. */
	private static void send(Socket client, int flags, int eventID) throws Exception
	{
		// The originator argument is set only when flag 0x80 is given, so flags decide whether the
		// event carries one.
		byte[] payload = LogEvent.buildPayload(true, flags, eventID, 7, 0, 1, 2, 0, 1700000000, 5, 9, 3, 0, 0, "test",
			(flags & 0x80) != 0 ? "someone" : null, null, null, null, null, null, null, null);
		send(client, 'V', payload.length, payload);
	}

	private static void send(Socket client, int cmd, int len, byte[] payload) throws Exception
	{
		DataOutputStream out = new DataOutputStream(client.getOutputStream());
		// A frame is the command, then the payload length, then the payload; the flush makes it go
		// out before the caller waits for an answer.
		out.writeInt(Util.getLEInt(cmd));
		out.writeInt(Util.getLEInt(len));
		out.write(payload);
		out.flush();
	}
}
