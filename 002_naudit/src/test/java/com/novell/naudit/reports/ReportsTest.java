/*
 * Runs the reporting tasks through stubs.Portal against a MariaDB table ReportsTest, which is
 * filled with seven rows once before all tests, and then calls ReportEngine directly with
 * configuration XML built here. request passes one line to the portal and returns what it printed
 * after the echoed request line; database and runManual build the database form fields; rows turns
 * the engine's XML into strings with cells joined by "|". Each test gets a fresh Session whose
 * settings file sits in its own temporary folder, and nps.webapp points at that folder, so
 * exported files appear under its temp subfolder. Counts and orders asserted here all rest on the
 * rows fill inserts.
 */
package com.novell.naudit.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.novell.naudit.server.ReportEngine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.Directory;
import stubs.Portal;
import stubs.Session;

/**
 * The report jobs through the routers as stubs.Portal joins them, on the events of the table ReportsTest
 * (the directory's SampleApp schema names events 00010001 and 00010002); then the report engine's rules.
 */
class ReportsTest
{
	/**
	 * Both the portal's database forms and the engine configurations connect here, with user and
	 * password naudit, and the table is created LIKE NAuditEvents, so that table must already
	 * exist in this database.
	 */
	static final String HOST = "jdbc:mariadb://127.0.0.1:3306/naudit";
	static final String CONFIG = "task NAuditReportingConfigurationTask nextState=";
	static final String REPORTS = "task NAuditReportsTask nextState=";
	/**
	 * Step 1 requests end with qAction= so a test only appends the action and its fields.
	 */
	static final String STEP1 = REPORTS + "reportsWizardFrameContentStep1&qAction=";

	@TempDir
	Path dir;
	Portal portal;
	Session session;
	ByteArrayOutputStream output = new ByteArrayOutputStream();

	@BeforeAll
	static void fill() throws Exception
	{
		// Times are Unix seconds: alice, bob and carol are 10 minutes, 30 minutes and 2 hours old,
		// so only alice and bob fall within the last hour.
		long now = System.currentTimeMillis() / 1000;
		Calendar month = Calendar.getInstance();
		// Midnight on the first day of the current month in the JVM's time zone; root lies one
		// second after it and old half an hour before it, so only root falls in this month.
		month.set(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1, 0, 0, 0);
		long monthStart = month.getTimeInMillis() / 1000;
		// originator, SourceIP, ClientTimestamp, EventID, Severity, Grouping, Value1, Value2, Value3
		Object[][] events = { { "alice", 167772165, now - 600, 0x00010001, 6, 0, 3, 0, 0 },
			{ "bob", -1062731500, now - 1800, 0x00010001, 4, 0, 1, 0, 0 },
			{ "carol", 167772165, now - 7200, 0x00010002, 7, 0, 0, 0, 0 },
			{ "root", 167772165, monthStart + 1, 0x00020005, 1, 0, 0, 0, 0 },
			{ "old", -1062731500, monthStart - 1800, 0x00020005, 2, 0, 0, 0, 0 },
			{ "sys", -1, 1000000000L, 0x00030001, 9, 0, 255, 167772165, 1 },
			{ "sys", 167772165, 1000000000L, 0x00030002, 8, 1, 167772165, 86400, -2 } };
		try (Connection connection = DriverManager.getConnection(HOST, "naudit", "naudit"))
		{
			// LIKE gives the test table the event table's columns, and the DELETE clears earlier
			// runs, so the table always holds exactly these seven rows.
			connection.createStatement().execute("CREATE TABLE IF NOT EXISTS ReportsTest LIKE NAuditEvents");
			connection.createStatement().execute("DELETE FROM ReportsTest");
			// ServerTimestamp is 0 and SessionID 1 for every row; the other nine values come from
			// each array in the order of the comment above.
			PreparedStatement insert = connection.prepareStatement("INSERT INTO ReportsTest (Originator, SourceIP, ClientTimestamp,"
				+ " EventID, Severity, `Grouping`, Value1, Value2, Value3, ServerTimestamp, SessionID) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 0, 1)");
			for (Object[] event : events)
			{
				// JDBC parameters count from 1, so array element i fills parameter i + 1.
				for (int i = 0; i < event.length; i++)
					insert.setObject(i + 1, event[i]);
				insert.execute();
			}
		}
	}

