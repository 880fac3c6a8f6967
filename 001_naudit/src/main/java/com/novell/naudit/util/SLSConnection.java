/*
 * Wraps one TCP connection to a log server, with an SSL socket layered over that same socket so
 * traffic can switch between plain and encrypted form. The constructor builds the SSL context from
 * an optional key and certificate chain. authenticate opens the connection and runs the handshake:
 * it stores the server's protocol version in LogEventConfig, sends the local address, starts TLS
 * and either keeps it or stops it. The send and get methods then use whichever stream pair in/out
 * currently holds, swapped by enableSSLAlways and disableSSLAlways.
 */
package com.novell.naudit.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Layers SSL connection on top of basic TCP connection.
 *
 *
 * @see javax.net.ssl.SSLSocket
 */

public class SLSConnection implements Constants{
	private SSLSocket sslSocket = null;
	private Socket socket = null;
	private DataOutputStream sslout;
	private DataInputStream sslin;
	private DataOutputStream out;
	private DataInputStream in;
	private DataOutputStream tempout;
	private DataInputStream tempin;
	SSLSocketFactory factory;
	String host;
	int port;
	private boolean sslAlways = false;
	/**
	 * Any failure while building the key store, key manager or SSL context becomes an SLSException
	 * with LE_ERR_LOGSERVER_OFFLINE.
	 */
	public SLSConnection(X509Certificate[] certs, PrivateKey pk, String host, int port) throws SLSException {
		try {
			String keypass = "novell";

			this.host = host;
			this.port = port;

			KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());

			// The same password must store the key and initialize the key manager, or kmf.init
			// cannot recover the key.
			keystore.load(null, keypass.toCharArray());

			// a password sign-in (no certificate) offers no key
			if (pk != null)
				keystore.setKeyEntry("sls", pk, keypass.toCharArray(), certs);

			KeyManagerFactory kmf = KeyManagerFactory.getInstance(
				KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keystore, keypass.toCharArray());
			TrustManager tm[] = {new X509TrustManager() {
				public X509Certificate[] getAcceptedIssuers() {return null;}
				public void checkClientTrusted(X509Certificate[] certs, String authType) {}
				public void checkServerTrusted(X509Certificate[] certs, String authType) {}
				public boolean isClientTrusted(X509Certificate[] certs) {return true;}
				public boolean isServerTrusted(X509Certificate[] certs) {return true;}
			}};

			SSLContext sslc = SSLContext.getInstance("SSL");
			sslc.init(kmf.getKeyManagers(), tm, null);

			factory = sslc.getSocketFactory();
			// With null arguments this takes the config-file branch, refreshing the shared static
			// settings each time a connection object is built.
			LogEventConfig.readConfiguration(null);
			} catch (Exception e) {
				SLSException exception = new SLSException(e.getMessage());
				exception.setErrorCode(LE_ERR_LOGSERVER_OFFLINE);
				throw(exception);
			}
	}

	public void openConnection() throws Exception {
		socket = new Socket(this.host, this.port);
		// With autoClose false, closing sslSocket leaves the TCP socket open; both layers share
		// its bytes, and the TLS handshake starts only on the first SSL I/O.
		sslSocket = (SSLSocket) factory.createSocket(socket, this.host, this.port, false);
		socket.setKeepAlive(true);
		socket.setSoTimeout(INITIAL_TIMEOUT);
		openStreams();
	}
	public byte authenticate() throws SLSException, Exception{
		try {
			// Only setup failures become LE_ERR_COMMUNICATION_ERROR; later I/O errors propagate
			// unchanged.
			openConnection();
		} catch (Exception e) {
			SLSException exception = new SLSException(e.getMessage());
			exception.setErrorCode(LE_ERR_COMMUNICATION_ERROR);
			throw(exception);
		}
		// expect logging server version number
		LogEventConfig.logProtVersion = in.readByte();
		// Version checks run only when no version was forced; a version below LE_PROT_ONTARIO102
		// ends the handshake with LE_ERR_WRONG_SERVER_VERSION.
		if(!LogEventConfig.logForceVersion) {
			Log.log("SLSConnection.authenticate()", "[INFO] SLS reports logging protocol version (" + LogEventConfig.logProtVersion + ")");
			if(LogEventConfig.logProtVersion < LE_PROTOCOL_VERSION) {
				Log.log("SLSConnection.authenticate()", "[WARN] SLS is using an older version of lengine and should be upgraded for full functionality");
				if(LogEventConfig.logProtVersion < LE_PROT_ONTARIO102) {
					Log.log("SLSConnection.authenticate()", "[ERROR] ForceServerVersionNumber has not been enabled in the logevent config file.  " +
							"When working with log servers from previous versions of audit, ForceServerVersionNumber must be enabled in the logevent config file.");
					SLSException exception = new SLSException("Wrong server version");
					exception.setErrorCode(LE_ERR_WRONG_SERVER_VERSION);
					throw(exception);
				}
				else if(LogEventConfig.logProtVersion == LE_PROT_ONTARIO103) {
						Log.log("SLSConnection.authenticate()", "[WARN] detected Nsure Audit 1.0.3 log server; reverting to 1.0.3 protocol");
				}
			}
		}

		// read sls data
		byte welcomeSize = in.readByte();
		// A length byte followed by that many bytes: a size of 20 reads 20 bytes.
		byte[] buffer = new byte[welcomeSize];
		in.readFully(buffer);

		int ipaddress = Util.getLEInt(Util.getLocalIPAddress(this));
		// send local IP address
		out.writeByte(LE_CMD_SEND_IP_ADDRESS);
				out.writeInt(ipaddress);
		out.flush();
		byte ipReceived = in.readByte();
		// A reply counts as accepted if any bit of LE_CMD_OK is set in it.
		if((ipReceived & LE_CMD_OK) == 0) {
			SLSException exception = new SLSException("Can't send IP address to sls");
			exception.setErrorCode(LE_ERR_BAD_SERVER_CREDENTIALS);
			throw(exception);
		}

		// start ssl session
		out.writeByte(LE_CMD_STARTTLS);
		out.flush();
		byte startls = in.readByte();
		if((startls & LE_CMD_OK) == 0) {
			SLSException exception = new SLSException("Can't start SSL Session with SLS");
			exception.setErrorCode(LE_ERR_FAILED_SSL_INIT);
			throw(exception);
		}

		// read authentication result
		byte authOK = sslin.readByte();
		if((authOK & LE_CMD_OK) == 0) {
			SLSException exception = new SLSException("Authentication failed");
			exception.setErrorCode(LE_ERR_BAD_SERVER_CREDENTIALS);
			throw(exception);
		}
		if((authOK & LE_CMD_TLS_OK) != 0) sslAlways = true;
		// Without LE_CMD_TLS_OK, STOPTLS and a zero int go out encrypted, the confirmation comes
		// back plain, and in/out stay on the plain pair.
		if(!sslAlways) {
			// stop ssl session since TLS encryption is not mandatory
			sslout.writeInt(Util.getLEInt(LE_CMD_STOPTLS));
			sslout.writeInt(0);
			sslout.flush();
			byte tlsStopped = in.readByte();
			if((tlsStopped & LE_CMD_OK) == 0) {
				SLSException exception = new SLSException("Can't stop TLS session with server.");
				exception.setErrorCode(LE_ERR_FAILED_TLS_SWITCH);
				throw(exception);
			}
		}
		else {
			enableSSLAlways();
		}
		return authOK;
	}
	/**
	 * The whole array is written, so size must equal data.length for the header to match; unlike
	 * sendData, this flushes.
	 */
	public void sendEventData(byte[] data, int size) throws Exception{
		out.writeInt(Util.getLEInt(LE_CMD_EVENT));
		out.writeInt(Util.getLEInt(size));
		out.write(data);
		out.flush();
	}
	public void sendData(byte[] data) throws Exception {
		out.write(data);
	}
	public void sendData(byte[] data, int offset, int size) throws Exception {
		out.write(data, offset, size);
	}
	public void sendData(int data) throws Exception {
		out.writeInt(data);
	}
	public void flushData() throws Exception {
		out.flush();
	}
	public byte getByte() throws Exception {
		return in.readByte();
	}
	public byte[] getBytes(int numbytes) throws Exception {
		byte[] bytesRead = new byte[numbytes];
		in.readFully(bytesRead);
		return bytesRead;
	}
	public int getInt() throws Exception {
		return Util.getBEInt(in.readInt());
	}
	/**
	 * Saves the plain streams so disableSSLAlways can restore them; it does nothing unless this
	 * ran first.
	 */
	public void enableSSLAlways() {
		tempin = in;
		tempout = out;
		in = sslin;
		out = sslout;
	}
	public void disableSSLAlways() {
		// restore the plain streams saved by enableSSLAlways()
		if (tempin != null) {
			in = tempin;
			out = tempout;
		}
	}
	public void openStreams() throws IOException {
		out = new DataOutputStream(socket.getOutputStream());
		in = new DataInputStream(socket.getInputStream());
		sslin = new DataInputStream(sslSocket.getInputStream());
		sslout = new DataOutputStream(sslSocket.getOutputStream());
	}
	/**
	 * Each stream is closed once and set to null, so repeated calls do nothing.
	 */
	public void closeStreams() throws IOException {
		if (sslout != null)
		{
			sslout.close();
			sslout = null;
		}


		if (sslin != null)
		{
			sslin.close();
			sslin = null;
		}

		if (out != null)
		{
			out.close();
			out = null;
		}

		if (in != null)
		{
			in.close();
			in = null;
		}
	}

	public void closeSSL() throws Exception
	{
		if (sslout != null)
		{
			sslout.close();
			sslout = null;
		}

		if (sslin != null)
		{
			sslin.close();
			sslin = null;
		}
		if (sslSocket != null)
		{
			if (!sslSocket.isClosed())
				sslSocket.close();
			sslSocket = null;
		}
	}
	/**
	 * Returns false if any close throws, otherwise true.
	 */
	public boolean closeConnection() {
		try {
			if (socket != null)
			{
				if (!socket.isClosed())
					socket.close();
				socket = null;
			}
			if (sslSocket != null)
			{
				if (!sslSocket.isClosed())
					sslSocket.close();
				sslSocket = null;
			}
			closeStreams();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	public Socket getSocket() {
		return socket;
	}
}
