package com.novell.naudit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.novell.naudit.lcache.LCache;
import com.novell.naudit.util.LogEventConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import stubs.LogServer;

/**
 * The peers of the tests: the log-server stand-in (its printed lines in printed) and LCache run
 * through its main. LCache and LogEventConfig keep their state in statics (one JVM), so each test
 * starts its own peers and the statics the tests change are reset after it.
 */
public abstract class Peers
{
	@TempDir
	protected Path dir;

	protected final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private LogServer logServer;
	private Thread lcache;
	private int cachePort;

	@BeforeEach
	void configurationFile()
	{
		LogEventConfig.LOGEVENT_CONFIG_FILE = dir.resolve("logevent.conf").toString();
	}

	@AfterEach
	void stopPeers() throws Exception
	{
		if (logServer != null)
			logServer.close();
		stopCache();
		LogEventConfig.logCacheLimitAction = 0;
		LogEventConfig.logMaxCacheSize = -1;
		LogEventConfig.logSigned = 0;
		LogEventConfig.logForceVersion = false;
		LogEventConfig.logProtVersion = 4;
		LogEventConfig.logHost = "127.0.0.1";
		LogEventConfig.logFOHost = new String[0];
	}

	protected void startLogServer(int port, String... options) throws Exception
	{
		String[] args = { "-port:" + port, "-cert:" + path("server-cert.pem"), "-key:" + path("server-key.pem") };
		String[] all = new String[args.length + options.length];
		System.arraycopy(args, 0, all, 0, args.length);
		System.arraycopy(options, 0, all, args.length, options.length);
		logServer = new LogServer(all, new PrintStream(printed, true));
		logServer.start();
	}

	protected void startCache(int port, String... args)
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

	protected void stopCache() throws Exception
	{
		if (lcache == null)
			return;
		LCache.exiting = true;
		// the accept loop checks the flag between connections
		connect().close();
		lcache.join();
		lcache = null;
	}

	/** A connection to the cache, once it listens. */
	protected Socket connect() throws Exception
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

	protected static File cacheFile()
	{
		File[] files = new File(LogEventConfig.logCacheDir).listFiles((d, name) -> name.startsWith("lc"));
		assertEquals(1, files.length);
		return files[0];
	}

	protected static void await(BooleanSupplier condition) throws Exception
	{
		for (int i = 0; !condition.getAsBoolean(); i++)
		{
			assertTrue(i < 150, "timed out");
			Thread.sleep(100);
		}
	}

	protected static String path(String name) throws Exception
	{
		return Path.of("../stubs/credentials", name).toString();
	}

	protected static String resource(String name) throws Exception
	{
		return Files.readString(Path.of(path(name)));
	}
}
