/*
 * Checks how logging schemas, stored as per-language line lists on application objects, are read
 * into an XML event list and edited through the reporting configuration task. Each test opens a
 * new PortalJobsTest host on its own temporary directory, so edits to the loaded directory never
 * reach another test. Request tests drive the task by command lines, check the printed page data,
 * and then read the changed lines back through schema(). Parsing tests call
 * NAuditLscHandler.createLoggingSchema directly through event() and inspect the elements it
 * builds.
 */
package com.novell.naudit.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.novell.emframe.dev.TaskContext;
import com.novell.naudit.reports.NAuditLscHandler;
import com.novell.naudit.reports.NAuditXmlHandler;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.ls.DOMImplementationLS;

import stubs.Directory;

/** Logging schemas read from and edited in the applications of the directory, through the report routers. */
class LoggingSchemaTest
{
	/**
	 * Prefix of every reporting configuration request; the state name and its form parameters are
	 * appended.
	 */
	static final String CONFIGURATION = "task NAuditReportingConfigurationTask nextState=";
	/**
	 * Shared form fields for the details popup. The tests expect them written as
	 * User,Host,,Reason,,,Tries,N,,N,,N,,N,,S in the long line form, but only as
	 * Reason,,Tries,N,,N,,N,,S in the short form, where originator, target and text 3 have no
	 * column.
	 */
	static final String FIELDS = "&_originator=User&_target=Host&_subTarget=&_text1=Reason&_text2=&_text3=&_value1=Tries&_value1syntax=N"
		+ "&_value2=&_value2syntax=N&_value3=&_value3syntax=N&_group=&_groupsyntax=N&_data=&_datasyntax=S";

	PortalJobsTest host = new PortalJobsTest();

	@BeforeEach
	void open(@TempDir Path dir) throws Exception
	{
		host.dir = dir;
		host.open();
	}

	/**
	 * Returns the live list held by the loaded directory, so set or clear on it changes what the
	 * next request or event() reads. The object must exist as <name>.Apps.Services, otherwise the
	 * chained call throws a NullPointerException.
	 */
	List<String> schema(String application)
	{
		return host.session.directory.objects.get(application + ".Apps.Services").attributes.get("NAuditAppSchemaEn");
	}

	/**
	 * Rebuilds the whole English schema of LoggingServer.Services on each call, so line edits made
	 * through schema() just before are seen. It then takes the product element by its id and the
	 * event element under it by its eventID.
	 */
	Element event(String product, String eventId)
	{
		Element list = NAuditLscHandler.createLoggingSchema(host.session, new TaskContext(host.session, null), "LoggingServer.Services", "En");
		return NAuditXmlHandler.getChildNodeByAttribute(NAuditXmlHandler.getChildNodeByAttribute(list, "id", product), "eventID", eventId);
	}

	/**
	 * Each missing part fails with that part as the message, which names the expected fragment
	 * that was not found.
	 */
	static void shows(String output, String... parts)
	{
		for (String part : parts)
			assertTrue(output.contains(part), part);
	}

	@Test
	void eventListFindsTheServerOrShowsTheSavedOne() throws Exception
	{
		// With no server given, serverDN is printed empty, yet the events of both applications are
		// still listed.
		shows(host.request(CONFIGURATION + "reportingEventList"), "data serverDN = \n", "<b>SampleApp</b> (0001) Sample application events",
			"<b>LegacyApp</b> (0002) File transfer service", "eventDetails('0002000a')\">0002000a</a></td><td>Transfer failed");
		// An update with a server and a language stores both, and they appear in the page data of
		// the list that follows.
		shows(host.request(CONFIGURATION + "reportingEventList&eventAction=update&_serverDN=LoggingServer.Services&_language=En"),
			"data serverDN = LoggingServer.Services", "eventDetails('00010002')\">00010002</a></td><td>User logout");
		// A German schema with one event is added straight to the loaded directory, so the De list
		// can only show Anmeldung if it reads this attribute.
		host.session.directory.objects.get("SampleApp.Apps.Services").attributes.put("NAuditAppSchemaDe",
			new ArrayList<>(List.of("0001,SampleApp,Beispiel", "00010001,Anmeldung,,,,,,,,N,,N,,N,,N,,S,an")));
		host.request(CONFIGURATION + "reportingEventDetailsPopup&eventAction=update&origEventId=00010002&_eventId=00010002&_description=Logout" + FIELDS + "&_schema=out");
		shows(host.request(CONFIGURATION + "reportingEventList&eventAction=update&_serverDN=LoggingServer.Services&_language=De"),
			"data language = De", "</a></td><td>Anmeldung");
	}

