import com.novell.naudit.LogEvent;

/**
 * Logs through the client library: opens a session with a certificate and key file (arguments 1
 * and 2; the log server and cache ports come from /etc/logevent.conf), logs events of each form,
 * watches two event IDs, reads the application configuration and closes.
 */
public class LogEventExample
{
	public static void main(String[] args)
	{
		LogEvent log = new LogEvent();
		System.out.println("LogOpen: " + log.LogOpen(args[0], args[1], LogEvent.LE_FILE_CREDENTIALS) + ", LogGetError: " + log.LogGetError());
		long login = 0x00010001L;
		long logout = 0x00010002L;
		System.out.println("LogAddMonitor: " + log.LogAddMonitor(login) + " " + log.LogAddMonitor(logout));
		byte[] data = "<session id=\"7\"/>".getBytes();
		System.out.println("LogEventText: " + log.LogEventText("example", login, LogEvent.LE_INFO, 0, "alice", "console"));
		System.out.println("LogEventNameValue: " + log.LogEventNameValue("example", login, LogEvent.LE_NOTICE, 0, "retries", 2));
		System.out.println("LogEventLong: " + log.LogEventLong("example", logout, LogEvent.LE_INFO, 0, 300, 4));
		System.out.println("LogEventDirect: " + log.LogEventDirect("example", login, LogEvent.LE_WARNING, 1, 0, "bob", "ssh", 1, 0,
			LogEvent.MIME_TEXT_XML, data.length, data));
		System.out.println("LogEventExt: " + log.LogEventExt("example", logout, LogEvent.LE_INFO, 1, 0, "bob", 1, "server1", 2,
			"/home", "ssh", null, "closed", 5, 6, 7, LogEvent.MIME_UNKNOWN, 0, null));
		System.out.println("LogEventRaw: " + log.LogEventRaw("example", logout, LogEvent.LE_INFO, 0, LogEvent.MIME_TEXT_XML, data.length, data));
		System.out.println("LogGetError: " + log.LogGetError());
		LogEvent.MonitorList[] monitors = new LogEvent.MonitorList[2];
		if (log.LogRequestMonitors(null, monitors) && monitors[0] != null)
			for (LogEvent.MonitorList monitor : monitors)
				System.out.println("monitor 0x" + Long.toHexString(monitor.getEventID()) + ": " + monitor.getCount() + " events");
		System.out.println("LogRemoveMonitorList: " + log.LogRemoveMonitorList() + ", LogGetError: " + log.LogGetError());
		System.out.println("LogReadAppConfiguration: " + log.LogReadAppConfiguration());
		log.LogClose();
	}
}
