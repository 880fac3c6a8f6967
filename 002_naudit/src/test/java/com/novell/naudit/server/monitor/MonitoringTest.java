/*
 * Runs the monitor pages end to end: each test sends a text request to a Portal bound to a Session
 * over the directory in ../stubs/directory.xml, captures what the portal prints, and checks the
 * HTML or the stored attributes. The monitor channel's attribute lists are live, so a test edits
 * NAuditDriverStatus or NAuditDriverArguments in place to set up input, and reads them back to see
 * what a cache request wrote. JUnit creates a new instance for each test, so each test gets its
 * own session, its own Directory.load result and its own output buffer.
 */
package com.novell.naudit.server.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import stubs.Directory;
import stubs.Portal;
import stubs.Session;

/** Stats and SystemStats on the monitor channel of stubs/directory.xml, run as stubs.Portal joins them. */
class MonitoringTest
{
	static final String SERVER = "LoggingServer.Services";
	static final String MONITOR = "MonitorChannel.Channels.Services";

	final ByteArrayOutputStream output = new ByteArrayOutputStream();
	final Session session = new Session(Directory.load(new File("../stubs/directory.xml")), Locale.ENGLISH, new File("target/MonitoringTest-settings.xml"));
	final Portal portal = new Portal(session, new PrintStream(output, true, "UTF-8"));

	/**
	 * The constructor must declare Exception because the field initializers throw checked
	 * exceptions (Directory.load, and PrintStream with a charset name), and Java allows that only
	 * when every constructor declares them.
	 */
	MonitoringTest() throws Exception
	{
	}

	String request(String line) throws Exception
	{
		// Resetting first makes the returned text hold only this request's output, not earlier
		// requests' output.
		output.reset();
		portal.request(line);
		return output.toString("UTF-8");
	}

	List<String> monitor(String attribute)
	{
		// The list is the one the directory holds, so tests change the portal's input with set,
		// clear and addAll on it.
		return session.directory.objects.get(MONITOR).attributes.get(attribute);
	}

	static String number(long value)
	{
		// English grouping, e.g. 120345 gives "120,345", to match the figures the English session
		// prints.
		return NumberFormat.getInstance(Locale.ENGLISH).format(value);
	}

	@Test
	void statsShowsTheServerCounters() throws Exception
	{
		String shown = request("show Stats " + SERVER);
		assertTrue(shown.contains("<td>Received</td><td align=\"right\">" + number(120345) + "</td>"));
		assertTrue(shown.contains("<td>Allowed</td><td align=\"right\">" + number(67108864) + "</td>"));
		assertTrue(shown.contains("<td>1d 02h 03m 04s</td>"));
		// Any leftover NUM_FORM or TS[ means a marker in the status went unreplaced.
		assertFalse(shown.contains("NUM_FORM") || shown.contains("TS["));
	}

	@Test
	void systemStatsShowsClientsApplicationsAndEvents() throws Exception
	{
		String shown = request("show SystemStats " + SERVER);
		assertTrue(shown.contains("<b>192.168.1.1</b>&nbsp;Web front end"));
		assertTrue(shown.contains("<b>10.0.0.10</b>&nbsp;Mail relay"));
		assertTrue(shown.contains("SampleApp (0x0001)"));
		assertTrue(shown.contains("name=\"event\" type=\"checkbox\">User logout</td><td>&nbsp;&nbsp;&nbsp;&nbsp;<img src=\"/nps/portal/modules/naudit/images/severity_error.gif\""));
		assertTrue(shown.contains("<td align=\"right\">" + number(48211) + "</td>"));
		// (?s) lets . cross line breaks, so a marker followed by '[' anywhere in the page fails
		// the test.
		assertFalse(shown.matches("(?s).*(IP|APP|EVENT|SEVERITY|TS|DecToHex|NUM_FORM)\\[.*"));
	}

