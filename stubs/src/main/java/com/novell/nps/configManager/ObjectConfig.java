// Stand-in for the portal host's API: a per-user object configuration of records, kept in memory for the run.
package com.novell.nps.configManager;

import com.novell.nps.authentication.PortalConnection;
import com.novell.nps.authentication.PortalDirectoryException;

import java.util.Hashtable;
import java.util.Vector;

public class ObjectConfig
{
	private static final Hashtable<String, Vector<ObjectConfigRecord>> store = new Hashtable<>();
	private final String key;
	private Vector<ObjectConfigRecord> records;

	public ObjectConfig(Object pco, Object user, String name)
	{
		key = pco + "|" + user + "|" + name;
	}

	public void read(PortalConnection connection)
	{
		records = store.computeIfAbsent(key, k -> new Vector<>());
	}

	public Vector getRecords(int type) throws PortalDirectoryException
	{
		if (records == null)
			throw new PortalDirectoryException("Configuration not read: " + key);
		Vector<ObjectConfigRecord> typed = new Vector<>();
		for (ObjectConfigRecord record : records)
			if (record.getType() == type)
				typed.addElement(record);
		return typed;
	}

	/** A record replaces the one of the same type and scheme ID. */
	public void writeRecord(PortalConnection connection, ObjectConfigRecord record) throws PortalDirectoryException
	{
		read(connection);
		records.removeIf(old -> old.getType() == record.getType() && old.getSchemeID() == record.getSchemeID());
		records.addElement(record);
	}
}