	@BeforeEach
	void open() throws Exception
	{
		// Set before the Session and Portal are made and cleared after each test.
		System.setProperty("nps.webapp", dir.toString());
		// A settings file in the fresh temporary folder means every test starts without the
		// databases or queries another test stored.
		session = new Session(Directory.load(new File("../stubs/directory.xml")), Locale.ENGLISH, dir.resolve("settings.xml").toFile());
		portal = new Portal(session, new PrintStream(output, true, "UTF-8"));
	}

	@AfterEach
	void close()
	{
		System.clearProperty("nps.webapp");
	}

	/** what the runner printed after the request line */
	String request(String line) throws Exception
	{
		// Reset first so only this request's output is returned; with no newline in it, indexOf
		// gives -1 and the whole text comes back.
		output.reset();
		portal.request(line);
		String printed = output.toString("UTF-8");
		return printed.substring(printed.indexOf('\n') + 1);
	}

	/** the fields of a database form */
	static String database(String name, String store, String password)
	{
		// store is the form's flag for keeping the password; the storedAndManualQueries test gives
		// the password only when a query is run.
		return "dbName=" + name + "&jdbc=org.mariadb.jdbc.Driver&host=" + HOST + "&table=ReportsTest&username=naudit&password="
			+ password + "&store=" + store;
	}

	String runManual(String query) throws Exception
	{
		// Every caller runs against a database named Events with the password stored, and the
		// manual query is named q.
		request(CONFIG + "reportingDatabaseList&dbAction=new&" + database("Events", "true", "naudit"));
		return request(STEP1 + "runQuery&qType=manual&_name=q&_databases=Events&_query=" + query);
	}

	static void assertBefore(String text, String first, String second)
	{
		// A missing first text fails the check, and a missing second one gives -1, which also
		// fails it.
		assertTrue(text.indexOf(first) >= 0 && text.indexOf(first) < text.indexOf(second), first + " before " + second + " in " + text);
	}

	@Test
	void databasesAreAddedEditedListedAndDeletedInBothForms() throws Exception
	{
		assertTrue(request(CONFIG + "reportingDatabaseList&dbAction=new&" + database("Events", "true", "naudit")).contains("value=\"Events\""));
		// Renaming through edit with oldName must leave no trace of the old name in the list.
		String list = request(CONFIG + "reportingDatabaseList&dbAction=edit&oldName=Events&" + database("Renamed", "false", ""));
		assertTrue(list.contains("value=\"Renamed\"") && !list.contains("Events"));
		String details = request(CONFIG + "reportingDatabaseDetailsPopup&db=Renamed");
		assertTrue(details.contains("value=\"ReportsTest\" name=\"table\"") && details.contains("<option value=\"false\" selected>"));
		assertTrue(request(CONFIG + "reportingDatabaseList&dbAction=delete&db=Renamed").contains("No databases exist."));

		// The Step 1 forms add, rename and delete databases too, each answer selecting the
		// database just named.
		assertTrue(request(STEP1 + "newDB&_databases=Step1&" + database("Step1", "true", "naudit")).contains("<option value=\"Step1\" selected>"));
		String select = request(STEP1 + "editDB&oldName=Step1&_databases=Step1b&" + database("Step1b", "true", "naudit"));
		assertTrue(select.contains("<option value=\"Step1b\" selected>") && !select.contains("\"Step1\""));
		assertFalse(request(STEP1 + "deleteDB&_databases=Step1b").contains("Step1b</option>"));
	}

