package com.novell.naudit.lcache;

import com.novell.naudit.security.provider.AuditPAProvider;
import com.novell.naudit.util.Constants;
import com.novell.naudit.util.Log;
import com.novell.naudit.util.LogEventConfig;
import com.novell.naudit.util.Semaphore;
import com.novell.naudit.util.Util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;

public class LCache extends Thread implements Constants
{
	// *****************************************************************************
	// LSCache Constants
	// *****************************************************************************
	public final String PRODUCT_SHORT_NAME 	 = "jlcache";
	public final String PRODUCT_NAME 		 = "Nsure Audit Cache";
	public final String PRODUCT_DESCRIPTION  = "Provides caching services for log events (Java)";
	public final String PRODUCT_VERSION 	 = "Revision:   1.00";

	private final int 	START_HEADER		= 0x7B4;
	private final int 	END_HEADER			= 0x7B7;

	// Package variables
	public	LogList		logList      			= null;
	public static Semaphore logListSem;
	/**
	 * Length of the fixed block covering the size int, the magic int and the app name and host
	 * area; the static block below raises it from 1836 to 1844 on Windows.
	 */
	public	static int	LOG_LIST_STRUCT_SIZE	= 1836;

	// Modifiers
	public String		logCachePrefix			= "lc";
	
	private boolean		writeMagic 				= false;

	// exit indicator
	public static boolean exiting 				= false;

	static
	{
		// Set the List size based on Windows or non-Windows
		if (LogEventConfig.os.toLowerCase().indexOf("windows") != -1)
			LOG_LIST_STRUCT_SIZE	= 1844;
	}

	/*
	 * Add log application to the current Log List
	 */
	public boolean addLogApp(Connection client, String appName, String logHost, String pemCertificate, String pemPrivateKey)
	{
		if (Log.loglevel >= Log.DEBUG)
			Log.log(PRODUCT_SHORT_NAME, "addLogApp(" + appName + ", " +logHost+ ",...)");

		LogList  current      = null;
		LogList  entry        = new LogList();

		// Held for the whole lookup and insert; every return path releases it before returning.
		logListSem.acquire();

		current = logList;
		
		// If the app is already on our list, just return true.
		while (current != null)
		{
			// All four values are compared case-insensitively; a match reuses the existing entry
			// and opens no second file.
			if (appName.equalsIgnoreCase(current.appName) &&
				logHost.equalsIgnoreCase(current.host) &&
				pemCertificate.equalsIgnoreCase(current.pemCertificate) &&
				pemPrivateKey.equalsIgnoreCase(current.pemPrivateKey))
			{
				logListSem.release();
				// If we are not processing cache file data we may need update a client entry on connection list
				if (client != null)
					client.logListEntry = current;
				return(true);
			}
			
			current = current.next;
		}

		try
		{
			CertificateFactory cf = CertificateFactory.getInstance("X.509");

			// Fill our LogList struct
			entry.magic				= LE_CACHE_PROTOCOL_VERSION;
			entry.appName			= appName;
			entry.host				= logHost;
			entry.pemCertificate	= pemCertificate;
			entry.pemPrivateKey		= pemPrivateKey;
			
			// Create Certificate objects
			entry.certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(Util.parseCertificate(pemCertificate).getBytes("UTF-8")));

			// Assemble Certificates Array
			entry.certs = new X509Certificate[1];
			entry.certs[0] = entry.certificate;

			// Set private key string
			entry.pemPrivateKey = pemPrivateKey;

			// Create Private Key object
			KeyFactory kf = KeyFactory.getInstance("RSA", new AuditPAProvider()); 
			PKCS8EncodedKeySpec keysp = new PKCS8EncodedKeySpec (Util.getPrivateKeyDer(pemPrivateKey));
			entry.privateKey = kf.generatePrivate(keysp);

			// retrieve the path of the cache file
			entry.path = getCachePath(entry);

			entry.file = new File(entry.path);

			// get size of magic header
			entry.magicHeaderSize = getMagicHeaderSize(pemCertificate, pemPrivateKey);

			// decided separately for each entry
			writeMagic = false;

			if (entry.file.exists())
			{
				// Check if the length of the file matches that of the
				// calculated magic header
				if (entry.file.length() > 0 &&
					entry.file.length() != entry.magicHeaderSize)
				{
					// There is data in the file so inform the monitor thread
					entry.nextCheck = System.currentTimeMillis();
				}
				else
					writeMagic = true;
			}
			else
				writeMagic = true;

			entry.lockSem	 = new Semaphore(1);
			entry.handle	 = new RandomAccessFile(entry.file, "rw");

			if (writeMagic)
				writeMagicHeader(entry);
			else
			{
				// Move to the end of the file
				entry.handle.seek(entry.handle.length());
			}

			// Added log application to log list
			if (logList != null)
			{
				current = logList;

				while (current.next != null)
					current = current.next;
				
				current.next = entry;
			}
			else
				logList = entry;

			// If we are not processing cache file data
			// we may need update a client entry on connection list
			if (client != null)
				client.logListEntry = entry;
		}
		catch (Exception e)
		{
			logListSem.release();
			Log.log(PRODUCT_SHORT_NAME, "Exception adding log application, " +appName+ ": "+ e.getMessage());
			try
			{
				if (entry.handle != null)
					entry.handle.close();
			}
			catch (Exception ce) { }
			return(false);
		}
		
