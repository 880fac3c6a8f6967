/*
 * Drives the notification-filter jobs through stubs.Portal: the server's filter list page, the
 * new-filter task, and the filter and heartbeat configuration pages. Each test gets a fresh
 * PortalJobsTest host, opened on a temporary folder that JUnit injects into open(). Commands go
 * through host.request, printed output is checked with shows, and stored attributes are read back
 * with host.saved. The directory starts with the LoginFilter object in Filters.Services.
 */
package com.novell.naudit.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Notification filters: the server's filter page, the new-filter task and the filter and heartbeat pages, through stubs.Portal. */
class FilterJobsTest
{
	static final String SERVER = "LoggingServer.Services";
	static final String FILTER = "LoginFilter.Filters.Services";
	static final String HEARTBEAT = "Heartbeat.Filters.Services";

	PortalJobsTest host = new PortalJobsTest();

	@BeforeEach
	void open(@TempDir Path dir) throws Exception
	{
		host.dir = dir;
		host.open();
	}

	/**
	 * Each part must appear in the output; a failure names the missing part.
	 */
	static void shows(String output, String... parts)
	{
		for (String part : parts)
			assertTrue(output.contains(part), part);
	}

	/** A new filter is created enabled and handed to show, which takes the request attribute off again. */
	@Test
	void filtersPageKeepsContainersAndFilters() throws Exception
	{
		String filters = "cache ServerConfigFilters " + SERVER + " filterAction=";
		// The existing filter is listed with a disable link, meaning it starts enabled.
		shows(host.request("show ServerConfigFilters " + SERVER), "data DefaultChannel = FileChannel.Channels.Services",
			"value=\"" + FILTER + "\">&nbsp;<a href=\"#\" onclick=\"doServer('" + FILTER + "')\">LoginFilter</a>", "status('disable','" + FILTER + "')");
		host.request(filters + "addContainer&containerDN=Archive.Services");
		shows(host.request(filters + "addContainer&containerDN=Archive.Services"), "The container is already in the list.");
		assertEquals(List.of("Filters.Services", "Archive.Services"), host.saved(SERVER, "NAuditFilterContainers"));
		// apply creates the filter, names it in EditFilterDn, and sets the editFilterDn request
		// attribute, which is then removed again.
		shows(host.request("apply ServerConfigFilters " + SERVER + " filterAction=createFilter&containerDN=Filters.Services&filterName=Heartbeat&filterType=NAuditFilter"),
			"data EditFilterDn = " + HEARTBEAT + "\n", "attribute editFilterDn = " + HEARTBEAT + "\nattribute editFilterDn removed");
		assertEquals(List.of("0"), host.saved(HEARTBEAT, "NAuditDisabled"));
		// When filterAction=editFilter is passed to show, the page is still returned as shown.
		shows(host.request("show ServerConfigFilters " + SERVER + " filterAction=editFilter"), "return: shown\ndata DefaultChannel");
		host.request(filters + "disable&filterDN=" + HEARTBEAT);
		assertEquals(List.of("1"), host.saved(HEARTBEAT, "NAuditDisabled"));
		// A disabled filter is listed with an enable link.
		shows(host.request("show ServerConfigFilters " + SERVER), "status('enable','" + HEARTBEAT + "')", "id=\"2Img\"");
		host.request(filters + "enable&filterDN=" + HEARTBEAT);
		assertEquals(List.of("0"), host.saved(HEARTBEAT, "NAuditDisabled"));
		// Without a filter parameter the delete fails; the parameter can repeat to delete both
		// filters at once.
		shows(host.request(filters + "deleteFilter"), "PageException: The filter could not be deleted.: No filter was selected.");
		host.request(filters + "deleteFilter&filter=" + HEARTBEAT + "&filter=" + FILTER);
		assertTrue(!host.session.directory.objects.containsKey(HEARTBEAT) && !host.session.directory.objects.containsKey(FILTER));
		// Removing without a container parameter fails with a message.
		shows(host.request(filters + "removeContainer"), "PageException: The container could not be removed.: No valid container was given.");
		host.request(filters + "removeContainer&container=Archive.Services");
		assertEquals(List.of("Filters.Services"), host.saved(SERVER, "NAuditFilterContainers"));
		// Removing the last container deletes the attribute, so saved returns null.
		host.request(filters + "removeContainer&container=Filters.Services");
		assertEquals(null, host.saved(SERVER, "NAuditFilterContainers"));
	}

