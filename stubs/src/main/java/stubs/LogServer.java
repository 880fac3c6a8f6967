// Stand-in for the audit log server that the client library and the local cache forward events to.
package stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Stands in for the audit log server (the log engine) that SLSConnection, the local cache's
 * MonitorCache and the client library connect to. It plays the server side of the log-server
 * protocol on 127.0.0.1: version byte and welcome, 'I' (client address), 'T' and a TLS handshake on
 * the same socket with its own certificate and key (the client's certificate is requested and
 * accepted unchecked; it names the application) or, without one, a password sign-in ('A'), the
 * auth byte, 'N' back to plain text, then frames until the client closes: each event is printed
 * as one line with its decoded fields (a signature is checked against the client's certificate)
 * and, with -db:, inserted into the event table; monitors (per connection) and the application
 * configuration ('R') are answered.
 *
 * Options: -port:n -cert:server certificate PEM file -key:server PKCS#8 key PEM file
 * [-auth:auth byte in hex, default 1] [-version:protocol version, default 4]
 * [-users:name=password,...] [-config:application configuration file]
 * [-db:JDBC URL -dbuser:user -dbpassword:password] [-table:event table, default NAuditEvents]
 */
public class LogServer extends Thread
{
	private static final String[] FIXED_FIELDS = { "EventID", "Severity", "Grouping", "Value1", "Value2", "MIMEType",
		"ClientTimestamp", "ClientMS", "SessionID" };
	private static final String[] V_FIELDS = { "Value3", "OriginatorType", "TargetType" };
	private static final String[] STRING_FIELDS = { "Originator", "Target", "SubTarget", "Text1", "Text2", "Text3" };
	private static final int[] STRING_FLAGS = { 0x80, 0x100, 0x200, 0x01, 0x02, 0x400 };
	private static final String[] COLUMNS = { "ClientTimestamp", "ClientMS", "SessionID", "Component", "EventID", "Severity",
		"Grouping", "Originator", "OriginatorType", "Target", "TargetType", "SubTarget", "Text1", "Text2", "Text3", "Value1",
		"Value2", "Value3", "MIMEType", "Data", "Signature" };

	private final ServerSocket serverSocket;
	private final SSLContext sslContext;
	private final PrintStream out;
	private final Map<String, String> options = new HashMap<>();

	public LogServer(String[] args, PrintStream out) throws Exception
	{
		for (String arg : args)
			options.put(arg.substring(1, arg.indexOf(':')), arg.substring(arg.indexOf(':') + 1));
		this.out = out;
		sslContext = sslContext(options.get("cert"), options.get("key"));
		serverSocket = new ServerSocket(Integer.parseInt(options.get("port")), 50, InetAddress.getByName("127.0.0.1"));
		out.println("LogServer listening on 127.0.0.1:" + serverSocket.getLocalPort());
	}

	public static void main(String[] args) throws Exception
	{
		new LogServer(args, System.out).run();
	}

	public void run()
	{
		while (!serverSocket.isClosed())
		{
			try
			{
				Socket socket = serverSocket.accept();
				new Thread(() -> serve(socket)).start();
			}
			catch (IOException e)
			{
				// closed
			}
		}
	}

	public void close() throws IOException
	{
		serverSocket.close();
	}

	private void serve(Socket socket)
	{
		try (socket)
		{
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream plainOut = new DataOutputStream(socket.getOutputStream());
			byte[] welcome = "naudit log server stand-in".getBytes(StandardCharsets.UTF_8);
			plainOut.writeByte(Integer.parseInt(options.getOrDefault("version", "4")));
			plainOut.writeByte(welcome.length);
			plainOut.write(welcome);
			if (in.read() != 'I')
				return;
			int ip = readInt(in);
			plainOut.writeByte(1);
			if (in.read() != 'T')
				return;
			plainOut.writeByte(1);

			SSLSocket ssl = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, "127.0.0.1", socket.getPort(), false);
			ssl.setUseClientMode(false);
			ssl.setWantClientAuth(true);
			ssl.startHandshake();
			DataInputStream tlsIn = new DataInputStream(ssl.getInputStream());
			DataOutputStream tlsOut = new DataOutputStream(ssl.getOutputStream());
			X509Certificate certificate = null;
			try
			{
				certificate = (X509Certificate) ssl.getSession().getPeerCertificates()[0];
			}
			catch (SSLPeerUnverifiedException e)
			{
				// no client certificate
			}
			int auth = Integer.parseInt(options.getOrDefault("auth", "1"), 16);
			String from = certificate == null ? "?" : certificate.getSubjectX500Principal().getName();
			if (certificate == null)
			{
				// 'A', length, name 0 password 0
				readInt(tlsIn);
				byte[] signIn = new byte[readInt(tlsIn)];
				tlsIn.readFully(signIn);
				String[] nameAndPassword = new String(signIn, StandardCharsets.UTF_8).split("\0", -1);
				from = nameAndPassword[0];
				if (!Arrays.asList(options.getOrDefault("users", "").split(",")).contains(from + "=" + nameAndPassword[1]))
					auth = 0;
			}
			out.println("connection from " + from + " at " + address(ip) + ", auth 0x" + Integer.toHexString(auth));
			tlsOut.writeByte(auth);
			tlsOut.flush();
			if ((auth & 1) == 0)
				return;
			DataOutputStream reply = tlsOut;
			if ((auth & 4) == 0)
			{
				// 'N', length 0: back to plain text; the answer goes out on the plain socket
				readInt(tlsIn);
				readInt(tlsIn);
				plainOut.writeByte(1);
				reply = plainOut;
			}
			else
				in = tlsIn;

			Map<Integer, Integer> monitors = new LinkedHashMap<>();
			for (int cmd = readInt(in); cmd != 'Q'; cmd = readInt(in))
			{
				byte[] payload = new byte[readInt(in)];
				in.readFully(payload);
				if (cmd == 'E' || cmd == 'V')
				{
					Map<String, Object> event = decode((char) cmd, payload, certificate);
					out.println("event " + (char) cmd + " from " + from + " at " + address(ip) + ": " + format(event));
					try
					{
						store(event, ip);
					}
					catch (SQLException e)
					{
						out.println("insert failed: " + e.getMessage());
					}
					monitors.computeIfPresent((Integer) event.get("EventID"), (id, count) -> count + 1);
					if (((Integer) event.get("Flags") & 0x1000) != 0)
						reply.writeByte(1);
				}
				else
				{
					command(cmd, payload, monitors, reply);
					out.println("command " + (char) cmd + " from " + from + ", monitors " + monitors);
				}
				reply.flush();
			}
			out.println("connection from " + from + " ended");
		}
		catch (EOFException e)
		{
			out.println("connection closed by the client");
		}
		catch (Exception e)
		{
			out.println("connection failed: " + e);
		}
	}

	/** Answers a monitor command ('D', 'X', 'S', 'M') or 'R': status byte 1 or 2, then the data. */
	private void command(int cmd, byte[] payload, Map<Integer, Integer> monitors, DataOutputStream reply) throws IOException
	{
		Integer eventID = payload.length < 4 ? null : ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN).getInt();
		String config = options.get("config");
		if (cmd == 'D')
			monitors.putIfAbsent(eventID, 0);
		else if (cmd == 'S')
			monitors.clear();
		else if ((cmd == 'X' && monitors.remove(eventID) == null) || (cmd == 'R' && config == null) || "DXSMR".indexOf(cmd) < 0)
		{
			reply.writeByte(2);
			return;
		}
		reply.writeByte(1);
		if (cmd == 'M')
		{
			reply.writeInt(Integer.reverseBytes(monitors.size()));
			for (Map.Entry<Integer, Integer> monitor : monitors.entrySet())
			{
				reply.writeInt(Integer.reverseBytes(monitor.getKey()));
				reply.writeInt(Integer.reverseBytes(monitor.getValue()));
			}
		}
		else if (cmd == 'R')
		{
			byte[] text = Files.readAllBytes(Path.of(config));
			reply.writeInt(Integer.reverseBytes(text.length));
			reply.write(text);
		}
	}

	/** Inserts the event into the event table (the columns of stubs/naudit-db.sql) when a JDBC URL is given; absent fields are NULL. */
	private void store(Map<String, Object> event, int ip) throws SQLException
	{
		if (options.get("db") == null)
			return;
		String sql = "INSERT INTO " + options.getOrDefault("table", "NAuditEvents") + " (SourceIP, ServerTimestamp, DataSize, `" + String.join("`, `", COLUMNS)
			+ "`) VALUES (?, ?, ?" + ", ?".repeat(COLUMNS.length) + ")";
		try (Connection connection = DriverManager.getConnection(options.get("db"), options.get("dbuser"), options.get("dbpassword"));
			PreparedStatement insert = connection.prepareStatement(sql))
		{
			byte[] data = (byte[]) event.get("Data");
			insert.setInt(1, ip);
			insert.setLong(2, System.currentTimeMillis() / 1000);
			insert.setInt(3, data == null ? 0 : data.length);
			for (int i = 0; i < COLUMNS.length; i++)
				insert.setObject(4 + i, event.getOrDefault(COLUMNS[i], Arrays.asList(V_FIELDS).contains(COLUMNS[i]) ? 0 : null));
			insert.executeUpdate();
		}
	}

	/** Fields of an event payload (as LogEvent.buildPayload lays it out) under the event table's column names. */
	private static Map<String, Object> decode(char cmd, byte[] payload, X509Certificate certificate) throws Exception
	{
		ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
		Map<String, Object> event = new LinkedHashMap<>();
		int flags = buffer.getInt();
		event.put("Flags", flags);
		for (String name : FIXED_FIELDS)
			event.put(name, buffer.getInt());
		if (cmd == 'V')
			for (String name : V_FIELDS)
				event.put(name, buffer.getInt());
		event.put("Component", new String(bytes(buffer), StandardCharsets.UTF_8));
		for (int i = 0; i < STRING_FIELDS.length; i++)
			if ((flags & STRING_FLAGS[i]) != 0 && (cmd == 'V' || STRING_FLAGS[i] < 0x80))
				event.put(STRING_FIELDS[i], new String(bytes(buffer), StandardCharsets.UTF_8));
		if ((flags & 0x10) != 0)
			event.put("Data", bytes(buffer));
		if ((flags & 0x04) != 0)
		{
			int signedLength = buffer.position();
			byte[] signature = bytes(buffer);
			event.put("Signature", signature);
			if (certificate != null && cmd == 'V')
			{
				// signed bytes: the payload up to the signature field, with the ack bit clear
				byte[] signed = Arrays.copyOf(payload, signedLength);
				ByteBuffer.wrap(signed).order(ByteOrder.LITTLE_ENDIAN).putInt(0, flags & ~0x1000);
				Signature verifier = Signature.getInstance("SHA256withRSA");
				verifier.initVerify(certificate);
				verifier.update(signed);
				event.put("SignatureVerifies", verifier.verify(signature));
			}
		}
		return event;
	}

	private static String format(Map<String, Object> event)
	{
		StringBuilder line = new StringBuilder();
		for (Map.Entry<String, Object> field : event.entrySet())
		{
			Object value = field.getValue();
			if (value instanceof byte[])
				value = HexFormat.of().formatHex((byte[]) value);
			else if (value instanceof String)
				value = '"' + (String) value + '"';
			else if (field.getKey().equals("Flags"))
				value = "0x" + Integer.toHexString((Integer) value);
			line.append(line.length() == 0 ? "" : " ").append(field.getKey()).append('=').append(value);
		}
		return line.toString();
	}

	private static byte[] bytes(ByteBuffer buffer)
	{
		byte[] b = new byte[buffer.getInt()];
		buffer.get(b);
		return b;
	}

	private static int readInt(DataInputStream in) throws IOException
	{
		return Integer.reverseBytes(in.readInt());
	}

	private static String address(int ip)
	{
		return (ip >>> 24) + "." + (ip >> 16 & 0xFF) + "." + (ip >> 8 & 0xFF) + "." + (ip & 0xFF);
	}

	private static SSLContext sslContext(String certFile, String keyFile) throws Exception
	{
		Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(new FileInputStream(certFile));
		String pem = Files.readString(Path.of(keyFile)).replaceAll("-----[A-Z ]+-----|\\s", "");
		PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
		char[] password = "stand-in".toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setKeyEntry("server", key, password, new Certificate[] { certificate });
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(store, password);
		TrustManager trustAll = new X509TrustManager()
		{
			public void checkClientTrusted(X509Certificate[] chain, String authType) {}
			public void checkServerTrusted(X509Certificate[] chain, String authType) {}
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		};
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), new TrustManager[] { trustAll }, null);
		return context;
	}
}
