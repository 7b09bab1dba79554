// Stand-in for the venue's LAN queue-management server (not PHP): the TCP server on 127.0.0.1 ports 4084 and 4086
// that the signage display (OnceServiceCore.ListenClientThread) logs in to and keeps a listening line with. Its
// records are lines "XX value" (TX text, CD command id, FR from, TO, ST status, MD, RM, SZ/BF), a record ends with
// "\r\n.\r\n" and a session with "\r\n..\r\n". It accepts the display's login (CD 5) and registrations, answers its
// "/alive" and "/version" lines and keeps the listening connection open; it pushes no commands.
package server;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueueServer {

	private final List<ServerSocket> ports = new ArrayList<>();
	private final List<Socket> open = new ArrayList<>();
	// the displays logged in: user id -> terminal id
	public final Map<String, String> logins = new HashMap<>();
	// the command lines the displays sent (TX), in order
	public final List<String> lines = new ArrayList<>();

	public static QueueServer start() throws Exception {
		QueueServer q = new QueueServer();
		for (int port : new int[] {4084, 4086}) {
			ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
			ss.setReuseAddress(true);
			q.ports.add(ss);
			Thread t = new Thread(() -> q.accept(ss), "queue-server-" + port);
			t.setDaemon(true);
			t.start();
		}
		System.out.println("queue server: 127.0.0.1:4084 and :4086");
		return q;
	}

	public void stop() throws Exception {
		for (ServerSocket ss : ports)
			ss.close();
		synchronized (open) {
			for (Socket c : open)
				c.close();
		}
	}

	private void accept(ServerSocket ss) {
		try {
			while (true) {
				Socket c = ss.accept();
				synchronized (open) {
					open.add(c);
				}
				Thread t = new Thread(() -> serve(c, ss.getLocalPort()), "queue-client");
				t.setDaemon(true);
				t.start();
			}
		} catch (Exception closed) {
		}
	}

	// one connection: each session the display sends ("...\r\n.\r\n..\r\n") gets its answer
	private void serve(Socket c, int port) {
		try (Socket sock = c) {
			InputStream in = sock.getInputStream();
			OutputStream out = sock.getOutputStream();
			StringBuilder buf = new StringBuilder();
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) > 0) {
				buf.append(new String(b, 0, n, StandardCharsets.US_ASCII));
				int end;
				while ((end = buf.indexOf("\r\n..\r\n")) >= 0) {
					String session = buf.substring(0, end);
					buf.delete(0, end + 6);
					Map<String, String> rec = new HashMap<>();
					for (String line : session.split("\r\n"))
						if (line.length() >= 3 && line.charAt(2) == ' ')
							rec.put(line.substring(0, 2), line.substring(3));
					if (rec.isEmpty())
						continue; // the display's own end-of-session acknowledgement
					String reply = answer(rec, port);
					out.write(reply.getBytes(StandardCharsets.US_ASCII));
					out.flush();
					if (!reply.isEmpty() && !rec.getOrDefault("TX", "").startsWith("/version"))
						return;
				}
			}
		} catch (Exception e) {
		} finally {
			synchronized (open) {
				open.remove(c);
			}
		}
	}

	private String answer(Map<String, String> rec, int port) {
		String tx = rec.getOrDefault("TX", ""), cd = rec.getOrDefault("CD", ""), from = rec.getOrDefault("FR", "");
		String user = from.contains(" ") ? from.substring(from.indexOf(' ') + 1) : from;
		synchronized (lines) {
			lines.add(cd.equals("5") ? "login" : tx);
		}
		System.out.println("queue server :" + port + ": CD " + cd + " TX " + (cd.equals("5") ? "<password hash>" : tx) + " FR " + from);
		if (cd.equals("5")) {
			synchronized (logins) {
				logins.put(user, user);
			}
			// status 1: logged in as display TO, terminal TX; FR: id, FIFO enabled, access right
			return "ST 1\r\nTO " + user + "\r\nTX " + user + "\r\nFR " + user + " 1 1\r\n.\r\n..\r\n";
		}
		if (tx.startsWith("/alive"))
			return "TX /alive\r\nCD 450\r\nST 1\r\nTO " + user + "\r\n.\r\n..\r\n";
		if (tx.startsWith("/version"))
			return "TX /version ok\r\nCD " + cd + "\r\nST 1\r\nTO " + user + "\r\n.\r\n..\r\n";
		// registrations and commands: accepted
		return "ST 1\r\nTO " + rec.getOrDefault("TO", user) + "\r\n.\r\n..\r\n";
	}
}
