/*
 * Logs clients in and out through the name field and the login button against four kinds of peer:
 * servers from Ui.server, no server at all, a server of another version, and a ServerSocket driven
 * by the test itself. The last one speaks the line protocol directly, with "||"-separated fields,
 * one line each, in ISO-8859-1, and checks which lines the client sends and in what order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class LoginTest {

	@Test
	public void logInWithANameAndEnter() throws Exception {
		ChatClient c = Ui.login(Ui.server(), "alice");
		Ui.waitFor(c, "$$ Welcome alice!");
		assertEquals("Logout", c.ui.loginButton.getLabel());
		// A fresh login lists the three groups, selects the main room and shows the user after "To
		// All Users".
		assertEquals("PUBLIC Games Staff", c.ui.groupChoice.getItem(0) + " "
				+ c.ui.groupChoice.getItem(1) + " " + c.ui.groupChoice.getItem(2));
		assertEquals("1 +main", c.ui.roomList.getSelectedItem());
		assertEquals("To All Users", c.ui.userList.getItem(0));
		assertEquals("alice", c.ui.userList.getItem(1));
	}

	@Test
	public void anEmptyNameOrThePromptIsRefusedWithThePromptSelected() throws Exception {
		ChatClient c = Ui.start("port=" + Ui.server());
		Ui.enter(c, "");
		// An empty name or the prompt itself leaves the prompt selected and starts no connection.
		assertEquals("Type your name here", c.ui.inputField.getSelectedText());
		Ui.enter(c, "Type your name here");
		assertEquals("Type your name here", c.ui.inputField.getSelectedText());
		assertEquals("Login", c.ui.loginButton.getLabel());
		assertFalse(Ui.text(c).contains("Identifying the server"));
	}

	@Test
	public void aNameInUseIsDeniedAndLoggingInAgainWorks() throws Exception {
		int port = Ui.server();
		Ui.login(port, "Bob");
		ChatClient c = Ui.start("port=" + port);
		// Names in use match without regard to case: "bob" is refused while "Bob" is logged in.
		Ui.enter(c, "bob");
		Ui.waitFor(c, "$$ The name bob is already in use");
		Ui.relogin(c, "carol");
		Ui.waitFor(c, "$$ Welcome carol!");
	}

	@Test
	public void autologinLogsInAtStart() throws Exception {
		ChatClient c = Ui.start("port=" + Ui.server(), "autologin=y", "username=zed");
		Ui.waitFor(c, "$$ Welcome zed!");
		assertEquals(3, c.ui.groupChoice.getItemCount());
	}

	@Test
	public void withNoServerThreePortsAreTriedAndLoginWorksAgain() throws Exception {
		int port = Ui.freePort();
		ChatClient c = Ui.start("port=" + port);
		Ui.enter(c, "dave");
		Ui.waitFor(c, "server not found, sorry");
		String t = Ui.text(c);
		// Three retries on other ports are expected before the failure; the same client logs in
		// once a server runs on the first port.
		assertEquals(3, t.split("Unable to contact host. Trying another port...", -1).length - 1);
		assertTrue(t.contains("Connection failed. Please retry with the rescue server"));
		assertEquals("Login", c.ui.loginButton.getLabel());
		ChatServer.main(new String[] {"port=" + port});
		Ui.relogin(c, "dave");
		Ui.waitFor(c, "$$ Welcome dave!");
	}

	@Test
	public void aServerOfAnotherVersionLogsOut() throws Exception {
		ChatClient c = Ui.start("port=" + Ui.server("version=v2.0"));
		Ui.enter(c, "erin");
		// When the server gives another version, the client logs out without a welcome.
		Ui.waitFor(c, "$$ This chat server needs a newer version of the chat client.");
		Ui.waitFor(c, "Logging out...");
		Ui.waitFor(c, "logged out"); // the connection is closed
		assertEquals("Login", c.ui.loginButton.getLabel());
		assertFalse(Ui.text(c).contains("Welcome erin"));
	}

	/** A server that logs the client in, sends one "i", and then stays silent. */
	@Test(timeout = 80000)
	public void pingsAreAnsweredAndASilentServerLogsOutAfter45Seconds() throws Exception {
		ServerSocket listener = new ServerSocket(0);
		ChatClient c = Ui.start("port=" + listener.getLocalPort());
		Ui.enter(c, "fay");
		Socket s = listener.accept();
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
		PrintStream out = new PrintStream(s.getOutputStream(), true, "ISO-8859-1");
		// The client opens with its version line, answers the server's version with its login, and
		// after the acknowledgement asks for the main room.
		assertTrue(in.readLine().startsWith("version|| v1.2.3 ||"));
		out.print("version||v1.2.3\n");
		assertTrue(in.readLine().startsWith("login||fay||"));
		out.print("nick||fay\nacklogin\nmsg||hello fay\n");
		assertTrue(in.readLine().startsWith("channel||+$PUBLIC$Main||fay||"));
		// After the user list the server sends one "i"; any "i" lines from the client are skipped,
		// and "o" must follow.
		out.print("list||fay\ni\n");
		String line;
		while ((line = in.readLine()).equals("i"))
			;
		assertEquals("o", line);
		long start = System.currentTimeMillis();
		Ui.waitFor(c, "Logged into the server successfully.");
		assertTrue(c.ui.statusField.getText().length() >= 17);
		while (!Ui.text(c).contains("bad connection, automatic logout"))
			Thread.sleep(200);
		long silent = System.currentTimeMillis() - start;
		// With no further lines the client logs itself out after about 45 s; the test allows 43 to
		// 50 s, counted from the "o".
		assertTrue(silent + " ms", silent > 43000 && silent < 50000);
		Ui.until(() -> c.ui.loginButton.getLabel().equals("Login"));
		s.close();
		listener.close();
	}

	@Test
	public void theLogoutButtonLogsOut() throws Exception {
		int port = Ui.server();
		ChatClient c = Ui.login(port, "gus");
		ChatClient d = Ui.login(port, "hal");
		// Logging out removes the user from the others' lists, so gus's list shrinks to "To All
		// Users" and gus.
		Ui.click(d.ui.loginButton);
		Ui.waitFor(d, "Logging out...");
		Ui.waitFor(c, "hal has left");
		assertEquals("Login", d.ui.loginButton.getLabel());
		assertEquals("gus", c.ui.userList.getItem(1));
		assertEquals(2, c.ui.userList.getItemCount());
	}
}
