package com.novell.naudit.lcache;

/**
 * One cache client; points at the log list entry its events are written to.
 */
public class Connection
{
	public LogList logListEntry = null;
}
