// Stand-in for the portal host's user session: one per runner run, with the directory, settings and session cache.
package stubs;

import com.novell.admin.ns.nds.NDSNamespace;
import com.novell.nps.sessionManager.PortalSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

public class Session extends PortalSession
{
	public final Directory directory;
	public final NDSNamespace namespace;
	public final Locale locale;
	public final File settingsFile;
	/** user settings, keyed "userID|objectDN|name" */
	public final Properties settings = new Properties();
	public final Hashtable<Object, Object> sessionCache = new Hashtable<>();
	/** the attributes of the plug-in contexts */
	public final Hashtable<String, Object> contextAttributes = new Hashtable<>();
	/** the navigation history (PropertyPageContext.addToHistory) */
	public final Vector<String> history = new Vector<>();

	public Session(Directory directory, Locale locale, File settingsFile) throws IOException
	{
		this.directory = directory;
		this.namespace = new NDSNamespace(directory);
		this.locale = locale;
		this.settingsFile = settingsFile;
		sessionCache.put("dev.DownloadableFiles", new Vector<Object>());
		if (settingsFile.exists())
			try (InputStream in = new FileInputStream(settingsFile))
			{
				settings.loadFromXML(in);
			}
	}

	public void saveSettings() throws IOException
	{
		try (OutputStream out = new FileOutputStream(settingsFile))
		{
			settings.storeToXML(out, "user settings kept by the portal host stand-in");
		}
	}
}
