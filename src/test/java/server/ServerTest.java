package server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// The real server on a free port, used by line clients as from nc, against the chatserv database.
class ServerTest {

	static int port;

	@BeforeAll
	static void start() throws Exception {
		// Forget the users of an earlier run: all the tests' user names start with zt.
		try (Connection con = DriverManager.getConnection("jdbc:mysql://localhost:3306/chatserv", "chat", "<db-password>");
				PreparedStatement ps = con.prepareStatement("DELETE FROM user WHERE username LIKE ?")) {
			ps.setString(1, "zt%");
			ps.executeUpdate();
		}
		// Port 0 lets the system pick a free port; the socket is closed at once so the server can
		// bind it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// As main does; the constructor never returns.
		Thread server = new Thread(() -> new Server(port));
		// Daemon, so the JVM can end after the tests although the server thread never does.
		server.setDaemon(true);
		server.start();
	}

	// One user on a line client.
	static class User implements AutoCloseable {
		Socket socket;
		BufferedReader in;
		PrintWriter out;

		User() throws Exception {
			// The server may still be starting.
			for (int i = 0; socket == null; i++) {
				try {
					socket = new Socket("localhost", port);
				} catch (ConnectException e) {
					if (i == 100) throw e;
					Thread.sleep(100);
				}
			}
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			// Autoflush, so each println reaches the server without a flush.
			out = new PrintWriter(socket.getOutputStream(), true);
		}

		// Sends the lines, then reads until a line holds expect (25 s at most) and returns all it read.
		String say(String expect, String... lines) throws Exception {
			for (String line : lines) out.println(line);
			long end = System.currentTimeMillis() + 25000;
			String read = "", line;
			do {
				// setSoTimeout(0) would mean wait forever, so once the deadline has passed this
				// sets 1 ms and the read fails with a timeout instead of blocking.
				socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
				line = in.readLine();
				// Null means the server closed the connection before the expected line came.
				assertNotNull(line, "closed before: " + expect);
				read += line + "\n";
			} while (!line.contains(expect));
			return read;
		}

		// Reads what is left until the server closes the socket (5 s at most).
		void closed() throws Exception {
			long end = System.currentTimeMillis() + 5000;
			socket.setSoTimeout(5000);
			// Each read waits at most 5 s; the check below fails a server that keeps sending past
			// the 5 s.
			while (in.readLine() != null) {
				assertTrue(System.currentTimeMillis() < end, "still open");
			}
		}

		public void close() throws Exception {
			socket.close();
		}
	}

	// Registers a new user and waits until the server has joined it to the others.
	static User reg(String name) throws Exception {
		User u = new User();
		u.say(name + " connected.", "R", name, "pw");
		return u;
	}

	@Test
	void startAsksLoginOrRegisterUntilAnswered() throws Exception {
		try (User u = new User()) {
			u.say("Enter L to login or R to register as a new user");
			u.say("Enter L to login or R to register as a new user", "x");
			u.say("Enter Username:", "r");
		}
	}

	@Test
	void registerRefusesTakenName() throws Exception {
		try (User a = reg("ztreg"); User b = new User()) {
			assertTrue(b.say("Enter username:", "R", "ztreg", "pw").contains("Username: ztreg already taken."));
			assertTrue(b.say("Welcome ztreg2!", "ztreg2", "pw").contains("ztreg2 successfully registered!"));
		}
	}

	@Test
	void loginChecksPasswordAndOffersRegistration() throws Exception {
		reg("ztlog").close();
		try (User u = new User()) {
			u.say("Incorrect password for user: ztlog", "L", "ztlog", "bad");
			u.say("Welcome ztlog!", "pw");
		}
		try (User u = new User()) {
			u.say("ztnone doesn't exsist, would you like to register this user? Y/N", "L", "ztnone", "pw");
			u.say("Welcome ztlog!", "N", "ztlog", "pw");
		}
		// A client that leaves at a password prompt is closed and joined to no one.
		try (User a = reg("ztlga"); User b = new User(); User c = new User()) {
			b.say("Incorrect password for user: ztlog", "L", "ztlog", "bad");
			c.say("Enter Password:", "R", "ztlgc");
			// Half-closing sends end of input while the socket can still read what the server
			// sends back.
			b.socket.shutdownOutput();
			c.socket.shutdownOutput();
			b.closed();
			c.closed();
			reg("ztlgd").close();
			// Had ztlgc been joined, its connected line would come before ztlgd's and be in what a
			// reads here.
			assertFalse(a.say("ztlgd connected.").contains("ztlgc"));
		}
	}