	@Test
	void queriesAreAddedEditedDeletedSortedAndShown() throws Exception
	{
		request(STEP1 + "new&qName=Zapped&translate=false&query=select+1");
		request(STEP1 + "new&qName=First&translate=false&query=select+1");
		// %3C decodes to '<', which the edit popup must show escaped as &lt;.
		request(STEP1 + "edit&oldName=First&qName=Logins&translate=true&query=select+*+where+Severity+%3C+5");
		String list = request(STEP1 + "delete&q=Zapped");
		assertTrue(list.contains("value=\"Logins\"") && !list.contains("First") && !list.contains("Zapped"));
		// The list also holds "All events", which the two sorts must place before and after
		// Logins.
		assertBefore(request(STEP1 + "sort&order=ascending"), "value=\"All events\"", "value=\"Logins\"");
		assertBefore(request(STEP1 + "sort&order=descending"), "value=\"Logins\"", "value=\"All events\"");
		String popup = request(REPORTS + "reportsWizardFrameEditQueryPopup&q=Logins");
		assertTrue(popup.contains("select * where Severity &lt; 5</textarea>") && popup.contains("<option value=\"true\" selected>"));
		// The event list in the popup comes from the directory's SampleApp schema.
		assertTrue(popup.contains("data eventArray = [[\"SampleApp\",\"0001\", \"User login\", \"00010001\""));
	}

	@Test
	void storedAndManualQueriesRunWithThePasswordGivenAtRunTime() throws Exception
	{
		// The database keeps no password, so the run below must take the password from the
		// request.
		request(CONFIG + "reportingDatabaseList&dbAction=new&" + database("Asked", "false", "ignored"));
		request(STEP1 + "new&qName=Logins&translate=true&query=select+*+where+EventID+%3D+HexToDec[0x00010001]");
		assertTrue(request(STEP1 + "runQuery&qType=stored&qName=Logins&_databases=Asked&password=naudit").contains("data runResult = success"));
		String results = request(REPORTS + "reportsWizardFrameContentStep2");
		// With translate=true the result headings and cells are expected in their translated form:
		// the address in dotted form, the event description and a severity name.
		assertTrue(results.contains(">User</a>") && results.contains(">Workstation</a>") && results.contains(">Attempts</a>"), results);
		assertTrue(results.contains("<td>10.0.0.5</td>") && results.contains("<td>User login</td><td>Notice</td>"));
		assertTrue(results.contains("<td title=\"User\">alice</td>"));

		request(STEP1 + "runQuery&qType=manual&_name=q&_databases=Asked&password=naudit&_query=select+Originator+where+product[0x0001]+order+by+Originator");
		assertBefore(request(REPORTS + "reportsWizardFrameContentStep2"), "alice", "carol");
		// Sorting column 1 descending puts carol ahead of alice, the reverse of the query's own
		// order.
		assertBefore(request(REPORTS + "reportsWizardFrameContentStep2&resultsAction=sort&column=1&order=descending"), "carol", "alice");
		// A wrong run-time password is reported in runResult instead of results.
		assertTrue(request(STEP1 + "runQuery&qType=manual&_name=q&_databases=Asked&password=wrong&_query=select+*")
			.contains("data runResult = The database password is wrong."));
	}

