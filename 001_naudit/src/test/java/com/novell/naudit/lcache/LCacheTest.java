package com.novell.naudit.lcache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.novell.naudit.util.Constants;
import com.novell.naudit.util.LogEventConfig;
import com.novell.naudit.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.LogServer;

/**
 * The cache program as LCache.main joins ClientConnection and MonitorCache, with the log-server
 * stand-in as the peer. LCache keeps its state in statics, so each test starts and stops its own run.
 */
class LCacheTest
{
	@TempDir
	Path dir;

	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private LogServer logServer;
	private Thread lcache;
	private int cachePort;

	@AfterEach
	void stop() throws Exception
	{
		if (logServer != null)
			logServer.close();
		stopCache();
		LogEventConfig.LOGEVENT_CONFIG_FILE = "/etc/logevent.conf";
		LogEventConfig.logCacheLimitAction = 0;
		LogEventConfig.logMaxCacheSize = -1;
	}

	@Test
	void cachesEventsAcknowledgesAndForwardsThemWithinTheInterval() throws Exception
	{
		startLogServer(21501);
		startCache(21502, "-dir:" + dir, "-int:1", "-port:21502", "-slsport:21501");
		Socket client = welcome("app");
		File file = cacheFile();
		long header = file.length();
		DataInputStream in = new DataInputStream(client.getInputStream());
		send(client, 0x1000, 1);
		assertEquals(1, in.read());
		send(client, 0x80, 2);
		send(client, 'Q', 0, new byte[0]);
		await(() -> printed.toString().contains("Originator=\"someone\""));
		assertTrue(printed.toString().contains("Flags=0x0 EventID=1 "), printed.toString());
		await(() -> file.length() == header);
	}

	@Test
	void keepsEventsWhileTheServerIsDownAndForwardsThemAfterARestart() throws Exception
	{
		startCache(21503, "-dir:" + dir, "-int:1", "-port:21503", "-slsport:21504");
		Socket client = welcome("app");
		long header = cacheFile().length();
		send(client, 0x1000, 7);
		assertEquals(1, client.getInputStream().read());
		stopCache();
		assertTrue(cacheFile().length() > header);

		startCache(21503, "-dir:" + dir, "-int:1", "-port:21503", "-slsport:21504");
		startLogServer(21504);
		await(() -> printed.toString().contains("EventID=7 "));
		await(() -> cacheFile().length() == header);
	}

	@Test
	void readsTheConfigurationFileAndAppliesBothLimitActions() throws Exception
	{
		long header = new LCache().getMagicHeaderSize(resource("app-cert.pem"), resource("app-key.pem"));
		Path config = dir.resolve("logevent.conf");
		LogEventConfig.LOGEVENT_CONFIG_FILE = config.toString();
		String settings = "JLogCacheDir=" + dir.resolve("cache") + "\nJLogCachePort=21505\nLogEnginePort=21506\n"
			+ "LogReconnectInterval=1\nLogMaxCacheSize=" + header + "\nLogCacheLimitAction=";
		Files.writeString(config, settings + "stop logging\n");
		startCache(21505);
		Socket client = welcome("app");
		send(client, 0x1000, 1);
		assertEquals(1, client.getInputStream().read());
		send(client, 0x1000, 2);
		client.setSoTimeout(1000);
		assertThrows(SocketTimeoutException.class, () -> client.getInputStream().read());
		long withOneEvent = cacheFile().length();
		stopCache();

		Files.writeString(config, settings + "drop cache\n");
		startCache(21505);
		Socket again = welcome("app");
		send(again, 0x1000, 3);
		assertEquals(1, again.getInputStream().read());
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
		String[] welcomes = { "app\0host\0" + certificate + "\0" + key, "app\0host\0not a certificate\0" + key + "\0" };
		for (String welcome : welcomes)
		{
			Socket client = connect();
			new DataInputStream(client.getInputStream()).readInt();
			byte[] bytes = welcome.getBytes(StandardCharsets.UTF_8);
			new DataOutputStream(client.getOutputStream()).writeInt(Util.getLEInt(bytes.length));
			client.getOutputStream().write(bytes);
			assertEquals(-1, client.getInputStream().read());
		}
		assertEquals(0, dir.toFile().listFiles((d, name) -> name.startsWith("lc")).length);
	}

