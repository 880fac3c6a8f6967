package com.novell.naudit.logevent;

/**
 * One monitored event ID and the number of its events the log server has counted; the monitors
 * of a request form a chain through getNext.
 */
public class Monitor {
	private int eventID;
	private int count;
	private Monitor next;

	Monitor(int eventID, int count, Monitor next) {
		this.eventID = eventID;
		this.count = count;
		this.next = next;
	}

	public int getEventID() {
		return eventID;
	}

	public int getCount() {
		return count;
	}

	public Monitor getNext() {
		return next;
	}
}
