package com.novell.naudit.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.Directory;

/** Logging applications: the containers page with the LSC import, the application's pages and the instrumentation task, run through stubs.Portal. */
class LoggingApplicationsTest
{
	static final String SERVER = "LoggingServer.Services";
	static final String APPS = "cache ServerConfigApps " + SERVER + " appAction=";
	static final String MAIL = "MailApp.Apps.Services";
	static final String LSC = "#^AppID^0003^MailApp^En\n#^GROUP^Delivery^00030001-00030003\n#^AppID^0009^Other^En\n0003,MailApp,Mail relay events\n"
		+ "00030001,Mail sent,Sender,Recipient,,Subject,,,Size,N,,N,,N,,N,,S,$SB sent $SS\n"
		+ "00030002,Mail bounced,Sender,Recipient,,Reason,,,,N,,N,,N,,N,,S,Bounced: $SS\n"
		+ "00030005,Relay refused,Client,,,,,,,N,,N,,N,,N,,S,Refused $SB\n";

	PortalJobsTest portal = new PortalJobsTest();

	@BeforeEach
	void open(@TempDir Path dir) throws Exception
	{
		portal.dir = dir;
		portal.open();
	}

	/** creates MailApp in Apps.Services from the LSC text uploaded as a file in the given encoding */
	String create(String lsc, String encoding) throws Exception
	{
		Path file = portal.dir.resolve("mail.lsc");
		Files.write(file, lsc.getBytes(encoding));
		return portal.request(APPS + "createApp&containerDN=Apps.Services&appName=MailApp&appType=NAuditApplication&_lsc=@" + file);
	}

	@Test
	void applicationsPageKeepsContainersAndApplications() throws Exception
	{
		portal.request(APPS + "addContainer&containerDN=Archive.Services");
		assertTrue(create(LSC, "UTF-8").contains("committed"));
		assertEquals(List.of("Apps.Services", "Archive.Services"), portal.saved(SERVER, "NAuditAppContainers"));
		assertEquals(List.of("0003"), portal.saved(MAIL, "NAuditAppID"));
		assertEquals(List.of(LSC.split("\n")), portal.saved(MAIL, "NAuditAppSchemaEn"));
		LoggingSchemaTest.shows(portal.request("task NAuditReportingConfigurationTask nextState=reportingEventList"), "<b>MailApp</b> (0003) Mail relay events", "00030005')\">00030005</a></td><td>Relay refused");
		portal.request(APPS + "disable&appDN=" + MAIL);
		assertEquals(List.of("1"), portal.saved(MAIL, "NAuditDisabled"));
		LoggingSchemaTest.shows(portal.request("show ServerConfigApps " + SERVER), "status('enable','" + MAIL + "')", "value=\"Archive.Services\" name=\"container\"");
		portal.request(APPS + "enable&appDN=" + MAIL);
		assertEquals(List.of("0"), portal.saved(MAIL, "NAuditDisabled"));
		portal.request(APPS + "removeContainer&container=Archive.Services");
		assertTrue(portal.request(APPS + "deleteApp").contains("PageException: The application could not be deleted.: No application was selected."));
		portal.request(APPS + "deleteApp&app=" + MAIL);
		String shown = portal.request("show ServerConfigApps " + SERVER);
		assertFalse(shown.contains("MailApp") || shown.contains("Archive"));
		assertEquals(List.of("Apps.Services"), portal.saved(SERVER, "NAuditAppContainers"));
	}

	/** A schema file that cannot be read stops the creation with its error. */
	@Test
	void unreadableSchemaFileIsReported() throws Exception
	{
		assertTrue(portal.request(APPS + "createApp&containerDN=Apps.Services&appName=MailApp&appType=NAuditApplication&_lsc=@" + portal.dir.resolve("none.lsc")).contains("return: PageException"));
		assertFalse(portal.session.directory.objects.containsKey(MAIL));
	}

	/** Names with an apostrophe or an ampersand are escaped in the page's markup and script. */
	@Test
	void containerAndApplicationNamesAreEscaped() throws Exception
	{
		portal.session.directory.objects.put("R&D.Services", new Directory.Entry("organizationalUnit"));
		portal.request(APPS + "addContainer&containerDN=R%26D.Services");
		portal.request(APPS + "createApp&containerDN=R%26D.Services&appName=Bob%27s+Mail&appType=NAuditApplication");
		LoggingSchemaTest.shows(portal.request("show ServerConfigApps " + SERVER), "value=\"R&amp;D.Services\" name=\"container\" type=\"checkbox\">&nbsp;R&amp;D</td>",
			"value=\"Bob&#39;s Mail.R&amp;D.Services\">&nbsp;<a href=\"#\" onclick=\"doServer('Bob\\u0027s Mail.R\\u0026D.Services')\">Bob&#39;s Mail</a>");
	}

	@Test
	void newApplicationTaskNamesItsViewOrRejectsAState() throws Exception
	{
		assertTrue(portal.request("task NAuditNewLogAppTask").contains("view: naudit/ServerConfigAppPopup.jsp\nreturn: true"));
		assertTrue(portal.request("task NAuditNewLogAppTask nextState=bogus").contains("return: false\nerror: java.lang.RuntimeException: The task received an invalid state: bogus"));
	}

