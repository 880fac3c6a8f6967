// Stand-in for the portal host's API: one record of a per-user object configuration.
package com.novell.nps.configManager;

public class ObjectConfigRecord
{
	private int schemeID;
	private int type;
	private Object pco;
	private Object objectGUID;
	private byte[] data;

	public int getSchemeID()
	{
		return schemeID;
	}

	public void setSchemeID(int schemeID)
	{
		this.schemeID = schemeID;
	}

	int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setPCO(Object pco)
	{
		this.pco = pco;
	}

	public void setObjectGUID(Object objectGUID)
	{
		this.objectGUID = objectGUID;
	}

	public byte[] getRecordData()
	{
		return data;
	}

	public void setRecordData(byte[] data)
	{
		this.data = data;
	}
}