	@Test
	void detailsPopupFillsTheFormOfOneEvent() throws Exception
	{
		// The edit form is filled from the stored line of 00020001, and the translation is shown
		// twice: raw in the textarea, and with each variable replaced by its escaped field label,
		// such as $SB by Originator, $SS by Text 1, $SU by Target and $N1 by Value 1.
		shows(host.request(CONFIGURATION + "reportingEventDetailsPopup&eventAction=edit&event=00020001"), "<input value=\"Sender\" name=\"_originator\" type=\"text\">",
			"<textarea cols=\"60\" rows=\"3\" name=\"_schema\">$SB sent '$SS' to $SU ($N1 bytes)</textarea>",
			"&lt;Originator&gt; sent '&lt;Text 1&gt;' to &lt;Target&gt; (&lt;Value 1&gt; bytes)");
	}

	@Test
	void newEditedAndRemovedEventsChangeTheApplications() throws Exception
	{
		String popup = CONFIGURATION + "reportingEventDetailsPopup&eventAction=";
		// The new event is appended to the application whose ID is given as appId, and the
		// response asks the opener to refresh.
		assertTrue(host.request(popup + "new&appId=0001&_eventId=00010003&_description=Password+change" + FIELDS + "&_schema=%24SB+changed+%24SS").contains("data refresh = doRefresh"));
		host.request(popup + "new&appId=0002&_eventId=00020003&_description=Transfer+queued" + FIELDS + "&_schema=Queued+%24SS,+%24N1+tries");
		host.request(popup + "update&origEventId=00020002&_eventId=00020002&_description=File+fetched" + FIELDS + "&_schema=Fetched+%24SS");
		String list = host.request(CONFIGURATION + "reportingEventList&eventAction=deleteEvent&event=00010002&event=0002000a");
		// SampleApp starts with six lines; one event is added and 00010002 is removed, so it still
		// holds six lines and the new event is the last, at index 5.
		assertEquals("00010003,Password change,User,Host,,Reason,,,Tries,N,,N,,N,,N,,S,$SB changed $SS", schema("SampleApp").get(5));
		assertEquals(6, schema("SampleApp").size());
		// LegacyApp lines are written in the 13-column short form, so the User and Host of FIELDS
		// are dropped. Seven lines remain after one insert and one removal, and the two edited
		// events are the last two.
		assertEquals(List.of("00020002,File fetched,Reason,,Tries,N,,N,,N,,S,Fetched $SS", "00020003,Transfer queued,Reason,,Tries,N,,N,,N,,S,Queued $SS, $N1 tries"),
			schema("LegacyApp").subList(5, 7));
		assertEquals(7, schema("LegacyApp").size());
		shows(list, "File fetched", "Transfer queued", "Password change");
		assertFalse(list.contains("eventDetails('0002000a')") || list.contains("User logout"));
	}

	@Test
	void optionArraysListTheApplicationsAndTheirEvents() throws Exception
	{
		// Each product array holds the name and ID, then a description and event ID pair for every
		// event, in schema order.
		assertTrue(host.request("task NAuditReportsTask nextState=reportsWizardFrameEditQueryPopup").contains("data eventArray = [[\"SampleApp\",\"0001\", \"User login\", \"00010001\", "
			+ "\"User logout\", \"00010002\"],[\"LegacyApp\",\"0002\", \"File sent\", \"00020001\", \"File received\", \"00020002\", \"Transfer failed\", \"0002000a\"]]"));
		assertTrue(host.request("task NAuditVerificationTask nextState=EditQueryPopup").contains("data productArray = [[\"SampleApp\",\"0001\"],[\"LegacyApp\",\"0002\"]]"));
	}

