/*
 * Drives the server configuration, containers, memory and summary pages, as well as the host
 * server's instrumentation tabs, through a PortalJobsTest fixture. Each test checks both the
 * printed page data and the attributes that survive saving the directory. The @TempDir injected
 * here is handed to the fixture before open(), so every test starts again from
 * ../stubs/directory.xml. Pages are read with "show <page> <object>" and written with "cache
 * <page> <object> <form fields>".
 */
package com.novell.naudit.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server object pages, the summary and the host-server instrumentation tabs, run through stubs.Portal. */
class ServerPagesTest
{
	static final String SERVER = "LoggingServer.Services";
	static final String HOST = "AuditHost.Services";

	@TempDir
	Path dir;
	/** the runner and the saved directory, as PortalJobsTest joins them */
	PortalJobsTest portal = new PortalJobsTest();

	@BeforeEach
	void open() throws Exception
	{
		portal.dir = dir;
		portal.open();
	}

	String request(String line) throws Exception
	{
		return portal.request(line);
	}

	@Test
	void configurationPageShowsTheServerAndItsChannelLists() throws Exception
	{
		String shown = request("show pServer_Configuration " + SERVER);
		assertTrue(shown.contains("data NAuditPortParam = 1289\n"));
		// NAuditChannels prints each quoted channel DN followed by a quoted "0", while the monitor
		// and notify lists print DNs only.
		assertTrue(shown.contains("data NAuditChannels = \"FileChannel.Channels.Services\", \"0\",\"MySQLChannel.Channels.Services\", \"0\","));
		assertTrue(shown.contains("data NAuditMonitorChannels = \"MonitorChannel.Channels.Services\"\n"));
		assertTrue(shown.contains("data NAuditNotifyChannels = \"FileChannel.Channels.Services\"\n"));
		assertTrue(shown.contains("data NAuditDriverDirectoryParam = /usr/lib/naudit/drivers\n"));
	}

	/** Checked boxes write 1 and Secure; unchecked ones write 0 and drop Secure; an empty text field drops its attribute. */
	@Test
	void configurationValuesAreWrittenAndReadBack() throws Exception
	{
		String fields = "&NAuditHostParam=" + HOST + "&NAuditDriverDirectoryParam=/opt/drivers&NAuditChannelParam=MySQLChannel.Channels.Services";
		// Checkboxes are sent as on, and the debug box is left out, so it is written as 0.
		// NAuditConfiguration is saved as ServerPort, SignEvents and LogDebugEvents entries in
		// that order, with Secure added only when its box was checked.
		request("cache pServer_Configuration " + SERVER + " NAuditPortParam=1300&NAuditSignEventsParam=on&NAuditSecureParam=on"
			+ fields + "&NAuditCertificateParam=CERT&NAuditPrivateKeyParam=KEY");
		assertEquals(List.of("ServerPort:1300", "SignEvents:1", "LogDebugEvents:0", "Secure"), portal.saved(SERVER, "NAuditConfiguration"));
		String shown = request("show pServer_Configuration " + SERVER);
		for (String entry : new String[] { "NAuditPortParam = 1300", "NAuditSignEventsParam = 1", "NAuditDebugEventsParam = 0",
			"NAuditSecureParam = 1", "NAuditChannelParam = MySQLChannel.Channels.Services", "NAuditCertificateParam = CERT", "NAuditPrivateKeyParam = KEY" })
			assertTrue(shown.contains("data " + entry + "\n"), entry);
		// The second write reverses the boxes: SignEvents becomes 0, LogDebugEvents becomes 1 and
		// Secure is dropped. The empty certificate removes NAuditCertificate, and the page then
		// prints no NAuditSecureParam at all.
		request("cache pServer_Configuration " + SERVER + " NAuditPortParam=1289&NAuditDebugEventsParam=on" + fields
			+ "&NAuditCertificateParam=&NAuditPrivateKeyParam=");
		assertEquals(List.of("ServerPort:1289", "SignEvents:0", "LogDebugEvents:1"), portal.saved(SERVER, "NAuditConfiguration"));
		assertEquals(null, portal.saved(SERVER, "NAuditCertificate"));
		assertTrue(!request("show pServer_Configuration " + SERVER).contains("NAuditSecureParam"));
	}

	/** Without NAuditConfiguration only the port is shown, with its default. */
	@Test
	void defaultPortWhenTheServerHasNoConfiguration() throws Exception
	{
		// AuditHost has no NAuditConfiguration, so the default port 289 is shown rather than the
		// server's 1289, and no flag lines are printed.
		String shown = request("show pServer_Configuration " + HOST);
		assertTrue(shown.contains("data NAuditPortParam = 289\n"));
		assertTrue(!shown.contains("NAuditSignEventsParam"));
	}

