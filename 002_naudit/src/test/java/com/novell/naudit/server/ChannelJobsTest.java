/*
 * Drives the channel pages, the new-channel task and the log-driver configuration pages through
 * stubs.Portal, using a PortalJobsTest session opened for each test on a temporary folder.
 * Requests are text commands (show, cache, task) whose printed output is checked, while stored
 * directory attributes are read back through jobs.saved. The static block sets nps.webapp to
 * ../stubs/webapp when the class initializes, so the driver list and driver forms are read from
 * there. One test swaps in a German-locale Session and a new Portal after open(), reusing the same
 * directory and output stream.
 */
package com.novell.naudit.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.novell.naudit.util.PasswordEncoding;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.Directory;
import stubs.Portal;
import stubs.Session;

/** Channels, the channel pages and the log-driver pages through the stand-in host (drivers from stubs/webapp). */
class ChannelJobsTest
{
	static
	{
		// This runs at class initialization, before any test makes a request that reads driver
		// files.
		System.setProperty("nps.webapp", "../stubs/webapp");
	}

	@TempDir
	Path dir;
	/**
	 * Each test instance gets its own PortalJobsTest, opened in open() on that test's folder.
	 */
	PortalJobsTest jobs = new PortalJobsTest();
	static final String SERVER = "LoggingServer.Services";
	static final String WEB = "WebChannel.Channels.Services";

	@BeforeEach
	void open() throws Exception
	{
		jobs.dir = dir;
		jobs.open();
	}

	String request(String line) throws Exception
	{
		return jobs.request(line);
	}

	@Test
	void channelsPageAddsContainersAndCreatesEachKindOfChannel() throws Exception
	{
		String channels = "cache ServerConfigChannels " + SERVER + " channelAction=";
		request("show ServerConfigChannels " + SERVER);
		// Adding the same container twice reports a duplicate, and the stored list keeps one copy
		// after the existing Channels.Services.
		request(channels + "addContainer&containerDN=Archive.Services");
		assertTrue(request(channels + "addContainer&containerDN=Archive.Services").contains("The container is already in the list."));
		assertEquals(List.of("Channels.Services", "Archive.Services"), jobs.saved(SERVER, "NAuditChannelContainers"));
		String create = channels + "createChannel&containerDN=Archive.Services&channelName=";
		// A type of "custom_java_" plus a class name stores driver lgdjava and puts the class name
		// in the configuration's type attribute.
		request(create + "Java&channelType=custom_java_com.example.Sink");
		// The response sets the request attribute editChannelDn to the new channel's DN, and the
		// channel gets ACL values naming the server.
		assertTrue(request(create + "Monitor&channelType=custom_lgdmon").contains("attribute editChannelDn = Monitor.Archive.Services"));
		// A plain type becomes the directory object's class name.
		request(create + "Plain&channelType=NAuditSyslog");
		assertEquals(List.of("lgdjava"), jobs.saved("Java.Archive.Services", "NAuditDriverName"));
		assertTrue(jobs.saved("Java.Archive.Services", "NAuditConfiguration").get(0).contains("type=\"com.example.Sink\""));
		assertEquals(List.of("NAuditDriverStatus#" + SERVER + "#7", "NAuditDriverArguments#" + SERVER + "#7"), jobs.saved("Monitor.Archive.Services", "ACL"));
		assertEquals("NAuditSyslog", jobs.session.directory.objects.get("Plain.Archive.Services").className);
		// Disable stores "1" in NAuditDisabled and enable stores "0"; a disabled channel is then
		// listed with an enable link.
		request(channels + "disable&channelDN=Plain.Archive.Services");
		assertEquals(List.of("1"), jobs.saved("Plain.Archive.Services", "NAuditDisabled"));
		assertTrue(request("show ServerConfigChannels " + SERVER).contains("status('enable','Plain.Archive.Services')"));
		request(channels + "enable&channelDN=Plain.Archive.Services");
		assertEquals(List.of("0"), jobs.saved("Plain.Archive.Services", "NAuditDisabled"));
		// Without a channel parameter the delete fails; the parameter can repeat to delete several
		// channels in one request.
		assertTrue(request(channels + "deleteChannel").contains("PageException: The channel could not be deleted.: No channel was selected."));
		request(channels + "deleteChannel&channel=Monitor.Archive.Services&channel=Java.Archive.Services");
		assertFalse(jobs.session.directory.objects.containsKey("Monitor.Archive.Services"));
		request(channels + "removeContainer&container=Archive.Services");
		assertEquals(List.of("Channels.Services"), jobs.saved(SERVER, "NAuditChannelContainers"));
	}

