/*
 * Keeps a static, lazily built registry of LogDriver objects keyed by driver name, built from
 * every .xml file in the webapp's logdrivers directory and its subdirectories. Each synchronized
 * accessor rebuilds the whole registry when it is missing or when the recursive .xml count differs
 * from the number of entries. Before answering, it reloads any driver whose own files changed. The
 * accessors return a driver's configuration document, option tags for every driver, or one
 * driver's language properties.
 */
package com.novell.naudit.driver;

import com.novell.nps.WebappUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.w3c.dom.Document;

public class LogDriverHandler
{
	private static final String LOG_DRIVER_DIR;
	private static File driverDir;
	private static Hashtable logdrivers;
	
	static
	{
		new WebappUtil();
		LOG_DRIVER_DIR = WebappUtil.getRealPath("/portal/modules/naudit/logdrivers");
		driverDir = new File(LOG_DRIVER_DIR);
		logdrivers = null;

	}

	/**
	 * Only counts are compared, so a driver file edited in place is detected by
	 * LogDriver.hasModified instead; a registry that has not been built reports false.
	 */
	public static boolean hasModified()
	{
		int xmlcount = xmlCount(driverDir);
		if (logdrivers != null)
			if (logdrivers.size() != xmlcount)
				return true;
		return false;
	}

	/**
	 * Counts .xml files recursively; an invalid directory is printed and yields the count so far.
	 */
	private static int xmlCount(File directory)
	{
		int count = 0;
		try
		{
			if (!directory.isDirectory())
				throw new Exception("invalid log driver directory: " + LOG_DRIVER_DIR);

			// traverse all files
			File lgdFiles[] = directory.listFiles
			(
				new FileFilter()
				{
					public boolean accept(File path)
					{
						if (path.isDirectory() || path.getName().endsWith(".xml"))
							return true;
						return false;
					}
				}
			);
			if (lgdFiles == null || lgdFiles.length == 0)
				return count;

			for (int i = 0; i < lgdFiles.length; i++)
			{
				if (lgdFiles[i].isDirectory())  // recursive
					count += xmlCount(lgdFiles[i]);
				else	// file
					count++;
			}
			return count;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return count;
	}

	public static void initHashTables()
	{
		if (logdrivers != null)
			logdrivers.clear();
		else
			logdrivers = new Hashtable();
	}

	/**
	 * Requires initHashTables first so that logdrivers is non-null. A file that fails to parse is
	 * printed and skipped while the rest still load, and a later driver with the same name
	 * replaces an earlier one.
	 */
	public static void readDirectory(File directory)
	{
		try
		{
			if (!directory.isDirectory())
				throw new Exception("invalid log driver directory: " + LOG_DRIVER_DIR);

			// traverse all files
			File lgdFiles[] = directory.listFiles
			(
				new FileFilter()
				{
					public boolean accept(File path)
					{
						if (path.isDirectory() || path.getName().endsWith(".xml"))
							return true;
						return false;
					}
				}
			);
			if (lgdFiles == null || lgdFiles.length == 0)
				return;

			for (int i = 0; i < lgdFiles.length; i++)
			{
				if (lgdFiles[i].isDirectory())  // recursive
					readDirectory(lgdFiles[i]);
				else	// file
				{
					try
					{
						LogDriver lgd = new LogDriver(lgdFiles[i]);
						lgd.loadDriver();
						logdrivers.put(lgd.getName(),lgd);
					}
					catch (Exception fe)
					{
						fe.printStackTrace();
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static synchronized Document getConfiguration(String name)
	{
		LogDriver driver;

		if (logdrivers == null || hasModified())
		{
			initHashTables();
			readDirectory(driverDir);
		}
		driver = (LogDriver)logdrivers.get(name);
		if (driver != null)
		{
			if (driver.hasModified())
			{
				try
				{
					// The driver is removed under its old name and put back under the name read
					// from the reloaded file, since the name attribute may have changed. The
					// recursive call then finds it unmodified and returns its copy.
					logdrivers.remove(name);
					driver.loadDriver();
					logdrivers.put(driver.getName(),driver);
					return getConfiguration(name);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					return null;
				}
			}
			else
				return driver.getConfiguration();
		}
		return null;
	}

	public static synchronized String getSelectOptions(String language)
	{
		StringBuffer options = new StringBuffer();
		LogDriver driver;

		if (logdrivers == null || hasModified())
		{
			initHashTables();
			readDirectory(driverDir);
		}
		Enumeration e = logdrivers.elements();
		while (e.hasMoreElements())
		{
			driver = (LogDriver)e.nextElement();
			if (driver.hasModified())
			{
				try
				{
					logdrivers.remove(driver.getName());
					driver.loadDriver();
					logdrivers.put(driver.getName(),driver);
				}
				catch (Exception excep)
				{
					excep.printStackTrace();
					// A driver that fails to reload has already been removed, so it is left out of
					// the options.
					continue;
				}
			}
			options.append(driver.createSelectOption(language));
		}
		return options.toString();
	}

	public static synchronized Properties getDriverProperties(String driver, String language)
	{
		LogDriver lgddriver;

		if (logdrivers == null || hasModified())
		{
			initHashTables();
			readDirectory(driverDir);
		}

		lgddriver = (LogDriver)logdrivers.get(driver);
		if (lgddriver != null)
			return lgddriver.getProperties(language);
		return null;
	}

	public static void main(String[] args)
	{
		// Builds the registry once outside any request, through the same steps the accessors use.
		initHashTables();
		readDirectory(driverDir);
	}

}
