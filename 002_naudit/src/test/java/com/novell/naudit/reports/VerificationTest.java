/*
 * Checks the verification report from end to end against a MariaDB table. A one-time setup starts
 * stubs.LogServer writing into table VerificationTest and logs three signed events through
 * LogEvent. Each test then drives the NAuditVerificationTask pages through a ReportsTest session
 * opened on its own temporary folder. The run helper registers the database, adds a query tied to
 * a certificate file, runs it and returns the Step2Content page. The verify helper calls
 * Verify.verify directly on a temporary copy of the table with SQL changes applied. All tests
 * share the logged rows, so a test that edits VerificationTest sets the edited field back.
 */
package com.novell.naudit.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.novell.naudit.LogEvent;
import com.novell.naudit.util.LogEventConfig;
import com.novell.naudit.util.Verify;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import stubs.LogServer;

/**
 * The verification jobs through NAuditVerificationTask as stubs.Portal joins it, on events the client library
 * signed and logged through the log-server stand-in into the table VerificationTest; then Verify's rules.
 */
class VerificationTest
{
	/**
	 * The log server's -db argument and the pages' host parameter both use this URL, so the rows
	 * the server writes are the rows the report reads.
	 */
	static final String HOST = "jdbc:mariadb://127.0.0.1:3306/naudit";
	/**
	 * Each request is a task command whose nextState names the page, followed by &-joined,
	 * URL-encoded parameters.
	 */
	static final String VERIFY = "task NAuditVerificationTask nextState=";
	/**
	 * The events are signed with the key matching APP_CERT, so they verify against it; OTHER_CERT
	 * makes every event fail, which gives 3/3 in the last test.
	 */
	static final String APP_CERT = "../stubs/credentials/app-cert.pem";
	static final String OTHER_CERT = "../stubs/credentials/server-cert.pem";

	@TempDir
	static Path logDir;
	/**
	 * A fresh folder for each test, handed to the ReportsTest session; exports are written under
	 * its temp subfolder.
	 */
	@TempDir
	Path dir;
	ReportsTest reports = new ReportsTest();

	/** three signed events: text2 present and empty, text3 absent; data; text fields only */
	@BeforeAll
	static void log() throws Exception
	{
		// LIKE copies the NAuditEvents layout, and DELETE clears rows from earlier runs, so every
		// total below is exactly 3.
		try (Connection connection = DriverManager.getConnection(HOST, "naudit", "naudit"))
		{
			connection.createStatement().execute("CREATE TABLE IF NOT EXISTS VerificationTest LIKE NAuditEvents");
			connection.createStatement().execute("DELETE FROM VerificationTest");
		}
		// With -port:0 the server picks a free port and prints its address to this stream, which
		// is read back a few lines down.
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		LogServer server = new LogServer(new String[] { "-port:0", "-cert:../stubs/credentials/server-cert.pem",
			"-key:../stubs/credentials/server-key.pem", "-auth:41", "-db:" + HOST, "-dbuser:naudit", "-dbpassword:naudit",
			"-table:VerificationTest" }, new PrintStream(printed, true));
		server.start();
		// Points the client library at the config file written next, before the client is created
		// and opened.
		LogEventConfig.LOGEVENT_CONFIG_FILE = logDir.resolve("logevent.conf").toString();
		// The greedy ".*:" strips everything up to the last colon, so printed text "host:40123"
		// leaves "40123" as LogEnginePort.
		Files.writeString(logDir.resolve("logevent.conf"), "LogHost=127.0.0.1\nLogEnginePort="
			+ printed.toString().trim().replaceAll(".*:", "") + "\n");
		LogEvent log = new LogEvent();
		// The test expects 0 from LogOpen when it reads the app key and certificate from files.
		assertEquals(0, log.LogOpen(APP_CERT, "../stubs/credentials/app-key.pem", LogEvent.LE_FILE_CREDENTIALS));
		byte[] data = "<session id=\"7\"/>".getBytes(StandardCharsets.UTF_8);
		long ack = 0x1000;
		// The first event has Text1 "ssh", an empty Text2 and a null Text3, so later changes can
		// tell empty from absent fields.
		assertTrue(log.LogEventExt("test", 0x00010001, LogEvent.LE_INFO, 0, ack, "alice", 1, "ws1", 2, "/home", "ssh", "", null, 3, 0, 0,
			0, 0, null));
		// This is the only event with Data (the UTF-8 bytes of a small XML element), so the "Data
		// IS NOT NULL" updates below hit exactly one row.
		assertTrue(log.LogEventDirect("test", 0x00010001, LogEvent.LE_INFO, 0, ack, "bob", "ssh", 1, 0, 3, data.length, data));
		// The third event has text fields only and a different event ID, 0x00010002.
		assertTrue(log.LogEventText("test", 0x00010002, LogEvent.LE_INFO, ack, "carol", "console"));
		log.LogClose();
		server.close();
	}