	@Test
	void resultsAreExportedSortedAndUnsortedForDownload() throws Exception
	{
		runManual("select+Originator,Value1+where+product[0x0001]+order+by+Originator");
		// The session's list of files offered for download; each export must add its file to it.
		List<?> downloads = (List<?>) session.sessionCache.get("dev.DownloadableFiles");
		for (String format : new String[] { "html", "csv", "tab" })
			for (String sort : new String[] { "unsorted", "sorted&sortCol=2&sortOrder=ascending" })
			{
				// Sorted exports order by the second column, Value1, ascending: carol 0, bob 1,
				// alice 3, so carol comes before alice, while unsorted keeps the query's order by
				// Originator with alice first.
				Matcher name = Pattern.compile("data fileName = (\\S+)")
					.matcher(request(REPORTS + "reportsWizardFrameExportPopupStep2&exportFormat=" + format + "&sortFormat=" + sort));
				assertTrue(name.find() && name.group(1).endsWith("." + format));
				String text = Files.readString(dir.resolve("temp").resolve(name.group(1)));
				assertTrue(downloads.contains("temp/" + name.group(1)));
				if (sort.equals("unsorted"))
					assertBefore(text, "alice", "carol");
				else
					assertBefore(text, "carol", "alice");
				// The row of bob, whose Value1 is 1, as each format writes it: quoted and
				// comma-separated, tab-separated, or table cells.
				assertTrue(text.contains(format.equals("csv") ? "\"bob\",\"1\"" : format.equals("tab") ? "bob\t1" : "<td>bob</td><td>1</td>"));
			}
		// any other format is written as tab, not under the extension asked for
		assertTrue(request(REPORTS + "reportsWizardFrameExportPopupStep2&exportFormat=jsp&sortFormat=unsorted").matches("(?s).*fileName = export-\\d+\\.tab\n.*"));
	}

	@Test
	void resultsArePrintedSortedAndUnsorted() throws Exception
	{
		runManual("select+Originator,Value1+where+product[0x0001]+order+by+Originator");
		// Printing follows the same two orders as the export.
		assertBefore(request(REPORTS + "reportsWizardFramePrintPopupStep2&printFormat=unsorted"), "<td>alice</td>", "<td>carol</td>");
		assertBefore(request(REPORTS + "reportsWizardFramePrintPopupStep2&printFormat=sorted&sortCol=2&sortOrder=ascending"),
			"<td>carol</td>", "<td>alice</td>");
	}

	@Test
	void globalOptionsLimitTheResultsAndTheConfigurationIsExportedAndImported() throws Exception
	{
		String options = request(CONFIG + "reportingGlobalOptions&optionsAction=edit&resultslimit=1&dateFormat=L");
		assertTrue(options.contains("data dateFormat = L\ndata resultLimit = 1\ndata savedGlobal = success"));
		// With a limit of 1, only alice, the first by Originator, comes back, and bob does not.
		String results = runManual("select+Originator+where+product[0x0001]+order+by+Originator") + request(REPORTS + "reportsWizardFrameContentStep2");
		assertTrue(results.contains("<td>alice</td>") && !results.contains("bob"));

		// %0A puts a newline inside the query, which must survive export and import.
		request(STEP1 + "new&qName=Lines&translate=false&query=select+Originator%0Awhere+Severity+%3C+5");
		Matcher name = Pattern.compile("data fileName = (\\S+)").matcher(request(CONFIG + "reportingGlobalOptions&optionsAction=export"));
		assertTrue(name.find());
		String exported = dir.resolve("temp").resolve(name.group(1)).toString();
		assertTrue(((List<?>) session.sessionCache.get("dev.DownloadableFiles")).contains("temp/" + name.group(1)));
		// Options are changed and the database deleted after the export, so the import has
		// something to restore.
		request(CONFIG + "reportingGlobalOptions&optionsAction=edit&resultslimit=9&dateFormat=R");
		request(CONFIG + "reportingDatabaseList&dbAction=delete&db=Events");
		// The import's file field is given as @ followed by the exported file's path.
		assertTrue(request(CONFIG + "reportingGlobalOptions&optionsAction=import&_config_file=@" + exported)
			.contains("data dateFormat = L\ndata resultLimit = 1\ndata savedGlobal = success"));
		assertTrue(request(CONFIG + "reportingDatabaseList").contains("value=\"Events\""));
		assertTrue(request(REPORTS + "reportsWizardFrameEditQueryPopup&q=Lines").contains(">select Originator\nwhere Severity &lt; 5</textarea>"));
	}