	private void startLogServer(int port) throws Exception
	{
		logServer = new LogServer(new String[] { "-port:" + port, "-cert:" + path("server-cert.pem"),
			"-key:" + path("server-key.pem") }, new PrintStream(printed, true));
		logServer.start();
	}

	private void startCache(int port, String... args) throws Exception
	{
		LCache.exiting = false;
		cachePort = port;
		lcache = new Thread(() -> {
			try
			{
				LCache.main(args);
			}
			catch (InterruptedException e)
			{
				// stopped
			}
		});
		lcache.start();
	}

	private void stopCache() throws Exception
	{
		if (lcache == null)
			return;
		LCache.exiting = true;
		// the accept loop checks the flag between connections
		connect().close();
		lcache.join();
		lcache = null;
	}

	/** Connects, checks the greeting and sends the welcome; returns after the cache's answer. */
	private Socket welcome(String appName) throws Exception
	{
		Socket client = connect();
		DataInputStream in = new DataInputStream(client.getInputStream());
		assertEquals(Constants.LE_CACHE_PROTOCOL_VERSION, Util.getBEInt(in.readInt()));
		byte[] welcome = (appName + "\0" + "127.0.0.1\0" + resource("app-cert.pem") + "\0" + resource("app-key.pem") + "\0")
			.getBytes(StandardCharsets.UTF_8);
		DataOutputStream out = new DataOutputStream(client.getOutputStream());
		out.writeInt(Util.getLEInt(welcome.length));
		out.write(welcome);
		assertEquals(1, in.read());
		return client;
	}

	/** Sends a 'V' event with the fixed part, component "test" and, with flag 0x80, an originator. */
	private static void send(Socket client, int flags, int eventID) throws Exception
	{
		ByteBuffer payload = ByteBuffer.allocate(80).order(ByteOrder.LITTLE_ENDIAN).putInt(flags).putInt(eventID);
		payload.putInt(7).putInt(0).putInt(1).putInt(2).putInt(0).putInt(1700000000).putInt(5).putInt(9);
		payload.putInt(3).putInt(0).putInt(0).putInt(4).put("test".getBytes(StandardCharsets.UTF_8));
		if ((flags & 0x80) != 0)
			payload.putInt(7).put("someone".getBytes(StandardCharsets.UTF_8));
		byte[] bytes = new byte[payload.position()];
		payload.flip().get(bytes);
		send(client, 'V', bytes.length, bytes);
	}

	private static void send(Socket client, int cmd, int len, byte[] payload) throws Exception
	{
		DataOutputStream out = new DataOutputStream(client.getOutputStream());
		out.writeInt(Util.getLEInt(cmd));
		out.writeInt(Util.getLEInt(len));
		out.write(payload);
		out.flush();
	}

	private Socket connect() throws Exception
	{
		for (int i = 0;; i++)
		{
			try
			{
				return new Socket("127.0.0.1", cachePort);
			}
			catch (Exception e)
			{
				if (i == 100)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	private File cacheFile()
	{
		File folder = new File(LogEventConfig.logCacheDir);
		File[] files = folder.listFiles((d, name) -> name.startsWith("lc"));
		assertEquals(1, files.length);
		return files[0];
	}

	private static void await(BooleanSupplier condition) throws Exception
	{
		for (int i = 0; !condition.getAsBoolean(); i++)
		{
			assertTrue(i < 150, "timed out");
			Thread.sleep(100);
		}
	}

	static String path(String name) throws Exception
	{
		return Path.of(LCacheTest.class.getResource("/" + name).toURI()).toString();
	}

	static String resource(String name) throws Exception
	{
		return Files.readString(Path.of(path(name)));
	}
}
