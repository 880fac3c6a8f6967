/*
 * Holds the state of one logging session as public fields with no methods, so callers read and
 * write them directly: application name and flags, certificate, key and Signature objects,
 * SLSConnection links, a cache Socket with its streams, timeouts and a Hashtable. Fields start
 * with sessionId -1, sequence 0, an empty signature, no connections and caching off.
 */
package com.novell.naudit.logevent;

import com.novell.naudit.util.SLSConnection;
import com.novell.naudit.util.Semaphore;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

public class LogHandle {
	public int magic;
	public String appName;
	public int flags;
	public int lastError;
	public int sequence = 0;
	public String pemCertificate;
	public String pemPrivateKey;
	public X509Certificate certificate;
	public X509Certificate[] certs;
	public PrivateKey privateKey;
	public Signature signatureContext;
	public byte[] signature = new byte[0];
	public int signatureSize = 0;
	public int sessionId = -1;
	public SLSConnection primarySocket = null;
	public SLSConnection secondarySocket = null;
	public SLSConnection [] foSockets = null;
	public Socket cacheSocket = null;
	public DataOutputStream cacheOut = null;
	public DataInputStream cacheIn = null;
	public int timeout;
	public long offlineTime;
	public boolean useCache = false;
	public int socketIndex = 0;
	public Hashtable eventList = null;
	public boolean eventListEnabled = false;
	/**
	 * Package-private, unlike every other field, so only classes in com.novell.naudit.logevent can
	 * reach it.
	 */
	Semaphore lock;
}