	@Test
	void newChannelTaskOffersTheFolderDriversAndRejectsAnUnknownState() throws Exception
	{
		// The options listed come from the driver folder under nps.webapp.
		assertTrue(request("task NAuditNewChannelTask").contains("data genericOptions = <option value=\"custom_lgdhttp\">Web collector (HTTP POST)</option>"));
		// A nextState the task does not know returns false with the RuntimeException text.
		assertTrue(request("task NAuditNewChannelTask nextState=bogus").contains("return: false\nerror: java.lang.RuntimeException: The task received an invalid state: bogus"));
	}

	@Test
	void channelPagesCacheAndShowTheirSettings() throws Exception
	{
		// Each row holds a page, its URL-encoded form values and text the following show must
		// print.
		String[][] pages = {
			{ "pFile_Configuration", "NAuditFileLogDirParam=/var/log/a&NAuditFileLogFNameParam=e.log&NAuditFileMaxAgeParam=3&NAuditFileMaxSizeParam=9&NAuditFileLanguageParam=en&NAuditFileFlushIntervalParam=7&NAuditFileFormatParam=Raw",
				"data NAuditFileFlushIntervalParam = 7\ndata NAuditFileFormatRawParam = checked\n" },
			{ "pCVR_Configuration", "NAuditCVRObjectParam=Vault.Services&NAuditCVRCredentialsParam=pw&NAuditCVRResetListParam=", "data NAuditCVRObjectParam = Vault.Services\n" },
			{ "pSNMP_Configuration", "NAuditSNMPTargetParam=10.0.0.5&NAuditSNMPCommunityParam=public&NAuditSNMPTrapOIDParam=1.3.6&NAuditSNMPMessageParam=m", "data NAuditSNMPTargetParam = 10.0.0.5\n" },
			{ "pSyslog_Configuration", "NAuditSyslogFacilityParam=4&NAuditSyslogTargetParam=10.0.0.6&NAuditLanguageParam=en", "data NAuditSyslogTargetParam = 10.0.0.6\n" } };
		for (String[] page : pages)
		{
			// The cache command prints "committed" when the form values are accepted, and show
			// then prints the stored settings.
			assertTrue(request("cache " + page[0] + " " + WEB + " " + page[1]).contains("committed"), page[0]);
			assertTrue(request("show " + page[0] + " " + WEB).contains(page[2]), page[0]);
		}
		assertEquals(List.of("lgdsyslg"), jobs.saved(WEB, "NAuditDriverName"));
	}

	/** Counts the objects made of it: a class that is no JDBC driver. */
	public static class NoDriver
	{
		/**
		 * Counts objects made of this class; the database test expects it to stay 0.
		 */
		static int made;

		public NoDriver()
		{
			made++;
		}
	}

	/** The test connection reports the driver's error text; MariaDB takes the page's jdbc:mysql URL with permitMysqlScheme.
	 * A class named as the driver that is no JDBC driver is reported and not made. */
	@Test
	void databaseTestsReportTheConnectionError() throws Exception
	{
		// "%3F" decodes to "?", so permitMysqlScheme reaches the driver as a URL option; the
		// password is appended for each request.
		String mysql = "show pMySQL_Configuration MySQLChannel.Channels.Services dbAction=test&jdbcClass=org.mariadb.jdbc.Driver"
			+ "&NAuditSQLHostParam=127.0.0.1:3306&NAuditSQLDatabaseParam=naudit%3FpermitMysqlScheme&NAuditSQLUserParam=naudit&NAuditSQLPasswordParam=";
		// The right password gives no DbTestError, while a wrong one shows the driver's own
		// access-denied text.
		assertFalse(request(mysql + "naudit").contains("DbTestError"));
		assertTrue(request(mysql + "wrong").contains("Access denied for user 'naudit'"));
		// The error reported for the Oracle page names the driver class.
		assertTrue(request("show pOracle_Configuration " + WEB + " dbAction=test&jdbcClass=oracle.jdbc.OracleDriver&NAuditSQLHostParam=db")
			.contains("data DbTestError = oracle.jdbc.OracleDriver"));
		// Both pages report an error for a class that is no JDBC driver, and the count below shows
		// none was made.
		for (String page : new String[] { "pMySQL_Configuration", "pOracle_Configuration" })
			assertTrue(request("show " + page + " " + WEB + " dbAction=test&jdbcClass=" + NoDriver.class.getName() + "&NAuditSQLHostParam=db").contains("DbTestError"));
		assertEquals(0, NoDriver.made);
	}