	@Test
	void newFilterTaskNamesItsViewOrRejectsTheState() throws Exception
	{
		// Without nextState the task names its popup view and returns true.
		shows(host.request("task NAuditNewFilterTask"), "view: naudit/ServerConfigFilterPopup.jsp\nreturn: true");
		shows(host.request("task NAuditNewFilterTask nextState=other"), "return: false\nerror: java.lang.RuntimeException: The task received an invalid state: other");
	}

	@Test
	void filterPageShowsAndWritesTheFilterAndItsChannels() throws Exception
	{
		// The channel list is shown packed as <list><value>…</value></list>, and product and event
		// rows come with checkboxes.
		shows(host.request("show pFilter_Configuration " + FILTER), "data NAuditChannelParam = <list><value>FileChannel.Channels.Services</value></list>\n",
			"data NAuditFilterParam = EventID=00010001\n", "<td><input value=\"0001\" name=\"lscProduct\" type=\"checkbox\"></td><td><b>SampleApp</b> (0001)</td><td>All</td>",
			"<td><input value=\"0002000a\" name=\"lscEvent\" type=\"checkbox\"></td><td>0002000a</td><td>Transfer failed</td>");
		String channels = "<list><value>FileChannel.Channels.Services</value><value>SMTPChannel.Channels.Services</value></list>";
		// The packed list is sent URL-encoded and stored with one value per channel.
		host.request("cache pFilter_Configuration " + FILTER + " NAuditFilterParam=EventID%3D00010002&NAuditChannelParam=" + URLEncoder.encode(channels, "UTF-8"));
		assertEquals(List.of("FileChannel.Channels.Services", "SMTPChannel.Channels.Services"), host.saved(FILTER, "NAuditChannel"));
		shows(host.request("show pFilter_Configuration " + FILTER), "data NAuditChannelParam = " + channels + "\n", "data NAuditFilterParam = EventID=00010002\n");
	}

	/** An empty list deletes the attribute. */
	@Test
	void packedChannelListIsParsedBack() throws Exception
	{
		String cache = "cache pFilter_Configuration " + FILTER + " NAuditFilterParam=EventID%3D00010001&NAuditChannelParam=";
		// This decodes to an empty <list></list>, which removes NAuditChannel, so show leaves out
		// the channel line.
		host.request(cache + "%3Clist%3E%3C%2Flist%3E");
		assertEquals(null, host.saved(FILTER, "NAuditChannel"));
		assertTrue(!host.request("show pFilter_Configuration " + FILTER).contains("NAuditChannelParam"));
	}

	@Test
	void heartbeatPageShowsAndWritesOneValueALine() throws Exception
	{
		shows(host.request("show pHeartbeat_Configuration " + FILTER), "data NAuditFilterParam = EventID=00010001\n",
			"<td colspan=\"3\"><b>LegacyApp</b> (0002)</td>", "<td><input value=\"00010002\" name=\"lscEvent\" type=\"checkbox\"></td><td>00010002</td><td>User logout</td>");
		// "%0A" separates values, so each line is stored as one value and shown again one per
		// line.
		host.request("cache pHeartbeat_Configuration " + FILTER + " NAuditFilterParam=00010001%0A00020001");
		assertEquals(List.of("00010001", "00020001"), host.saved(FILTER, "NAuditFilter"));
		shows(host.request("show pHeartbeat_Configuration " + FILTER), "data NAuditFilterParam = 00010001\n00020001\n");
	}

	/** Carriage returns and blank lines give no values; a new attribute is split as an existing one is; empty deletes it. */
	@Test
	void heartbeatLinesAreSplitIntoValues() throws Exception
	{
		String cache = "cache pHeartbeat_Configuration " + FILTER + " NAuditFilterParam=";
		// The CRLF line ends and the blank line give no values, leaving three values.
		host.request(cache + "00010001%0D%0A%0D%0A00020001%0D%0A0002000a%0D%0A");
		assertEquals(List.of("00010001", "00020001", "0002000a"), host.saved(FILTER, "NAuditFilter"));
		// An empty parameter deletes the attribute.
		host.request(cache);
		assertEquals(null, host.saved(FILTER, "NAuditFilter"));
		// A leading CRLF gives no value, so a newly created attribute is split the same way an
		// existing one is.
		host.request(cache + "%0D%0A00010002%0D%0A00020002");
		assertEquals(List.of("00010002", "00020002"), host.saved(FILTER, "NAuditFilter"));
	}
}