	/** Each monitorAction writes its update; two clients removed at once are both kept; the next show marks them. */
	@Test
	void actionsArePendingInTheArguments() throws Exception
	{
		String cache = "cache SystemStats " + SERVER + " monitorAction=";
		request(cache + "removeApp&client=3232235777&appID=1&app=1");
		request(cache + "resetEvent&client=167772170&appID=1&event=65537");
		request(cache + "removeEvent&client=3232235777&appID=1&event=65538");
		request(cache + "editDescription&client_ip=167772170&_description=Mail+%26+relay");
		// %3B is ';', which separates the two clients, one given as a number and one dotted.
		assertTrue(request(cache + "removeSys&clientIDs=3232235777%3B10.0.0.10").contains("committed"));
		assertEquals(List.of("<?xml version=\"1.0\" encoding=\"UTF-8\"?><NAMonitor><update>"
			+ "<client action=\"remove\" ip=\"3232235777\"><instrumentation action=\"remove\" id=\"1\"><event action=\"remove\" id=\"65538\"/></instrumentation></client>"
			+ "<client action=\"remove\" ip=\"167772170\"><instrumentation id=\"1\"><event action=\"reset\" id=\"65537\"/></instrumentation>"
			+ "<description><![CDATA[Mail & relay]]></description></client></update></NAMonitor>"), monitor("NAuditDriverArguments"));
		String shown = request("show SystemStats " + SERVER + " client=167772170");
		assertTrue(shown.contains("Mail relay&nbsp;<i>Mail &amp; relay</i>"));
		assertTrue(shown.contains("&nbsp;<i>remove</i>&nbsp;<i>Reset pending</i></td>"));
		// With limit -1, split keeps trailing empty pieces, so 5 pieces means exactly 4
		// occurrences, and 2 pieces below means 1.
		assertEquals(5, shown.split("<i>remove</i>", -1).length);
		assertEquals(2, shown.split("<i>reset</i>", -1).length);
	}

	/** An action on stored arguments that do not parse reports the error and writes nothing. */
	@Test
	void actionOnUnreadableArgumentsReportsTheError() throws Exception
	{
		// The update element is never closed, so parsing the stored value fails.
		session.directory.objects.get(MONITOR).attributes.put("NAuditDriverArguments", new ArrayList<>(List.of("<NAMonitor><update>")));
		String cache = "cache SystemStats " + SERVER + " monitorAction=";
		assertTrue(request(cache + "removeSys&clientIDs=10.0.0.10").contains("error: org.xml.sax.SAXParseException"));
		assertTrue(request(cache + "editDescription&client_ip=167772170&_description=Mail").contains("error: org.xml.sax.SAXParseException"));
		// After the failed actions the stored value is still the unclosed text.
		assertEquals(List.of("<NAMonitor><update>"), monitor("NAuditDriverArguments"));
	}

	/** Markers next to each other, each after a shorter replacement, are all replaced. */
	@Test
	void everyMarkerIsReplaced() throws Exception
	{
		// The markers sit side by side, so each replacement that shortens the text shifts where
		// the next marker starts.
		String status = monitor("NAuditDriverStatus").get(0).replace("Web front end",
			"NUM_FORM[1000]NUM_FORM NUM_FORM[2000]NUM_FORM DecToHex[1]DecToHex[2] IP[3232235777]IP[1] EVENT[65537]EVENT[65538] SEVERITY[9]SEVERITY[9]");
		monitor("NAuditDriverStatus").set(0, status);
		assertTrue(request("show SystemStats " + SERVER).contains("&nbsp;" + number(1000) + " " + number(2000)
			+ " 0x00010x0002 192.168.1.10.0.0.1 User loginUser logout 99\n"));
	}

	/** A status in numbered chunks ("0000:" ...) reads as the same document as one value. */
	@Test
	void statusIsReadFromOneValueOrNumberedChunks() throws Exception
	{
		String status = monitor("NAuditDriverStatus").get(0);
		String flat = request("show Stats " + SERVER) + request("show SystemStats " + SERVER);
		// Integer division puts the remainder in the last chunk; for a status of length 100 the
		// chunks are 33, 33 and 34 characters long.
		int third = status.length() / 3;
		monitor("NAuditDriverStatus").clear();
		monitor("NAuditDriverStatus").addAll(List.of("0000:" + status.substring(0, third), "0001:" + status.substring(third, 2 * third), "0002:" + status.substring(2 * third)));
		// Both pages must come out identical to the flat output, character for character.
		assertEquals(flat, request("show Stats " + SERVER) + request("show SystemStats " + SERVER));
	}
}