	@Test
	void idsWrittenInLowerCaseAreEditedAndRemovedAsTheListShowsThem() throws Exception
	{
		schema("SampleApp").set(4, "0001000b,Lower,,,,,,,,N,,N,,N,,N,,S,b");
		schema("SampleApp").set(5, "0001000c,Lower too,,,,,,,,N,,N,,N,,N,,S,c");
		host.request(CONFIGURATION + "reportingEventDetailsPopup&eventAction=update&origEventId=0001000B&_eventId=0001000B&_description=Upper" + FIELDS + "&_schema=b");
		host.request(CONFIGURATION + "reportingEventList&eventAction=deleteEvent&event=0001000C");
		assertEquals("0001000B,Upper,User,Host,,Reason,,,Tries,N,,N,,N,,N,,S,b", schema("SampleApp").get(4));
		assertEquals(5, schema("SampleApp").size());
	}

	@Test
	void anEmptyServerIsSearchedForAndNoServerOrApplicationGivesTheError() throws Exception
	{
		String popup = CONFIGURATION + "reportingEventDetailsPopup&eventAction=";
		String logout = popup + "update&origEventId=00010002&_eventId=00010002&_description=Logout" + FIELDS + "&_schema=out";
		// Empty server and language are accepted; the next edit still succeeds because a server is
		// searched for.
		host.request(CONFIGURATION + "reportingEventList&eventAction=update&_serverDN=&_language=");
		shows(host.request(logout), "data refresh = doRefresh");
		// No application has ID 0009, so the add fails with the error message instead of creating
		// one.
		shows(host.request(popup + "new&appId=0009&_eventId=00090001&_description=Other" + FIELDS + "&_schema=x"), "data errorMessage = The event could not be added.");
		// Without the server object there is nothing to search from, and the same edit that worked
		// above now reports an error.
		host.session.directory.objects.remove("LoggingServer.Services");
		shows(host.request(logout), "data errorMessage = The event could not be changed.");
	}

	@Test
	void editChangesOnlyTheApplicationThatOwnsTheEvent() throws Exception
	{
		// Timer's event 10001002 begins with the same digits as SampleApp's event 10001. Editing
		// 10001 must leave Timer's line untouched, so the owner is found by the exact event rather
		// than by a matching prefix.
		Directory.Entry timer = new Directory.Entry("NAuditApplication");
		timer.attributes.put("NAuditAppID", new ArrayList<>(List.of("1000")));
		timer.attributes.put("NAuditAppSchemaEn", new ArrayList<>(List.of("1000,Timer,Timer events", "10001002,Tick,,,,,,,,N,,N,,N,,N,,S,tick")));
		host.session.directory.objects.put("Timer.Apps.Services", timer);
		Directory.Entry sample = host.session.directory.objects.remove("SampleApp.Apps.Services");
		sample.attributes.put("NAuditAppSchemaEn", new ArrayList<>(List.of("0001,SampleApp,Sample", "10001,User login,,,,,,,,N,,N,,N,,N,,S,in")));
		host.session.directory.objects.put("SampleApp.Apps.Services", sample);
		host.request(CONFIGURATION + "reportingEventDetailsPopup&eventAction=update&origEventId=10001&_eventId=10001&_description=Sign-in" + FIELDS + "&_schema=in");
		assertEquals("10001002,Tick,,,,,,,,N,,N,,N,,N,,S,tick", timer.attributes.get("NAuditAppSchemaEn").get(1));
		assertEquals("10001,Sign-in,User,Host,,Reason,,,Tries,N,,N,,N,,N,,S,in", schema("SampleApp").get(1));
	}

	// The LSC parsing rules

