/*
 * Serves one local client connection per thread. It sends the cache protocol version, reads a
 * length-prefixed welcome that names the application, log host, certificate and key, and registers
 * the client with the shared LCache. It then loops over command/length pairs and appends each
 * event as a record to the application's cache file, holding that entry's semaphore while writing.
 * The cache-size policy in LogEventConfig decides whether events keep being written, are dropped,
 * or restart the file once it grows too large.
 */
package com.novell.naudit.lcache;

import com.novell.naudit.util.Constants;
import com.novell.naudit.util.Log;
import com.novell.naudit.util.LogEventConfig;
import com.novell.naudit.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class ClientConnection extends Thread implements Constants {

	private Socket          socket;
	private DataOutputStream out;
	private DataInputStream  in;
	private LCache          lcache;
	private String          appName;
	private String          logHost;
	private String          pemCertificate;
	private String          pemPrivateKey;

	static int count = 0;

	/**
	 * Both streams are buffered, so every reply written to out needs a flush before the client can
	 * see it.
	 */
	public ClientConnection(LCache lcache, Socket socket) throws IOException {
		this.socket = socket;
		this.lcache = lcache;
		this.socket.setSoTimeout(INITIAL_TIMEOUT);
		out = new DataOutputStream(new BufferedOutputStream(
				socket.getOutputStream()));
		in = new DataInputStream(new BufferedInputStream(socket
				.getInputStream()));
	}

	public void run() {
		int cmd = 0;
		int len = 0;

		try {
			socket.setSoTimeout(INITIAL_TIMEOUT);

			// greeting sent to the connecting client
			out.writeInt(Util.getLEInt(LE_CACHE_PROTOCOL_VERSION));
			out.flush();

			// A negative length closes the socket before readBuffer is called; a length of 0 gives
			// an empty buffer that parseWelcome then rejects.
			int bufferLen = Util.getBEInt(in.readInt());

			if (bufferLen < 0) {
				Log.log("jlcache",
						"Bad welcome length from logevent. Closing socket");
				socket.close();
				return;
			}

			byte[] buffer = readBuffer(bufferLen);

			if (!parseWelcome(buffer, bufferLen)) {
				Log.log("jlcache",
						"Bad welcome format from logevent. Closing socket");
				socket.close();
				return;
			}

			// parseWelcome has set every field by this point, so the lengths can be checked
			// without a null test.
			if (appName.length() > 255 || logHost.length() > MAX_HOST_SIZE) {
				Log.log("jlcache",
						"Bad welcome format from logevent: AppName or LogHost is too big.");
				socket.close();
				return;
			}

			Connection client = new Connection();

			if (!lcache.addLogApp(client, appName, logHost, pemCertificate,
					pemPrivateKey)) {
				Log.log("jlcache", "ClientThread: error adding app for: "
						+ appName);
				socket.close();
				return;
			}

			// If everything was okay, send back an OK code and start waiting
			// for events.

			out.writeByte(LE_CMD_OK);
			out.flush();

			for (;;) {
				if (LCache.exiting) {
					return;
				}

				try {
					// A read timeout is logged and skipped so the loop can check LCache.exiting
					// again; a timeout on the length or payload reads reaches the outer catch and
					// ends the connection.
					cmd = Util.getBEInt(in.readInt());
				}
				catch (SocketTimeoutException ste) {
					Log.log("jlcache", "SocketTimeoutException with client: " + appName);
					continue;
				}

				len = Util.getBEInt(in.readInt());

				switch (cmd) {
				// log event commands
				case LE_CMD_EVENT:
				case LE_CMD_EVENT_EXT:
					if (len < 0) {
						Log.log("jlcache", "Bad event length from client: " + appName + ". Closing socket");
						socket.close();
						return;
					}

					boolean sendEventAck = false;
					// Set while this thread holds the entry lock, so a failure frees only a lock taken;
					// start is where this event's record begins, to cut off a record written in part.
					boolean locked = false;
					long start = -1;

					LogList entry = client.logListEntry;

					try {
						// The payload is read before the size policy is applied, so the stream
						// stays aligned on the next command even when the event is dropped.
						buffer = readBuffer(len);

						if (LogEventConfig.logCacheLimitAction != LogEventConfig.CONTINUE_LOGGING) {
							long fileLength = entry.handle.getFilePointer();
				
							if (fileLength > LogEventConfig.logMaxCacheSize) {
								if (LogEventConfig.logCacheLimitAction == LogEventConfig.STOP_LOGGING) {
									// just keep reading buffers and throwing them out
									continue;
								}
								else if (LogEventConfig.logCacheLimitAction == LogEventConfig.DROP_CACHE) {
									// start over with a fresh cache file
									entry.lockSem.acquire();
									// locked is set before any step that can return, so the
									// finally block of this try frees the semaphore on those early
									// returns too.
									locked = true;
									entry.handle.close();

									try {
										if (!entry.file.delete()) {
											if (Log.loglevel > Log.DEBUG_VERBOSE) {
												Log.log("ClientConnection", "Failed to remove application " + entry.appName + " cache file " + entry.path+".");
											}
											socket.close();
											return;
										}
									}
									catch (SecurityException se) {
										if (Log.loglevel > Log.DEBUG_VERBOSE) {
											Log.log("ClientConnection", "Failed to remove application " + entry.appName + " cache file " + entry.path + ": " + se.getMessage());
										}
										socket.close();
										return;
									}

									try {
										entry.handle = new RandomAccessFile(entry.file, "rw");
										// The fresh file gets its header from LCache before
										// further records are appended to it.
										lcache.writeMagicHeader(entry);
									}
									catch (Exception e) {
										if (Log.loglevel > Log.DEBUG_VERBOSE) {
											Log.log("ClientConnection", "Could not re-acquire handle to cache file: " + e.getMessage());
										}
										socket.close();
										return;
									}
									entry.lockSem.release();
									locked = false;
								}
							}

						}

						entry.lockSem.acquire();
						locked = true;
						start = entry.handle.getFilePointer();

						// The first int counts the bytes after it: the cmd and len ints plus the
						// payload. For a 100-byte payload it holds 108.
						entry.handle.writeInt(Util.getNativeInt(len + 8));
						entry.handle.writeInt(Util.getLEInt(cmd));
						entry.handle.writeInt(Util.getLEInt(len));

						if (entry.nextCheck == 0) {
							entry.nextCheck = System.currentTimeMillis() + LogEventConfig.logCheckInterval;
						}

						// check to see if a client has requested an event ack

						int flags = Util.getBEInt(buffer, 0);

						// XOR clears the acknowledgement bit only because the test has just shown
						// it is set. The flags are written back little-endian, so the cached word
						// keeps every other bit.
						if ((flags & LE_FLAG_ACK_EVENT) != 0) {
							sendEventAck = true;
							flags ^= LE_FLAG_ACK_EVENT;

							byte[] flagsLE = Util.getLEBytes(flags);

							buffer[0] = flagsLE[0];
							buffer[1] = flagsLE[1];
							buffer[2] = flagsLE[2];
							buffer[3] = flagsLE[3];
						}

						entry.handle.write(buffer);

						if (sendEventAck) {
							out.writeByte(LE_CMD_OK);
							out.flush();
						}
					}
					catch (Exception e) {
						Log.log("jlcache", "Exception trying to write data to cache file: " + e.getMessage());
						// Truncating to start removes a header or payload that was written only in
						// part. When the failure came before start was set, the file is left as it
						// is.
						if (start >= 0)
							entry.handle.setLength(start);
					}
					finally {
						if (locked)
							entry.lockSem.release();
					}
					break;

				// quit command
				case LE_CMD_TERMINATE:
					return;

				default:
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.log("jlcache", "Exception trying to communicate with logevent: "
							+ e.getMessage());
			return;
		}
		finally {
			// The socket may already be closed by an early return; the close here covers
			// exceptions and the terminate command.
			try {
				socket.close();
			}
			catch (IOException e) {
				// already closed
			}
		}
	}

	private byte[] readBuffer(int length) throws IOException {
		if (length < 0) {
			throw new IOException("Invalid length: " + length);
		}
		// Reading in chunks of at most 8192 bytes means an untrusted length allocates memory only
		// as data arrives. For length 20000, reads of 8192, 8192 and 3616 bytes fill it, with more
		// rounds if the stream returns fewer bytes.
		byte[] chunk = new byte[Math.min(length, 8192)];
		ByteArrayOutputStream data = new ByteArrayOutputStream(chunk.length);
		int remaining = length;
		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
			if (n < 0) {
				// A stream that ends before length bytes arrive throws, so a short buffer is never
				// returned.
				throw new EOFException();
			}
			data.write(chunk, 0, n);
			remaining -= n;
		}
		return data.toByteArray();
	}

	private boolean parseWelcome(byte[] welcome, int welcomeLen) {
		// fields of the welcome message are zero-terminated
		byte delimiter = 0;
		int startIndex = 0;
		// A result of -1 means no zero byte was found, so any field missing its terminator fails
		// the parse. Bytes after the fourth terminator are ignored, and each String is decoded
		// with the platform default charset.
		int end = Util.getByteOffset(delimiter, welcome, startIndex,
				welcomeLen);

		if (end == -1) {
			return false;
		}

		appName = new String(welcome, startIndex, end - startIndex);
		startIndex = end + 1;
		end = Util
				.getByteOffset(delimiter, welcome, startIndex,
						welcomeLen);

		if (end == -1) {
			return false;
		}

		logHost = new String(welcome, startIndex, end - startIndex);
		startIndex = end + 1;
		end = Util
				.getByteOffset(delimiter, welcome, startIndex,
						welcomeLen);

		if (end == -1) {
			return false;
		}

		pemCertificate = new String(welcome, startIndex, end - startIndex);
		startIndex = end + 1;
		end = Util.getByteOffset(delimiter, welcome, startIndex,
				welcomeLen);

		if (end == -1) {
			return false;
		}

		pemPrivateKey = new String(welcome, startIndex, end - startIndex);

		return true;
	}
}
