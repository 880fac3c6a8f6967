package com.novell.naudit.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/** The driver folder as LogDriverHandler.main reads it, and a driver's language files. */
class LogDriverTest
{
	static
	{
		System.setProperty("nps.webapp", "../stubs/webapp");
	}

	@TempDir
	Path dir;

	String errorsOf(Runnable job)
	{
		PrintStream err = System.err;
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		System.setErr(new PrintStream(errors, true));
		try
		{
			job.run();
		}
		finally
		{
			System.setErr(err);
		}
		return errors.toString();
	}

	/** The host's folder loads without a report; a file that does not parse is reported by name. */
	@Test
	void mainLoadsTheDriverFolderAndReportsABadFile() throws Exception
	{
		assertEquals("", errorsOf(() -> LogDriverHandler.main(new String[0])));
		Files.writeString(dir.resolve("broken.xml"), "<logdriver name=\"broken\"><description>");
		assertTrue(errorsOf(() -> LogDriverHandler.readDirectory(dir.toFile())).contains("broken.xml"));
	}

	/** A missing language falls back to English, and without an English file of its own to the driver's name: another
	 * driver's files in the folder, also of a name that begins with this one's, are not taken for this driver's. */
	@Test
	void descriptionFallsBackToTheDefaultLanguage() throws Exception
	{
		Files.writeString(dir.resolve("drv.xml"), "<logdriver name=\"drv\"><description><resource key=\"d\"/></description></logdriver>");
		Files.writeString(dir.resolve("drv_de.properties"), "d=Treiber");
		Files.writeString(dir.resolve("other_en.properties"), "d=Other driver");
		Files.writeString(dir.resolve("drvweb_en.properties"), "d=Web driver");
		LogDriver driver = new LogDriver(dir.resolve("drv.xml").toFile());
		driver.loadDriver();
		assertEquals("Treiber", driver.getDescription("de"));
		assertEquals("drv", driver.getDescription("fr"));
		Files.writeString(dir.resolve("drv_en.properties"), "d=Driver");
		driver.readPropertyFiles();
		assertEquals("Driver", driver.getDescription("fr"));
		assertEquals("<option value=\"custom_drv\">Driver</option>", driver.createSelectOption("fr"));
		assertEquals("Treiber", driver.getProperties("de").getProperty("d"));
	}

	/** Two requests at once after the folder changed: while one rebuilds the table, the other still finds the host's driver. */
	@Test
	void lookupsAtTheSameTimeFindTheDriverWhileTheTableIsRebuilt() throws Exception
	{
		Files.writeString(dir.resolve("drv.xml"), "<logdriver name=\"drv\"/>");
		assertNotNull(LogDriverHandler.getConfiguration("lgdhttp"));
		Callable<Document> lookup = () -> LogDriverHandler.getConfiguration("lgdhttp");
		ExecutorService requests = Executors.newFixedThreadPool(2);
		for (int i = 0; i < 200; i++)
		{
			// one driver more in the table than in the folder: the next request rebuilds it
			LogDriverHandler.readDirectory(dir.toFile());
			for (Future<Document> found : requests.invokeAll(List.of(lookup, lookup)))
				assertNotNull(found.get());
		}
		requests.shutdown();
	}
}