	@Test
	void reportEngineCommandLinePrintsTheResult() throws Exception
	{
		Path file = dir.resolve("query.xml");
		Files.writeString(file, configuration("select Originator where EventID = HexToDec[0x00010002]", "150", "R", ""));
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// ReportEngine.main prints its result to System.out, which is swapped for a buffer and
		// restored in finally.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try
		{
			ReportEngine.main(new String[] { file.toString() });
		}
		finally
		{
			System.setOut(out);
		}
		assertTrue(printed.toString("UTF-8").contains("<Column name=\"Originator\"/></ColumnList><DataList><RowData><Data>carol</Data></RowData></DataList>"));
	}

	@Test
	void remainingPopupTasksRunThroughTheirRouter() throws Exception
	{
		// Each of these states must answer with its own JSP view, return true and a taskId.
		for (String state : new String[] { "reportingNewQueryPopup", "reportingQueryDetailsPopup", "reportingQueryResultsExportPopup",
			"reportingQueryResultsPrintPopup", "reportingQueryResults" })
			assertTrue(request(CONFIG + state).contains("view: naudit/" + state + ".jsp\nreturn: true\ndata taskId"));
		assertTrue(request(REPORTS + "reportsWizardFrameManualQueryPopup").contains("return: true\ndata taskId"));
	}

	// the rules of the report engine, on the configuration file it reads

	static String configuration(String query, String resultLimit, String dateTimeFormat, String schema)
	{
		// One query q with translate off, its SQL in CDATA so characters like '<' need no
		// escaping, and one database Events; schema is pasted in as given.
		return "<NAuditUserConfiguration version=\"1.0.2\"><Options resultLimit=\"" + resultLimit + "\" dateTimeFormat=\"" + dateTimeFormat
			+ "\"/><QueryList><Query name=\"q\" translate=\"false\"><SQLStatement><![CDATA[" + query + "]]></SQLStatement></Query></QueryList>"
			+ "<DatabaseList><Database name=\"Events\" JDBCClass=\"org.mariadb.jdbc.Driver\" host=\"" + HOST
			+ "\" table=\"ReportsTest\" user=\"naudit\" password=\"naudit\"/></DatabaseList>" + schema + "</NAuditUserConfiguration>";
	}

	/** each result row, its data joined by "|" */
	static List<String> rows(String query, String resultLimit, String dateTimeFormat, String timeZone, String schema) throws Exception
	{
		// Each result row sits in a RowData element: "<Data>carol</Data>" inside one becomes
		// "carol|", and the text before the first RowData has no closing tag and is skipped.
		String xml = new ReportEngine().Query(configuration(query, resultLimit, dateTimeFormat, schema), timeZone);
		List<String> rows = new ArrayList<>();
		for (String row : xml.split("<RowData>"))
			if (row.contains("</RowData>"))
				rows.add(row.substring(0, row.indexOf("</RowData>")).replaceAll("<Data[^>]*>", "").replace("</Data>", "|"));
		return rows;
	}

	static List<String> rows(String query) throws Exception
	{
		// A limit of 150, date format R, no time zone and no schema.
		return rows(query, "150", "R", null, "");
	}

	@Test
	void sqlGetsItsTableAndMacrosReplaced() throws Exception
	{
		// All seven rows inserted by fill.
		assertEquals(List.of("7|"), rows("select count(*)"));
		// bob and old, and no other rows, are expected to carry the address the ip macro names.
		assertEquals(List.of("bob|", "old|"), rows("select Originator where SourceIP = ip[192.168.1.20] order by Originator"));
		assertEquals(List.of("10001|2|", "10002|1|", "20005|2|", "30001|1|", "30002|1|"),
			rows("select EventID, count(*) group by EventID order by EventID"));
		// The [TABLE] placeholder and a trailing semicolon are both accepted.
		assertEquals(List.of("carol|"), rows("select Originator from [TABLE] where EventID = HexToDec[0x00010002];"));
		// A newline in place of a space between clauses works too.
		assertEquals(List.of("carol|"), rows("select Originator\nwhere EventID = HexToDec[0x00010002]"));
		// [LAST_HOUR] takes alice, 10 minutes old, and bob, 30 minutes old, but not carol, 2 hours
		// old.
		assertEquals(List.of("alice|", "bob|"), rows("select Originator where [TIME] = '[LAST_HOUR]' and product[0x0001] order by Originator"));
		// from the first of this month at midnight (no seconds): not the last day of the month before
		assertEquals(List.of("root|"), rows("select Originator where product[0x0002] and [TIME]=[THIS_MONTH]"));
	}