	/** the report tests' runner session, on this test's folder */
	@BeforeEach
	void open() throws Exception
	{
		// dir must be set before open(), because the session is opened on it.
		reports.dir = dir;
		reports.open();
	}

	@AfterEach
	void close()
	{
		reports.close();
	}

	String request(String line) throws Exception
	{
		return reports.request(line);
	}

	/** adds the database and a query over all events with the certificate, runs it and returns Step2Content */
	String run(String certificate) throws Exception
	{
		// Registers the table under the name Events, which the runQuery call then names in
		// _databases.
		request(VERIFY + "Step1Content&qAction=newDB&dbName=Events&jdbc=org.mariadb.jdbc.Driver&host=" + HOST
			+ "&table=VerificationTest&username=naudit&password=naudit&store=true");
		// "EventID+%3E+0" decodes to "EventID > 0", which selects every event; "@" followed by a
		// path uploads that file's contents as the certificate.
		request(VERIFY + "EditQueryPopup&qAction=new&_name=All&_query=EventID+%3E+0&_certificate=@" + certificate);
		// Step2Content only holds results after a run has reported success.
		assertTrue(request(VERIFY + "Step1Content&qAction=runQuery&qName=All&_databases=Events").contains("data runResult = success"));
		return request(VERIFY + "Step2Content");
	}

	@Test
	void queriesWithACertificateAreAddedEditedListedSortedAndDeleted() throws Exception
	{
		// "%3D" decodes to "=", so the query is EventID = 65537, which is 0x00010001, the ID of
		// the first two events.
		request(VERIFY + "EditQueryPopup&qAction=new&_name=Logins&_query=EventID+%3D+65537&_certificate=@" + APP_CERT);
		request(VERIFY + "EditQueryPopup&qAction=new&_name=Zapped&_query=1+%3D+1&_certificate=@" + OTHER_CERT);
		// editQuery reopens the popup filled with the stored query and certificate.
		String popup = request(VERIFY + "EditQueryPopup&qAction=editQuery&q=Logins");
		assertTrue(popup.contains("<textarea cols=\"60\" rows=\"5\" name=\"_query\">EventID = 65537</textarea>"), popup);
		// The page shows the certificate with CRLF line ends, so the file's LF line ends are
		// converted before comparing.
		String pem = Files.readString(Path.of(APP_CERT)).replace("\n", "\r\n");
		assertTrue(popup.contains("data pem = " + pem));
		// the page sends the certificate shown back when no other is uploaded
		request(VERIFY + "EditQueryPopup&qAction=edit&oldName=Logins&_name=Access&_query=EventID+%3E+0&pemCert="
			+ URLEncoder.encode(pem, StandardCharsets.UTF_8));
		// After the rename to Access, the certificate sent back as pemCert is still the stored
		// one.
		assertTrue(request(VERIFY + "EditQueryPopup&qAction=editQuery&q=Access").contains("data pem = " + pem));
		// In descending order Zapped lists before Access, and the old name Logins no longer
		// appears.
		String sorted = request(VERIFY + "Step1Content&qAction=sort&order=descending");
		ReportsTest.assertBefore(sorted, "value=\"Zapped\"", "value=\"Access\"");
		assertTrue(!sorted.contains("Logins"), sorted);
		String list = request(VERIFY + "Step1Content&qAction=delete&q=Zapped");
		assertTrue(list.contains("value=\"Access\"") && !list.contains("Zapped"));
		// an ASCII file whose first line begins with a letter is read as it is written
		Path titled = dir.resolve("titled.pem");
		// Puts a text line ahead of the PEM block; the check below expects it kept verbatim with
		// CRLF line ends.
		Files.writeString(titled, "subject=CN=SampleApp\n" + Files.readString(Path.of(APP_CERT)));
		request(VERIFY + "EditQueryPopup&qAction=edit&oldName=Access&_name=Access&_query=EventID+%3E+0&_certificate=@" + titled);
		assertTrue(request(VERIFY + "EditQueryPopup&qAction=editQuery&q=Access").contains("data pem = subject=CN=SampleApp\r\n" + pem));
	}

	@Test
	void everyLoggedEventIsVerified() throws Exception
	{
		// Against the signing certificate all three logged rows verify.
		String results = run(APP_CERT);
		assertTrue(results.contains("data failed = 0\n") && results.contains("data total = 3\n"), results);
		assertTrue(results.contains("All events have been verified."));
	}