	@Test
	void applicationAndAccessControlPagesWriteTheirValues() throws Exception
	{
		String app = "SampleApp.Apps.Services";
		portal.request("cache pLogApp_Configuration " + app + " NAuditAppNameParam=Sample2&NAuditAppIDParam=000a");
		LoggingSchemaTest.shows(portal.request("show pLogApp_Configuration " + app), "data NAuditAppIDParam = 000a\n", "data NAuditAppNameParam = Sample2\n");
		portal.request("cache pLogApp_AccessControl " + app + " NAuditMonitorReadParam=%3Clist%3E%3Cvalue%3EAdmin.Services%3C%2Fvalue%3E%3Cvalue%3EAuditor.Services%3C%2Fvalue%3E%3C%2Flist%3E");
		assertEquals(List.of("Admin.Services", "Auditor.Services"), portal.saved(app, "NAuditMonitorRead"));
		LoggingSchemaTest.shows(portal.request("show pLogApp_AccessControl " + app), "data NAuditMonitorReadParam = <list><value>Admin.Services</value><value>Auditor.Services</value></list>\n");
		portal.request("cache pLogApp_AccessControl " + app + " NAuditMonitorReadParam=%3Clist%3E%3C%2Flist%3E");
		assertNull(portal.saved(app, "NAuditMonitorRead"));
	}

	@Test
	void eventConfigurationEnablesASetOfEvents() throws Exception
	{
		create(LSC, "UTF-8");
		portal.request("cache pEvent_Configuration " + MAIL + " enabled=true&event=00030001&event=00030005");
		assertEquals(List.of("<?xml version=\"1.0\" encoding=\"UTF-8\"?><NAuditLogAppConfiguration id=\"0003\"><EventConfiguration enabled=\"true\">"
			+ "<event>00030001</event><event>00030005</event></EventConfiguration></NAuditLogAppConfiguration>"), portal.saved(MAIL, "NAuditConfiguration"));
		LoggingSchemaTest.shows(portal.request("show pEvent_Configuration " + MAIL), "name=\"enabled\" type=\"checkbox\" checked>",
			"value=\"00030001\" name=\"event\" type=\"checkbox\" checked>", "value=\"00030002\" name=\"event\" type=\"checkbox\">",
			"value=\"00030005\" name=\"event\" type=\"checkbox\" checked>");
	}

	@Test
	void instrumentationWithoutAModuleChangesNothing() throws Exception
	{
		String app = "SampleApp.Apps.Services";
		String shown = portal.request("show pInstrumentation_Configuration " + app);
		LoggingSchemaTest.shows(shown, "<b>No event configuration is available.</b>");
		String giid = shown.replaceAll("(?s).*data giid = (\\S+).*", "$1");
		portal.request("cache pInstrumentation_Configuration " + app + " level=3");
		assertTrue(portal.request("task InstrConfigTask module=SampleApp&giid=" + giid).contains("view: naudit/logapps/defaultInstrConfigTask.jsp\nreturn: true"));
		File saved = portal.dir.resolve("directory.xml").toFile();
		portal.session.directory.save(saved);
		Map<String, List<String>> before = Directory.load(new File("../stubs/directory.xml")).objects.get(app).attributes;
		assertEquals(before, Directory.load(saved).objects.get(app).attributes);
	}

	// The rules

	/** The first header gives the ID, the name and the schema attribute's language (a later one is only a line); a UTF-16 file is read as such. */
	@Test
	void headerIsReadOnImport() throws Exception
	{
		create(LSC, "UTF-16");
		assertEquals(List.of("0003"), portal.saved(MAIL, "NAuditAppID"));
		assertEquals(List.of("MailApp"), portal.saved(MAIL, "NAuditAppName"));
		assertEquals("#^AppID^0009^Other^En", portal.saved(MAIL, "NAuditAppSchemaEn").get(2));
		portal.request(APPS + "deleteApp&app=" + MAIL);
		create(LSC.replaceFirst("En", "De"), "UTF-8");
		assertEquals(7, portal.saved(MAIL, "NAuditAppSchemaDe").size());
		assertNull(portal.saved(MAIL, "NAuditAppSchemaEn"));
	}

	/** A range gives its events in order, a placeholder for an ID without an event; the rest go to the default group, which is absent when all are grouped. */
	@Test
	void eventRangesAreExpandedIntoGroups() throws Exception
	{
		create(LSC, "UTF-8");
		String shown = portal.request("show pEvent_Configuration " + MAIL);
		LoggingSchemaTest.shows(shown, "<b>Delivery</b></td>\n</tr><tr>\n<td><input value=\"00030001\"", "00030002</td><td>Mail bounced</td>\n</tr><tr>\n<td><input value=\"00030003\"",
			"00030003</td><td>Unknown event</td>\n</tr><tr>\n<td colspan=\"3\"><b>Events without a group</b></td>\n</tr><tr>\n<td><input value=\"00030005\"");
		assertFalse(portal.request("show pEvent_Configuration SampleApp.Apps.Services").contains("Events without a group"));
	}
}