	/** a query the database refuses is reported, and the engine's connection is closed */
	@Test
	void aFailedQueryClosesItsConnection() throws Exception
	{
		// The failure's message carries the database's connection number as conn=<id>, which the
		// check below looks up.
		Exception failed = assertThrows(Exception.class, () -> rows("select NoSuchColumn"));
		Matcher id = Pattern.compile("conn=(\\d+)").matcher(failed.getMessage());
		assertTrue(id.find(), failed.getMessage());
		// Gives the server a moment to end the session before the process list is read.
		Thread.sleep(200);
		try (Connection connection = DriverManager.getConnection(HOST, "naudit", "naudit"))
		{
			PreparedStatement open = connection.prepareStatement("select count(*) from information_schema.processlist where id = ?");
			open.setLong(1, Long.parseLong(id.group(1)));
			ResultSet count = open.executeQuery();
			// No process with that id may remain once the engine has reported the failure.
			assertTrue(count.next() && count.getInt(1) == 0, "connection " + id.group(1) + " left open");
		}
	}

	@Test
	void resultLimitThatIsNoNumberFallsBackTo150() throws Exception
	{
		// "all" is no number, so the limit falls back to 150 and all 7 rows return; "2" caps the
		// result at 2.
		assertEquals(7, rows("select Originator order by Originator", "all", "R", null, "").size());
		assertEquals(2, rows("select Originator order by Originator", "2", "R", null, "").size());
	}

	@Test
	void severityTimestampsAddressesAndSyntaxLettersAreTranslated() throws Exception
	{
		// The schema gives each event a description, which replaces its EventID, and a syntax
		// letter for each value column and for Grouping.
		String schema = "<LoggingSchemaList><LoggingSchema>"
			+ "<Event eventID=\"00030001\" description=\"Disk full\" value1Syntax=\"X\" value2Syntax=\"I\" value3Syntax=\"B\" groupSyntax=\"b\"/>"
			+ "<Event eventID=\"00030002\" description=\"Clock\" value1Syntax=\"i\" value2Syntax=\"D\" value3Syntax=\"n\" groupSyntax=\"b\"/>"
			+ "</LoggingSchema></LoggingSchemaList>";
		String query = "select EventID, Severity, SourceIP, ClientTimestamp, Value1, Value2, Value3, `Grouping` where product[0x0003] order by EventID";
		DateFormat gmt = DateFormat.getDateTimeInstance();
		gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		DateFormat newYork = DateFormat.getDateTimeInstance();
		newYork.setTimeZone(TimeZone.getTimeZone("America/New_York"));
		// Format R shows ClientTimestamp 1000000000 in GMT even though the query asks for New York
		// time; format L below uses the New York zone.
		String time = gmt.format(new Date(1000000000000L));
		assertEquals(List.of("Disk full| |255.255.255.255|" + time + "|ff|10.0.0.5|yes|false|",
			"Clock|Debug|10.0.0.5|" + time + "|5.0.0.10|" + gmt.format(new Date(86400000L)) + "|-2|true|"),
			rows(query, "150", "R", "America/New_York", schema));
		assertTrue(rows(query, "150", "L", "America/New_York", schema).get(0).contains("|" + newYork.format(new Date(1000000000000L)) + "|"));
	}
}
