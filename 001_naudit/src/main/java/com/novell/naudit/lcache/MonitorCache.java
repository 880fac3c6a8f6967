package com.novell.naudit.lcache;

import com.novell.naudit.util.Constants;
import com.novell.naudit.util.Log;
import com.novell.naudit.util.LogEventConfig;
import com.novell.naudit.util.SLSConnection;
import com.novell.naudit.util.Util;

import java.io.RandomAccessFile;

public class MonitorCache extends Thread implements Constants
{
	// Defines
	private static String MODULE_NAME   = "jlcache/MonitorCache";

	// Class variables
	private LCache lcache;
	static int storedEvents = 0;
	
	public  MonitorCache(LCache lca)
	{
		this.lcache    = lca;
	}

	/*
	 * Process the individual connections and send out data and/or
	 * statuses where appropriate.
	 */
	public void run()
	{
		long readPos = 0;
		long writePos = 0;

		while (!this.lcache.exiting)
		{
			LogList entry = null;
			boolean finished = false;
			
			//------------------------------------------
			// Quick check of new certs & appropriate pointers
			//------------------------------------------
			this.lcache.logListSem.acquire();
			entry = this.lcache.logList;
			this.lcache.logListSem.release();
			
			while (entry != null)
			{
				//------------------------------------------
				// Check if we're due to send cached events
				//------------------------------------------
				if (entry.nextCheck > 0 && entry.nextCheck < System.currentTimeMillis())
				{
		    	 	RandomAccessFile cache;
		    	 	SLSConnection server = null;
		    	 	long numberOfEventsProcessed = 0;
		    	 	
					try
					{
						// Set up the SSL pipe
						server = (new SLSConnection(entry.certs, entry.privateKey,
												 	entry.host, LogEventConfig.logEnginePort));
				
						// Authenticate with the remote server
						server.authenticate();

						// Up the semaphore, read till EOF then down semaphore
						entry.lockSem.acquire();
						try
						{
	
		    	        //-----------------------------------------
		    	        // Get structural information of the file
		    	        //-----------------------------------------
		    	        cache = entry.handle;

		    	        cache.getChannel().force(false);
		    	        
		    	        writePos = cache.length();
		    	        cache.seek(0);
		    	        
		    	        // get the standard size of the header
		    	        readPos = this.lcache.getMagicHeaderSize(entry.pemCertificate, entry.pemPrivateKey);
	    	        
		    	        // an empty cache sends nothing
		    	        finished = false;
		    	        if (readPos >= writePos)
		    	        	finished = true;
		    	        
		    	        // Seek to the end of the file
		    	        cache.seek(writePos);
						}
						finally
						{
							// A failure goes on to the catch below with the lock freed.
							entry.lockSem.release();
						}
						
						// The lock is taken per event, not for the whole run, so other threads can
						// write in between.
						while (!finished)
						{
							// Get file size
							entry.lockSem.acquire();
		    	        
							try
							{
				    	    	cache.getChannel().force(false);
		    	        
				    	        writePos = cache.length();		    	    	
					    		cache.seek(readPos);
					    		
					            int iEventSize = Util.getBEIntFromNative(cache.readInt());

					            byte[] eventBuffer = new byte[iEventSize];
					            
					            cache.readFully(eventBuffer);

					            server.sendData(eventBuffer);
					            numberOfEventsProcessed++;
					            
					            // update read position
					            readPos = cache.getFilePointer();

					            // Puts the pointer back at the end so writes made under the lock
					            // go after the cached events and do not overwrite them.
					            cache.seek(writePos);
					            
					            if (readPos >= writePos)
					            	finished = true;
							}
					        catch (Exception e)
					        {
								Log.log(MODULE_NAME, "Exception while trying to send data to server: " + e.getMessage());
								// The release at the bottom of the loop is skipped by the break,
								// so the lock is freed here.
								entry.lockSem.release();
								break;
					        }
					        
							entry.lockSem.release();
						}
						    
						server.closeConnection();

						System.out.println("MonitorCache processed: " + numberOfEventsProcessed);

						// Drop the events sent from the file: the rest (after a failed send, or written
						// since the last read) moves up behind the magic header. A file that the cache
						// limit action started over holds no event sent.
				        entry.lockSem.acquire();
				        try
				        {
				        long from = (cache == entry.handle) ? readPos : entry.magicHeaderSize;
				        long unsent = entry.handle.length() - from;
				        byte[] chunk = new byte[8192];
				        for (long moved = 0; moved < unsent; moved += chunk.length)
				        {
				        	int n = (int) Math.min(chunk.length, unsent - moved);
				        	entry.handle.seek(from + moved);
				        	entry.handle.readFully(chunk, 0, n);
				        	entry.handle.seek(entry.magicHeaderSize + moved);
				        	entry.handle.write(chunk, 0, n);
				        }
				        
				        // When the pointer is past the new length, setLength moves it to the new
				        // length, so later writes go right after the events kept.
				        entry.handle.setLength(entry.magicHeaderSize + unsent);

				        // Zero means nothing is pending; the entry is skipped until nextCheck is
				        // set again.
				        if (unsent == 0)
				        	entry.nextCheck	= 0;
				        }
				        finally
				        {
				        	entry.lockSem.release();
				        }
					}
					catch (Exception e)
					{
						// nextCheck is left unchanged, so a failed connect or authentication is
						// retried on the next pass.
						Log.log(MODULE_NAME, "Exception while preparing to send data to server: " + e.getMessage());
						if (server != null)
							server.closeConnection();
					}
				}

				// Get next entry
				this.lcache.logListSem.acquire();
				entry = entry.next;
				this.lcache.logListSem.release();
			}
	
			// Check if we should terminate
			try
			{
				// Sleeps in one-second steps so exiting is noticed within about a second.
				for (int i=0;i<LogEventConfig.logCheckInterval;i++)
				{
					if (this.lcache.exiting)
						break;
					sleep(1000);
				}
			}
			catch (Exception se)  {  }
		}
	}


}