	/** A reset list of line breaks alone is an empty value: not stored when new, removed when stored. */
	@Test
	void cvrPageTakesLineBreaksAloneAsEmpty() throws Exception
	{
		// "%0A" is LF and "%0D%0A" is CRLF: LF alone on a new value stores nothing, "a\nb" is
		// stored, and CRLF alone then removes it.
		String cvr = "cache pCVR_Configuration " + WEB + " NAuditCVRObjectParam=Vault.Services&NAuditCVRCredentialsParam=pw&NAuditCVRResetListParam=";
		assertTrue(request(cvr + "%0A").contains("committed"));
		request(cvr + "a%0Ab");
		request(cvr + "%0D%0A");
		assertEquals(null, jobs.saved(WEB, "NAuditCVRResetList"));
		// The page still shows without error once the attribute is gone.
		assertFalse(request("show pCVR_Configuration " + WEB).contains("error"));
	}

	@Test
	void genericPageShowsTheDriverFormAndStoresNameValuePairs() throws Exception
	{
		String shown = request("show pGeneric_Configuration " + WEB);
		assertTrue(shown.contains("<td>Collector URL</td><td><input value=\"https://audit.example.com/in\" name=\"CollectorUrl\" type=\"text\">"));
		assertTrue(shown.contains("<input value=\"lgdhttp\" name=\"NAuditDriverName\" type=\"hidden\">"));
		// Values are URL-decoded before storing; BatchSize, absent from the request, is stored
		// empty.
		request("cache pGeneric_Configuration " + WEB + " NAuditDriverName=lgdhttp&CollectorUrl=https%3A%2F%2Fx%3Fa%3D1&User=poster&Password=p%3Dw");
		// The password is stored through PasswordEncoding with "WebChannel", the channel's first
		// name part, and shown decoded again below.
		assertEquals(List.of("CollectorUrl=https://x?a=1", "User=poster", "Password=" + PasswordEncoding.encode("WebChannel", "p=w"), "BatchSize="),
			jobs.saved(WEB, "NAuditConfiguration"));
		assertTrue(request("show pGeneric_Configuration " + WEB).contains("<input value=\"p=w\" name=\"Password\" type=\"password\">"));
	}

	/** Stored names match in any case, split at the first '=', values without '=' are skipped, a field without a stored
	 * value loses its default; in another language the labels fall back to the driver's English file. */
	@Test
	void storedValuesMergeIntoTheDriverFieldsInAnyLanguage() throws Exception
	{
		// The session and portal are rebuilt with a German locale, reusing the directory and the
		// output stream that request reads.
		jobs.session = new Session(jobs.session.directory, Locale.GERMAN, dir.resolve("settings.xml").toFile());
		jobs.portal = new Portal(jobs.session, new PrintStream(jobs.output, true, "UTF-8"));
		Directory.Entry web = jobs.session.directory.objects.get(WEB);
		// "collectorurl" matches CollectorUrl whatever its case and gives value "a=b&c"; "junk"
		// has no '=' and is skipped; of USER=x and user=y the later one wins.
		web.attributes.put("NAuditConfiguration", List.of("collectorurl=a=b&c", "junk", "USER=x", "user=y"));
		String shown = request("show pGeneric_Configuration " + WEB);
		assertTrue(shown.contains("<td>Collector URL</td><td><input value=\"a=b&amp;c\" name=\"CollectorUrl\""));
		assertTrue(shown.contains("<input value=\"y\" name=\"User\""));
		// BatchSize has no stored value, so it shows empty instead of its default.
		assertTrue(shown.contains("<td>Batch size</td><td><input value=\"\" name=\"BatchSize\""));
		// A driver name with no configuration form makes the page print that message.
		web.attributes.put("NAuditDriverName", List.of("lgdnone"));
		assertTrue(request("show pGeneric_Configuration " + WEB).contains("data genericPage = This channel's driver has no configuration."));
	}
}
