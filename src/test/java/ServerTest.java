import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;

import org.junit.Test;

/** The chat server replacement's rules, spoken to line by line. */
public class ServerTest {

	static class Peer {
		BufferedReader in;
		PrintStream out;

		Peer(int port) throws Exception {
			Socket s = new Socket("127.0.0.1", port);
			s.setSoTimeout(5000);
			in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
			out = new PrintStream(s.getOutputStream(), true, "ISO-8859-1");
		}

		/** Sends a line and returns the first answer that starts with the prefix. */
		String ask(String line, String prefix) throws Exception {
			if (line != null)
				out.print(line + "\n");
			String s;
			while (!(s = in.readLine()).startsWith(prefix))
				;
			return s;
		}

		Peer login(String name, String room) throws Exception {
			ask("login||" + name + "||page", "acklogin");
			ask("channel||" + room + "||" + name + "||topic of " + name, "channel||");
			return this;
		}
	}

	@Test
	public void namesAreUniqueWhateverTheirCase() throws Exception {
		int port = Ui.server();
		Peer a = new Peer(port).login("Ann", "+$PUBLIC$Main");
		Peer b = new Peer(port);
		assertEquals("nick||ANN", b.ask("login||ANN||page", "nick||"));
		assertEquals("deniedlogin", b.in.readLine());
		assertTrue(b.in.readLine().contains("ANN is already in use"));
		b.login("Ben", "+$PUBLIC$Main");
		assertTrue(b.ask("nick||ann", "msg||").contains("already in use"));
		assertEquals("nick||Benny", b.ask("nick||Benny", "nick||"));
		a.ask(null, "list||Ann`Benny");
	}

	@Test
	public void roomsAreOneWhateverTheCaseAndListedWithCountsPerGroup() throws Exception {
		int port = Ui.server();
		Peer a = new Peer(port).login("Ann", "+$PUBLIC$Main");
		Peer g = new Peer(port).login("Gil", "+$Games$Main");
		Peer b = new Peer(port);
		b.ask("login||Ben||page", "acklogin");
		assertEquals("topic||topic of Ann", b.ask("channel||+$public$MAIN||Ben||other", "topic||"));
		assertEquals("list||Ann`Ben", b.ask(null, "list||"));
		assertEquals("channel||2 +$PUBLIC$Main", b.ask(null, "channel||"));
		assertEquals("nbusr||+$PUBLIC$Main||2", a.ask(null, "nbusr||"));
		assertEquals("channel||1 +$PUBLIC$Main`1 +$PUBLIC$Lobby", b.ask("channel||+$PUBLIC$Lobby||Ben||t", "channel||"));
		assertEquals("nbusr||+$PUBLIC$Main||1", a.ask(null, "nbusr||"));
		assertEquals("nbusr||+$PUBLIC$Lobby||1", a.ask(null, "nbusr||"));
		g.out.print("i\n"); // Gil, in another group, got no nbusr
		for (String s; !(s = g.in.readLine()).equals("o");)
			assertFalse(s, s.startsWith("nbusr"));
	}

	@Test
	public void onlyTheStartPasswordMakesAnAdmin() throws Exception {
		Peer a = new Peer(Ui.server()).login("Ann", "+$PUBLIC$Main");
		assertEquals("admin||no", a.ask("admin||", "admin||"));
		Peer b = new Peer(Ui.server("password=pw"));
		b.out.print("admin||pw\n"); // before the log-in: ignored
		b.login("Ben", "+$PUBLIC$Main");
		assertTrue(b.ask("setpass||x", "msg||").contains("refused"));
		assertEquals("admin||no", b.ask("admin||PW", "admin||"));
		assertEquals("admin||ok", b.ask("admin||pw", "admin||"));
		assertTrue(b.ask("setpass||x", "msg||").contains("is set"));
		assertEquals("admin||no", b.ask("admin||wrong", "admin||"));
		assertTrue(b.ask("setpass||", "msg||").contains("refused"));
	}
}
