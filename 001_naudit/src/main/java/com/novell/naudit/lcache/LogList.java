package com.novell.naudit.lcache;

import com.novell.naudit.util.Semaphore;

import java.io.File;
import java.io.RandomAccessFile;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * One cached application (name, log host and credentials) with its cache file; the entries form
 * a singly linked list through next.
 */
public class LogList
{
	public int					magic;
	public String				appName;
	public String				host;
	public String				pemCertificate;
	public String				pemPrivateKey;
	public X509Certificate		certificate;
	public X509Certificate[]	certs;
	public PrivateKey			privateKey;
	public String				path;
	public File					file;
	public RandomAccessFile		handle;
	public int					magicHeaderSize;
	public Semaphore			lockSem;
	/** Time in milliseconds when the cached events are due to be sent; 0 when nothing is pending. */
	public long					nextCheck = 0;
	public LogList				next = null;
}