	@Test
	void containersAndMemoryPagesWriteTheirAttributes() throws Exception
	{
		assertTrue(request("show pServer_Containers " + SERVER).contains("data NAuditFilterContainersParam = Filters.Services\n"));
		// An empty filter container field deletes NAuditFilterContainers instead of storing an
		// empty value.
		request("cache pServer_Containers " + SERVER + " NAuditAppContainersParam=Apps.Services&NAuditFilterContainersParam=&NAuditChannelContainersParam=Channels.Services");
		assertEquals(null, portal.saved(SERVER, "NAuditFilterContainers"));
		assertTrue(request("show pServer_Memory " + SERVER).contains("data NAuditEventCacheMinParam = 1000\n"));
		request("cache pServer_Memory " + SERVER + " NAuditEventCacheMinParam=500&NAuditEventCacheNormalParam=5000&NAuditEventCacheMaxParam=20000");
		assertEquals(List.of("500"), portal.saved(SERVER, "NAuditEventCacheMin"));
		assertTrue(request("show pServer_Memory " + SERVER).contains("data NAuditEventCacheMaxParam = 20000\n"));
	}

	@Test
	void summaryListsAndTogglesAChannel() throws Exception
	{
		String channel = "SMTPChannel.Channels.Services";
		String shown = request("show ServerConfigSummary " + SERVER);
		// An enabled channel offers the disable action; after disabling it, the same row offers
		// enable.
		assertTrue(shown.contains("onclick=\"status('disable','" + channel + "');"));
		assertTrue(shown.contains("<td width=\"125\" class=\"smalltext\">FileChannel</td>"));
		assertTrue(shown.contains("&nbsp;SampleApp</td>\n\t<td class=\"smalltext\">&nbsp;0001</td>"));
		request("cache ServerConfigSummary " + SERVER + " channelAction=disable&channelDN=" + channel);
		assertEquals(List.of("1"), portal.saved(channel, "NAuditDisabled"));
		assertTrue(request("show ServerConfigSummary " + SERVER).contains("onclick=\"status('enable','" + channel + "');"));
		request("cache ServerConfigSummary " + SERVER + " channelAction=enable&channelDN=" + channel);
		assertEquals(List.of("0"), portal.saved(channel, "NAuditDisabled"));
		// Each channel value is shown by its first name part, so FileChannel.Channels.Services
		// appears as FileChannel and Vault as itself, with the names joined by a comma.
		portal.session.directory.objects.get("LoginFilter.Filters.Services").attributes.put("NAuditChannel", List.of("FileChannel.Channels.Services", "Vault"));
		assertTrue(request("show ServerConfigSummary " + SERVER).contains("<td width=\"125\" class=\"smalltext\">FileChannel, Vault</td>"));
	}

	@Test
	void hostServerTabsShowAndWriteTheInstrumentationFlags() throws Exception
	{
		assertTrue(request("show pNCPServer_Server " + HOST).contains("data NAuditLoggingServerParam = " + SERVER + "\n"));
		assertTrue(request("show pNCPServer_eDirectory " + HOST).contains("data DSAddEntry = CHECKED\n"));
		// The eDirectory tab replaces its earlier DSAddEntry flag with the flags sent, so
		// DSAddEntry no longer appears.
		request("cache pNCPServer_eDirectory " + HOST + " NAuditInstrumentationParam=DSRemoveEntry&NAuditInstrumentationParam=DSModifyEntry");
		String shown = request("show pNCPServer_eDirectory " + HOST);
		assertTrue(shown.contains("data DSModifyEntry = CHECKED\n") && !shown.contains("DSAddEntry"));
	}

	/** Each tab replaces only the flags with its own prefix. */
	@Test
	void aTabLeavesTheOtherTabsFlagsAlone() throws Exception
	{
		// Saving a tab adds its own Configured marker even when no flag is sent, as FSConfigured
		// shows. The DS flags already stored stay in front, followed by the NetWare and file
		// system entries in the order the tabs were saved.
		request("cache pNCPServer_NetWare " + HOST + " NAuditInstrumentationParam=NWLogout");
		request("cache pNCPServer_Filesystem " + HOST);
		assertEquals(List.of("DSConfigured", "DSAddEntry", "NWConfigured", "NWLogout", "FSConfigured"), portal.saved(HOST, "NAuditInstrumentation"));
	}
}