		logListSem.release();

		return true;
	}

	public int getMagicHeaderSize(String pemCertificate, String pemPrivateKey)
	{
		int imagicHeaderSize = 0;
		
		// Counts the size int, magic int, fixed block, both PEM texts and their two null bytes;
		// the PEM texts are counted in chars, so this matches the bytes written only while they
		// are single-byte in UTF-8. Example: 1836 + 1000 + 1700 + 6 = 4542 bytes.
		imagicHeaderSize += LOG_LIST_STRUCT_SIZE +
    						 pemCertificate.length() +
    						 pemPrivateKey.length();

		imagicHeaderSize += 6;
		
		return imagicHeaderSize;
	}
	
	/**
	 * Layout: size int, magic int, fixed block, certificate, 0, private key, 0. Called only when
	 * the file is empty or exactly header-sized, so the file ends where the header ends.
	 */
	public void writeMagicHeader(LogList entry) throws Exception
	{
		ByteBuffer buffer = null;
		RandomAccessFile handle = entry.handle;
				
		int size = Util.getNativeInt(getMagicHeaderSize(entry.pemCertificate, entry.pemPrivateKey));

		// exclude the header size
		buffer = ByteBuffer.allocate(LOG_LIST_STRUCT_SIZE-4);

		// The app name starts at byte 0 and the host at byte 255 of the fixed block; initLogList
		// reads them back at the same offsets. A host too long for the block makes put throw, and
		// addLogApp then returns false.
		buffer.put(entry.appName.getBytes("UTF-8"));

		buffer.position(255);
			
		buffer.put(entry.host.getBytes("UTF-8"));
				
		handle.seek(0);
		
		// Write byte 0-3 the size of the header
		handle.writeInt(size);
		
		// Write bytes 4-7 the magic number
		handle.writeInt(Util.getNativeInt(LE_CACHE_PROTOCOL_VERSION));
		
		// Write the app name, host, etc
		handle.write(buffer.array());
			
		handle.write(entry.pemCertificate.getBytes("UTF-8"));
		
		// Write a null terminator
		handle.writeByte(0);
		
		handle.write(entry.pemPrivateKey.getBytes("UTF-8"));
		
		// Write a null terminator
		handle.writeByte(0);
	}
	
	/*
	 * Initiate the log list during startup.
	 * @return  True if there are no issues.  False otherwise
	 */
	private boolean initLogList()
	{
		if (Log.loglevel >= Log.DEBUG)
			Log.log(PRODUCT_SHORT_NAME, "initLogList()");

		try
		{
			// Populate a list with existing log cache files & add it to the log list
			File cacheDir = new File(LogEventConfig.logCacheDir);

			if (!cacheDir.exists())
			{
				Log.log(PRODUCT_SHORT_NAME, "Cache directory doesn't exist: "+ LogEventConfig.logCacheDir);
				return(false);
			}

			// listFiles returns null when the path is not a readable directory; the outer catch
			// then returns false.
			File[] cachLogList = cacheDir.listFiles(
				new FilenameFilter()
				{
					public boolean accept(File dir, String name)
					{
						// The name is lowercased first, so a prefix with capitals never matches.
						if (name.toLowerCase().startsWith(logCachePrefix))
							return(true);
							
						return(false);
					}
				}
			);

			File logFile = null;

	        DataInputStream 	dis = null;
	        
			for (int i=0;i<cachLogList.length;i++)
			{
				if (exiting)
					break;

				try
				{
					// Read Magic header
					logFile 	= cachLogList[i];
			        dis  		= new DataInputStream(new FileInputStream(logFile));
					
					if (Log.loglevel >= Log.DEBUG_VERBOSE)
						Log.log(PRODUCT_SHORT_NAME, "Loading cache file: " + logFile.getAbsolutePath());
					
					int 	magic 		= 0;
					String 	appName    	= new String();
					String 	host       	= new String();
					String  privateKey	= new String();
					String  certificate	= new String();

					// Read the int containing the size of the header		
					int welcomeSize = Util.getBEIntFromNative(dis.readInt());

					// Read the int containing the magic number
					magic = Util.getBEIntFromNative(dis.readInt());
					
					// Read the static body of the header
					byte[] welcome = new byte[welcomeSize-4-4];
					dis.readFully(welcome);
						
					// Get the app name & host
					appName = Util.parseString(0, 255, welcome);
					host = Util.parseString(255, MAX_HOST_SIZE, welcome);

					// Parse the remaining headers
					certificate = Util.parseString(LOG_LIST_STRUCT_SIZE-4, -1, welcome);
					privateKey = Util.parseString(LOG_LIST_STRUCT_SIZE-4+1+certificate.length(), -1, welcome);

					// Process the cached data
					// Read through one event a time by reading in an int
					// for length, then read the buffer. Stop when available
					// returns 0. This doesn't actually process the data
					while (dis.available() > 0)
					{
						int  size = Util.getBEIntFromNative(dis.readInt());
						byte[] data = new byte[size];
						dis.readFully(data);
					}

					dis.close();

					// Verify the validity of the cache file
					if (magic == LE_CACHE_PROTOCOL_VERSION)
						addLogApp(null, appName, host, certificate, privateKey);
					else
					{
						if (Log.loglevel >= Log.DEBUG_VERBOSE)
							Log.log(PRODUCT_SHORT_NAME, "Invalid protocol. Removing invalid cache file: "+ logFile.getAbsolutePath());

						logFile.delete();
						logFile = null;
					}
				}
				catch (OutOfMemoryError oome)
				{
					// This catches an out-of-memory condition that occurs
					// while reading an invalid or corrupt local cache file.
					if (dis != null)
						dis.close();
					if (logFile != null)
					{
						if (Log.loglevel >= Log.DEBUG_VERBOSE)
							Log.log(PRODUCT_SHORT_NAME, "removing invalid cache file: "+ logFile.getAbsolutePath());
						
						logFile.delete();
					}
				}
				catch (Exception e)
				{
					// If there is an exception close & delete the file
					if (dis != null)
						dis.close();
					if (logFile != null)
					{
						if (Log.loglevel >= Log.DEBUG_VERBOSE)
							Log.log(PRODUCT_SHORT_NAME, "removing invalid cache file: "+ logFile.getAbsolutePath());
						
						logFile.delete();
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.log(PRODUCT_SHORT_NAME, "Exception initiating log list: "+ e.getMessage());
			return(false);
		}

		return(true);
	}


	/*
	 * Method to return a cache path based on app, host, certificate and private key.
	 * @param entry Log list entry holding the log application, host, certificate and private key.
	 * @return String representing a path to store/retrieve.
	 */
	private String getCachePath(LogList entry) throws Exception
	{
		// Build the path based on the index values passed in
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		// The four values are hashed with no separator, and the same four values always give the
		// same file name, so a restart finds the file again through addLogApp.
		md5.update(entry.appName.getBytes("UTF-8"));
		md5.update(entry.host.getBytes("UTF-8"));
		md5.update(entry.pemCertificate.getBytes("UTF-8"));
		md5.update(entry.pemPrivateKey.getBytes("UTF-8"));


		// The above string gets MD5 hashed. This returns an array of bytes
		// which should be hex converted to a string
		byte[] hexDigest = md5.digest();
		StringBuffer hexBuffer = new StringBuffer();
		for (int i = 0; i < hexDigest.length; i++)
			hexBuffer.append(Util.byteToHex(hexDigest[i]));

		//------------------------------------------
		// Return the path built from the hex string
		//------------------------------------------
		return new StringBuffer().append(LogEventConfig.logCacheDir).append(
				  FILE_PATH_SEPARATOR).append(logCachePrefix).append(hexBuffer.toString()).toString();
	}
	
   /*
	* Prepare the server side listen socket and take care of connections.
	*/
	public void serverStartup()
	{
		try
		{
			byte[] localAddress = {0x7F, 0x00, 0x00, 0x01};
			ServerSocket serverSocket = new ServerSocket(LogEventConfig.logCachePort, 0, InetAddress.getByAddress(localAddress));

			for (;;)
			{
				try
				{
					// Checked only between connections, so a blocked accept holds up shutdown
					// until a client connects or the wait is interrupted.
					if (exiting)
					{
						break;
					}

					new ClientConnection(this, serverSocket.accept()).start();
				}
				catch (InterruptedIOException ioe)
				{
					// Interrupted while waiting for a connection, so stop
					exiting = true;
				}
				catch (Exception se)
				{
					Log.log(PRODUCT_SHORT_NAME, "Exception connecting with client: " + se.getMessage());
				}
			}
			
			serverSocket.close();
		}
		catch (Exception e)
		{
			Log.log(PRODUCT_SHORT_NAME, "Exception opening listening socket: " + e.getMessage());
			exiting = true;
		}
	}
	

	/*
	 * Main method that kicks off the cache.
	 */
	public static void main(String[] args) throws InterruptedException
	{
		LCache lcache = new LCache();
		
		try
		{
			if (!LogEventConfig.readConfiguration(args))
			{
				Log.log(lcache.PRODUCT_SHORT_NAME, "Error reading configuration file.");
				return;
			}

			// Must exist before initLogList, because addLogApp acquires it.
			logListSem	 = new Semaphore(1);
			lcache.initLogList();
	
			// start the MonitorCache thread
			MonitorCache monitor = new MonitorCache(lcache);
			monitor.start();
			
			lcache.serverStartup();
		}
		finally
		{
			// The 2 second sleep gives MonitorCache, which checks the flag about once a second,
			// time to stop.
			exiting = true;
			Thread.sleep(2000);
		}
	}
	

}
