/*
 * Provides the fixture that drives the plug-in's pages and tasks through stubs.Portal, and tests a
 * few channel pages with it. open() loads ../stubs/directory.xml, resolved against the working
 * directory, into an English Session whose settings file lies in the temporary directory, and
 * connects a Portal that prints into an in-memory buffer. request() clears the buffer, runs one
 * command line and returns only that line's output. saved() writes the directory to disk and
 * reloads it, so assertions see only what survives saving. Other test classes create an instance,
 * set dir themselves and call open(), since JUnit injects @TempDir and runs @BeforeEach only on
 * instances it creates.
 */
package com.novell.naudit.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.novell.naudit.util.PasswordEncoding;

import java.io.ByteArrayOutputStream;
import java.io.File;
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

/** The plug-in's jobs run through the stand-in host as stubs.Portal joins them. */
class PortalJobsTest
{
	@TempDir
	Path dir;
	Session session;
	Portal portal;
	/**
	 * Shared by all requests; the PrintStream flushes automatically and encodes as UTF-8, matching
	 * the decoding in request().
	 */
	ByteArrayOutputStream output = new ByteArrayOutputStream();

	@BeforeEach
	void open() throws Exception
	{
		session = new Session(Directory.load(new File("../stubs/directory.xml")), Locale.ENGLISH, dir.resolve("settings.xml").toFile());
		portal = new Portal(session, new PrintStream(output, true, "UTF-8"));
	}

	String request(String line) throws Exception
	{
		output.reset();
		portal.request(line);
		return output.toString("UTF-8");
	}

	/**
	 * Returns null when the attribute is absent after saving; tests use this to check that an
	 * empty value deleted the attribute.
	 */
	List<String> saved(String object, String attribute) throws Exception
	{
		File file = dir.resolve("directory.xml").toFile();
		session.directory.save(file);
		return Directory.load(file).objects.get(object).attributes.get(attribute);
	}

	@Test
	void statusPageDisablesAndEnablesAChannel() throws Exception
	{
		String channel = "FileChannel.Channels.Services";
		assertTrue(request("show p_Status " + channel).contains("data StatusEnabledCheck = checked"));
		assertTrue(request("cache p_Status " + channel + " NAuditDisabled=1").contains(channel + " committed"));
		assertTrue(request("show p_Status " + channel).contains("data StatusDisabledCheck = checked"));
		assertEquals(List.of("1"), saved(channel, "NAuditDisabled"));
		request("cache p_Status " + channel + " NAuditDisabled=0");
		assertTrue(request("show p_Status " + channel).contains("data StatusEnabledCheck = checked"));
		assertEquals(List.of("0"), saved(channel, "NAuditDisabled"));
	}

	@Test
	void tasksNameTheirViews() throws Exception
	{
		assertTrue(request("task NAuditRefreshTask").contains("view: naudit/refresh.jsp\nreturn: true\ndata taskId = naudit.Reports"));
		assertTrue(request("task com.novell.naudit.argbuilder.ArgumentBuilderTask").contains("view: naudit/ArgBuilder/ScriptArgFrameSet.jsp\nreturn: true"));
	}

	@Test
	void smtpPasswordIsStoredEncoded() throws Exception
	{
		String channel = "SMTPChannel.Channels.Services";
		// The password arrives URL-encoded as s%26cret and is stored encoded with the user name as
		// key, while the page shows the plain s&cret.
		request("cache pSMTP_Configuration " + channel + " NAuditSMTPHostParam=mail.example.com&NAuditSMTPUserParam=auditor"
			+ "&NAuditSMTPPasswordParam=s%26cret&NAuditSMTPSenderParam=&NAuditSMTPRecipientParam=&NAuditSMTPSubjectParam=&NAuditSMTPMessageParam=");
		String shown = request("show pSMTP_Configuration " + channel);
		assertTrue(shown.contains("data NAuditSMTPHostParam = mail.example.com"));
		assertTrue(shown.contains("data NAuditSMTPUserParam = auditor"));
		assertTrue(shown.contains("data NAuditSMTPPasswordParam = s&cret"));
		assertEquals(List.of(PasswordEncoding.encode("auditor", "s&cret")), saved(channel, "NAuditSMTPPassword"));
	}

	/** An empty status deletes the attribute, which shows as enabled; without a user the default key encodes. */
	@Test
	void emptyValuesTakeTheirDefaults() throws Exception
	{
		String channel = "FileChannel.Channels.Services";
		request("cache p_Status " + channel + " NAuditDisabled=1");
		request("cache p_Status " + channel + " NAuditDisabled=");
		assertEquals(null, saved(channel, "NAuditDisabled"));
		assertTrue(request("show p_Status " + channel).contains("data StatusEnabledCheck = checked"));
		String smtp = "SMTPChannel.Channels.Services";
		// With the user field empty, the stored value is expected to be encoded with
		// PasswordEncoding.UNKNOWN_KEY and still shown decoded as pw.
		request("cache pSMTP_Configuration " + smtp + " NAuditSMTPHostParam=&NAuditSMTPUserParam=&NAuditSMTPPasswordParam=pw"
			+ "&NAuditSMTPSenderParam=&NAuditSMTPRecipientParam=&NAuditSMTPSubjectParam=&NAuditSMTPMessageParam=");
		assertEquals(List.of(PasswordEncoding.encode(PasswordEncoding.UNKNOWN_KEY, "pw")), saved(smtp, "NAuditSMTPPassword"));
		assertTrue(request("show pSMTP_Configuration " + smtp).contains("data NAuditSMTPPasswordParam = pw"));
	}
}
