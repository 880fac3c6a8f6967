package com.novell.naudit.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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
	 * driver's files in the folder are not taken for this driver's. */
	@Test
	void descriptionFallsBackToTheDefaultLanguage() throws Exception
	{
		Files.writeString(dir.resolve("drv.xml"), "<logdriver name=\"drv\"><description><resource key=\"d\"/></description></logdriver>");
		Files.writeString(dir.resolve("drv_de.properties"), "d=Treiber");
		Files.writeString(dir.resolve("other_en.properties"), "d=Other driver");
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
}
