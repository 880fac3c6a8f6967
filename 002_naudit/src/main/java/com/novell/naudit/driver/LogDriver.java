/*
 * Models one log driver: its XML configuration file and the per-language .properties files stored
 * beside it. loadDriver parses the XML, reads the driver name and a description that is either
 * literal text or a resource key, and then maps language codes to DriverProperty wrappers through
 * readPropertyFiles. The description, option and property lookups pick a language, fall back to
 * "en", and reread any property file whose timestamp changed. hasModified compares the XML
 * timestamp and the property file count with the values recorded at load, so a caller knows when
 * to reload. The lookups depend on name and configuration, which loadDriver sets.
 */
package com.novell.naudit.driver;

import com.novell.naudit.reports.NAuditXmlHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.Hashtable;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LogDriver
{
	private static final String DEFAULT_LANGUAGE = "en";
	private long lastModified;
	private File lgd;			// lgd configuration file
	private File directory;		// driver directory
	private Document configuration;
	private String name;
	private String description;
	private String description_key;
	/**
	 * Maps lower-case language codes to DriverProperty entries; readPropertyFiles rebuilds it.
	 */
	private Hashtable languages;
	/**
	 * Count of matching property files from the last readPropertyFiles; adding or removing a file
	 * changes getFiles().length and marks the driver modified.
	 */
	private int fileCount = 0;

	LogDriver(File lgd)
	{
		this.lgd = lgd;
		directory = lgd.getParentFile();
		lastModified = lgd.lastModified();
		languages = new Hashtable();
	}

	public boolean hasModified()
	{
		if (lgd.lastModified() != lastModified || getFiles().length != fileCount)
			return true;
		return false;
	}

	private File[] getFiles()
	{
		// Accepts, case-insensitively, names ending in .properties that start with name + "_" or
		// equal name + ".properties"; for name "Foo", "foo_de.properties" and "FOO.properties"
		// match but "Foobar.properties" does not.
		File lgdFiles[] = directory.listFiles
		(
			new FilenameFilter()
			{
				public boolean accept(File dir, String name)
				{
					if (name.toLowerCase().endsWith(".properties"))
						if (name.toLowerCase().startsWith(LogDriver.this.name.toLowerCase() + "_") || name.equalsIgnoreCase(LogDriver.this.name + ".properties"))
							return true;
					return false;
				}
			}
		);
		return lgdFiles;
	}

	public boolean exists()
	{
		return lgd.exists();
	}

	public Document getConfiguration()
	{
		return duplicateConfiguration();
	}

	public String getName()
	{
		return name;
	}

	public String getDescription(String lang)
	{
		// A literal description is returned unchanged, and with neither a literal nor a key the
		// driver name is used.
		if (description_key == null && description != null)
			return description;
		if (description_key == null && description == null)
			return name;
		DriverProperty dp = (DriverProperty)languages.get(lang);		
		// If the cached file for this language has been deleted, the map is rebuilt from disk
		// before the language is looked up again.
		if (dp != null && !dp.exists())
		{
			readPropertyFiles();
			dp = (DriverProperty)languages.get(lang);
		}

		// fall back to the default language property file
		if (dp == null)
			dp = (DriverProperty)languages.get(DEFAULT_LANGUAGE);
		if (dp == null)
			return name;
		if (dp.hasModified())
			dp.loadFile();
		Properties prop = dp.getProperties();
		// "??key??" marks a property file that failed to load or that lacks the key.
		if (prop == null)
			return "??" + description_key + "??";
		String desc = (String)prop.get(description_key);
		if (desc == null)
			return "??" + description_key + "??";
		return desc;
	}

	public void loadDriver() throws Exception
	{
		lastModified = lgd.lastModified();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		// A parse or I/O failure propagates to the caller; lastModified has already been updated
		// at this point.
		configuration = builder.parse( lgd );
		configuration.getDocumentElement().normalize();
		Element logDriver = configuration.getDocumentElement();
		name = logDriver.getAttribute("name");			// log driver name
		Element descriptionNode = NAuditXmlHandler.getChildNode(logDriver,"description");
		// A <description> holding a <resource> child supplies a key; without one, its first text
		// node is the literal; with no <description> at all, the name is used.
		if (descriptionNode != null)
		{
			Element resourceNode = NAuditXmlHandler.getChildNode(descriptionNode,"resource");
			if (resourceNode == null)
				description = getNodeValue(descriptionNode);
			else
				description_key = resourceNode.getAttribute("key");
		}
		else
			description = name;
		
		// load log driver property files
		readPropertyFiles();
	}

	public void readPropertyFiles()
	{

		// fileCount changes only when listFiles returns an array.
		languages.clear();
		File properties[] = getFiles();
		String lang;
		DriverProperty dprop;
		if (properties != null)
		{
			fileCount = properties.length;
			for (int i = 0; i < properties.length; i++)
			{
				lang = parseLanguage(properties[i].getName());
				// Files whose language cannot be parsed get no entry.
				if (lang != null)
				{
					dprop = new DriverProperty(properties[i]);
					languages.put(lang,dprop);
				}
			}
		}
	}

	/**
	 * If name + "_" is not found, the file is taken to be the base file and gets "en". Otherwise
	 * the result is the text between that prefix and the first dot, lower-cased: for name "Foo"
	 * and "Foo_DE.properties", start = 0 + 3 + 1 = 4 and the dot is at 6, which gives "de".
	 */
	public String parseLanguage(String filename)
	{
		int start, dot;
		start = filename.toLowerCase().indexOf(name.toLowerCase() + "_");
		if (start == -1)
			return DEFAULT_LANGUAGE;
		start += name.length() + 1;
		dot = filename.indexOf('.');
		if (dot == -1)
		{
			System.err.println("Bad file name: " + filename);
			return null;
		}
		return filename.substring(start, dot).toLowerCase();
	}

	/**
	 * Returns the value of the first direct text child, or null; text inside nested elements is
	 * ignored.
	 */
	public String getNodeValue(Element node)
	{
		NodeList children = node.getChildNodes();
		Node child;

		for (int i = 0; i < children.getLength(); i++)
		{
			child = children.item(i);
			if (child.getNodeType() == Node.TEXT_NODE)
				return child.getNodeValue();
		}
		return null;
	}

	/**
	 * Imports a deep copy of the root into a new document, so callers can edit the result without
	 * touching the cached configuration; returns null on failure.
	 */
	private Document duplicateConfiguration()
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document duplicate = builder.newDocument();
			Node logdriver = configuration.getDocumentElement();
			Node newNode = duplicate.importNode(logdriver,true);
			duplicate.appendChild(newNode);
			return duplicate;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Builds an HTML option whose value is "custom_" + name and whose label is resolved like
	 * getDescription.
	 */
	public String createSelectOption(String lang)
	{
		String option_value = "custom_";
		option_value += name;
		// if description is a literal, then print it
		if (description_key == null && description != null)
			return "<option value=\"" + option_value + "\">" + description + "</option>";
		if (description_key == null && description == null)
			return "<option value=\"" + option_value + "\">" + name + "</option>";

		// if multi lingual, then print accordingly
		if (lang == null)
			lang = DEFAULT_LANGUAGE;
		DriverProperty dp = (DriverProperty)languages.get(lang);
		// If the requested language has no entry or its file is gone, the map is rebuilt and the
		// default language is used.
		if (dp == null || !dp.exists())
		{
			readPropertyFiles();
			dp = (DriverProperty)languages.get(DEFAULT_LANGUAGE);
		}

		// With no default-language file, no option string is produced.
		if (dp == null)
			return null;
		if (dp.hasModified())
			dp.loadFile();
		Properties prop = dp.getProperties();
		if (prop == null)
			return "<option value=\"" + option_value + "\">??" + description_key + "??</option>";
		String desc = (String)prop.get(description_key);
		if (desc == null)
			return "<option value=\"" + option_value + "\">??" + description_key + "??</option>";
		return "<option value=\"" + option_value + "\">" + desc + "</option>";
	}

	public Properties getProperties(String lang)
	{
		if (lang == null)
			lang = DEFAULT_LANGUAGE;

		// Same resolution as getDescription: the requested language, then "en", then null.
		DriverProperty dp = (DriverProperty)languages.get(lang);
		if (dp != null && !dp.exists())
		{
			readPropertyFiles();
			dp = (DriverProperty)languages.get(lang);
		}

		// fall back to the default language property file
		if (dp == null)
			dp = (DriverProperty)languages.get(DEFAULT_LANGUAGE);
		if (dp == null)
			return null;
		if (dp.hasModified())
			dp.loadFile();
		return dp.getProperties();
	}

	/**
	 * Wraps one property file with the timestamp of its last load; the constructor loads it
	 * immediately.
	 */
	class DriverProperty
	{
		private long modified = 0;
		private File pFile;
		private Properties bundle;

		DriverProperty(File pFile)
		{
			this.pFile = pFile;
			loadFile();
		}

		public void loadFile()
		{
			// read file
			try
			{

				// The timestamp is recorded before reading, so a failed read is not retried until
				// the file changes again.
				modified = pFile.lastModified();
				FileInputStream is = new FileInputStream(pFile);
				// put file into properties
				if (bundle == null)
					bundle = new Properties();
				else
					bundle.clear();
				// The stream is closed even when load throws; the outer catch then sets bundle to
				// null.
				try
				{
					bundle.load(is);
				}
				finally
				{
					is.close();
				}
			}
			catch(Exception excep)
			{
				excep.printStackTrace();
				bundle = null;
			}
		}

		public Properties getProperties()
		{
			return bundle;
		}

		public boolean hasModified()
		{
			if (modified != pFile.lastModified())
				return true;
			return false;
		}

		public boolean exists()
		{
			return pFile.exists();
		}
	}
}