	@Test
	void bothFormsAndGroupsInOneApplication()
	{
		// 0002 carries no version, so its attribute reads as empty, while 0001 carries one. The
		// group Transfers holds the range 1-3, and 00020001 is a long-form line with originator
		// and target columns.
		Element sent = event("0002", "00020001");
		Element product = (Element) sent.getParentNode();
		assertEquals("", product.getAttribute("version"));
		assertEquals("v1.0.2", ((Element) event("0001", "00010001").getParentNode()).getAttribute("version"));
		Element group = NAuditXmlHandler.getChildNode(product, "Group");
		assertEquals("Transfers", group.getAttribute("name"));
		assertEquals("1-3", NAuditXmlHandler.getChildNode(group, "Range").getAttribute("values"));
		assertEquals("Sender|Host|File name|Size|N", sent.getAttribute("originatorFieldDescriptor") + "|" + sent.getAttribute("targetFieldDescriptor") + "|"
			+ sent.getAttribute("text1FieldDescriptor") + "|" + sent.getAttribute("value1FieldDescriptor") + "|" + sent.getAttribute("value1Syntax"));
		// 00020002 is a short-form line in the same product: no originator, with group and data
		// columns at their short-form positions.
		Element received = event("0002", "00020002");
		assertEquals("|File name|Peer|Size|Transfer|S", received.getAttribute("originatorFieldDescriptor") + "|" + received.getAttribute("text1FieldDescriptor") + "|"
			+ received.getAttribute("text2FieldDescriptor") + "|" + received.getAttribute("value1FieldDescriptor") + "|"
			+ received.getAttribute("groupFieldDescriptor") + "|" + received.getAttribute("dataSyntax"));
		assertEquals("Received $SS from $ST, $N1 bytes", NAuditXmlHandler.getChildNode(received, "Translation").getTextContent());
	}

	@Test
	void idsCommentsAndLinesAfterA10Line()
	{
		// Blank and # lines and a line with the five-digit ID 10000 come before the header of
		// 0001, and the header's description must still be Sample.
		List<String> lines = schema("SampleApp");
		lines.clear();
		lines.addAll(List.of("", "# comment", "10000,Too big,x", "0001,SampleApp,Sample", "0001000b,Lower,,,,,,,,N,,N,,N,,N,,S,b",
			"0001000c,Old,T1,T2,V1,N,V2,N,G,N,D,S,c", "0001000d,Later,O,T,ST,T1,T2,T3,V1,N,V2,N,V3,N,G,N,D,S,d"));
		assertEquals("Sample", ((Element) event("0001", "0001000B").getParentNode()).getAttribute("description"));
		// The stored eventID is upper case whichever case the lookup uses.
		assertEquals("0001000B", event("0001", "0001000b").getAttribute("eventID"));
		Element later = event("0001", "0001000d");
		assertEquals("O|T|V3,N,G,N,D,S,d", later.getAttribute("text1FieldDescriptor") + "|" + later.getAttribute("text2FieldDescriptor")
			+ "|" + NAuditXmlHandler.getChildNode(later, "Translation").getTextContent());
	}

	@Test
	void schemasBuiltAtTheSameTimeReadAlike() throws Exception
	{
		// Serializes the built list to a string so that separate builds can be compared as text.
		Callable<String> build = () -> {
			Element list = NAuditLscHandler.createLoggingSchema(host.session, new TaskContext(host.session, null), "LoggingServer.Services", "En");
			return ((DOMImplementationLS) list.getOwnerDocument().getImplementation()).createLSSerializer().writeToString(list);
		};
		String alone = build.call();
		// Two threads build the schema 400 times, and every result must equal the single-threaded
		// one; any state shared between concurrent builds that altered the output would show as a
		// mismatch.
		ExecutorService pool = Executors.newFixedThreadPool(2);
		for (Future<String> built : pool.invokeAll(Collections.nCopies(400, build)))
			assertEquals(alone, built.get());
		pool.shutdown();
	}

	@Test
	void variablesInTheSchemaText()
	{
		// Double quotes in the translation are expected back escaped with a backslash. $RC becomes
		// the Client date label, while $SZ, which has no label, stays as written.
		schema("SampleApp").set(4, "00010001,Login,,,,,,,,N,,N,,N,,N,,S,$SB at $RC: $SZ \"$N1\"");
		Element login = event("0001", "00010001");
		assertEquals("$SB at $RC: $SZ \\\"$N1\\\"", NAuditXmlHandler.getChildNode(login, "Translation").getTextContent());
		assertEquals("&lt;Originator&gt; at &lt;Client date&gt;: $SZ \\\"&lt;Value 1&gt;\\\"", NAuditXmlHandler.getChildNode(login, "TransVar").getTextContent());
	}
}