	@Test
	void chatReachesEveryone() throws Exception {
		try (User a = reg("ztcha")) {
			try (User b = reg("ztchb")) {
				a.say("ztchb connected.", "hello");
				b.say("<ztcha> hello");
			}
			a.say("ztchb disconnected");
			// A reset connection drops its user too.
			try (User c = reg("ztchc")) {
				// Linger 0 makes close reset the connection instead of ending it normally.
				c.socket.setSoLinger(true, 0);
			}
			a.say("ztchc disconnected");
		}
	}

	@Test
	void privateMessageReachesOnlyItsUser() throws Exception {
		try (User a = reg("ztpra"); User b = reg("ztprb"); User c = reg("ztprc")) {
			a.say("User not found!", "@ztnobody: hi");
			a.say("Command not understood!", "@ztprb hi");
			a.say("<ztpra> done", "@ztprb: psst", "done");
			b.say("[FROM ztpra]: psst");
			assertFalse(c.say("<ztpra> done").contains("psst"));
		}
	}

	@Test
	void blockStopsChatAndPrivateMessages() throws Exception {
		try (User a = reg("ztbla"); User b = reg("ztblb")) {
			// One name only: two block nobody.
			a.say("Command only takes one parameter.", "!block ztblb ztx");
			// Every !status reply holds Uptime, so waiting for it shows the commands before it
			// were handled.
			assertTrue(a.say("Uptime", "!status").contains("Blocked users: empty."));
			// Each waits for its !status so that the other's list is in use.
			String seen = a.say("Uptime", "!block ztblb", "!status");
			b.say("Uptime", "hidden1", "@ztbla: hidden2", "!status");
			seen += a.say("Uptime", "!unblock ztblb", "!status");
			b.say("Uptime", "@ztbla: shown1", "!status");
			seen += a.say("[FROM ztblb]: shown1");
			// With no name, the block reaches every user, so hidden3 must not arrive.
			seen += a.say("Uptime", "!block", "!status");
			b.say("Uptime", "hidden3", "!status");
			seen += a.say("Uptime", "!unblock", "!status");
			b.say("Uptime", "shown2", "!status");
			seen += a.say("<ztblb> shown2");
			assertFalse(seen.contains("hidden"));
		}
	}

	@Test
	void broadcastListLimitsChat() throws Exception {
		try (User a = reg("ztbra"); User b = reg("ztbrb"); User c = reg("ztbrc")) {
			a.say("<ztbra> only1", "!addsend ztbrb", "only1");
			b.say("<ztbra> only1");
			a.say("<ztbra> all1", "!delsend ztbrb", "all1");
			assertFalse(c.say("<ztbra> all1").contains("only1"));
			// !setsend with a name leaves only that name on the list; with none, chat reaches
			// everyone again.
			a.say("<ztbra> all2", "!setsend ztbrc", "only2", "!setsend", "all2");
			c.say("<ztbra> only2");
			assertFalse(b.say("<ztbra> all2").contains("only2"));
		}
	}

	@Test
	void statusShowsUptimeAndLists() throws Exception {
		try (User a = reg("ztsta")) {
			String status = a.say("Uptime", "!block ztx", "!addsend zty", "!status");
			// (?s) lets .* cross the line breaks that say keeps between lines.
			assertTrue(status.matches("(?s).*Uptime: \\d+ seconds\\. Blocked users: .*ztx.*\\. BroadCast users: .*zty.*"));
		}
	}

	@Test
	void heartbeatDropsUserWhoDoesNotRespond() throws Exception {
		try (User gone = reg("zthbg")) {
			// So that zthbg's heartbeat falls due well before zthba's.
			Thread.sleep(1000);
			try (User a = new User()) {
				a.say("[HEARTBEAT]", "R", "zthba", "pw");
				// zthbg is dropped at its timeout, with no line of its own, and its socket closed.
				a.say("zthbg disconnected", "[RESPONSE]");
				gone.closed();
				// The next heartbeat comes 20 s later, only to a user who responded.
				a.say("[HEARTBEAT]");
				a.say("<zthba> alive", "[RESPONSE]", "alive");
			}
		}
	}

	@Test
	void quitEndsSession() throws Exception {
		try (User a = reg("ztqua"); User b = reg("ztqub")) {
			// Sent with println, as !quit gets no reply to wait for.
			b.out.println("!quit");
			a.say("ztqub disconnected");
			b.closed();
		}
	}

	@Test
	void unknownCommandIsNotUnderstood() throws Exception {
		try (User a = reg("ztunk")) {
			a.say("Command not understood!", "!nothing");
		}
	}

	@Test
	void failedStartNamesItsError() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try (ServerSocket taken = new ServerSocket(0)) {
			System.setOut(new PrintStream(printed, true));
			// The port is still bound, so binding fails and the constructor returns after printing
			// the error.
			new Server(taken.getLocalPort());
		} finally {
			// Restored in finally so later output is not lost if the constructor throws.
			System.setOut(stdout);
		}
		assertTrue(printed.toString().contains("Error: java.net.BindException"));
	}
}