	@Test
	void aChangedEventFailsAndIsShown() throws Exception
	{
		try (Connection connection = DriverManager.getConnection(HOST, "naudit", "naudit"))
		{
			// Changing the first event's Text1 breaks its signature, so that row alone is listed
			// as failed.
			connection.createStatement().execute("UPDATE VerificationTest SET Text1 = 'telnet' WHERE Originator = 'alice'");
			String results = run(APP_CERT);
			assertTrue(results.contains("data failed = 1\n") && results.contains("data total = 3\n"), results);
			// Only the failed row is shown: its new text appears, and the other two originators do
			// not.
			assertTrue(results.contains(">telnet</td>") && !results.contains("bob") && !results.contains("carol"));
			// Restores the logged value so that later tests see rows matching their signatures.
			connection.createStatement().execute("UPDATE VerificationTest SET Text1 = 'ssh' WHERE Originator = 'alice'");
		}
	}

	/** a query whose certificate file holds a key, not a certificate, fails at the run instead of showing all events verified */
	@Test
	void aFileWithoutACertificateFailsTheRun() throws Exception
	{
		request(VERIFY + "Step1Content&qAction=newDB&dbName=Events&jdbc=org.mariadb.jdbc.Driver&host=" + HOST
			+ "&table=VerificationTest&username=naudit&password=naudit&store=true");
		// The file holds a key, not a certificate, so the run result carries the parse error
		// rather than success.
		request(VERIFY + "EditQueryPopup&qAction=new&_name=Key&_query=EventID+%3E+0&_certificate=@../stubs/credentials/app-key.pem");
		assertTrue(request(VERIFY + "Step1Content&qAction=runQuery&qName=Key&_databases=Events").contains("data runResult = Could not parse certificate"));
	}

	@Test
	void theResultIsPrintedAndExported() throws Exception
	{
		// With OTHER_CERT every event fails, so all three rows are in the result to print and
		// export.
		run(OTHER_CERT);
		// The printout is sorted descending on the column given by sortCol, which puts the "ssh"
		// row before the third event's row.
		String printed = request(VERIFY + "reportsWizardFramePrintPopupStep2&printFormat=sorted&sortCol=16&sortOrder=descending");
		ReportsTest.assertBefore(printed, "<td>ssh</td>", "<td>carol</td>");
		// The export response names the file it wrote; the tab format separates the fields with
		// tab characters.
		Matcher name = Pattern.compile("data fileName = (\\S+)")
			.matcher(request(VERIFY + "reportsWizardFrameExportPopupStep2&exportFormat=tab&sortFormat=unsorted"));
		assertTrue(name.find());
		assertTrue(Files.readString(dir.resolve("temp").resolve(name.group(1))).contains("\tcarol\tconsole\t"));
	}

	/** "failed/total" of Verify over the events after the changes, made on a copy */
	static String verify(String certificate, String... changes) throws Exception
	{
		// A new connection for each call, so the session-scoped VerifyCopy table never exists
		// twice, and it goes away when the connection closes.
		try (Connection connection = DriverManager.getConnection(HOST, "naudit", "naudit"))
		{
			Statement statement = connection.createStatement();
			// Changes go to the copy only, so VerificationTest keeps the logged rows for other
			// tests.
			statement.execute("CREATE TEMPORARY TABLE VerifyCopy AS SELECT * FROM VerificationTest");
			for (String change : changes)
				statement.execute("UPDATE VerifyCopy SET " + change);
			// Verify writes its failed and total counts as attributes on this element.
			Element naudit = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("NAuditReportOutput");
			Verify.verify(statement.executeQuery("SELECT * FROM VerifyCopy ORDER BY SessionID, ClientTimestamp, ClientMS"),
				Files.readString(Path.of(certificate)), naudit);
			return naudit.getAttribute("failed") + "/" + naudit.getAttribute("total");
		}
	}

	@Test
	void absentAndEmptyFieldsDataAndMissingSignaturesOrAnotherCertificateFail() throws Exception
	{
		// Turning the empty Text2 into NULL fails that one event, so the signature tells empty
		// from absent.
		assertEquals("1/3", verify(APP_CERT, "Text2 = NULL WHERE Text2 = ''"));
		assertEquals("1/3", verify(APP_CERT, "Text3 = '' WHERE Originator = 'alice'"));
		// Changing or removing the one row's Data fails only that row.
		assertEquals("1/3", verify(APP_CERT, "Data = 'x' WHERE Data IS NOT NULL"));
		assertEquals("1/3", verify(APP_CERT, "Data = NULL WHERE Data IS NOT NULL"));
		// The WHERE hits two rows, so those two fail with no signature and the third still
		// verifies.
		assertEquals("2/3", verify(APP_CERT, "Signature = NULL WHERE Text1 <> 'ssh'"));
		// a signature of another length than the key's fails alone and the run goes on
		assertEquals("1/3", verify(APP_CERT, "Signature = 'abc' WHERE Text1 = 'carol'"));
		// Every event fails against a certificate that did not sign it.
		assertEquals("3/3", verify(OTHER_CERT));
	}
}
