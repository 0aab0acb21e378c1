/*
 * Calls the client's text rules and server-line handling directly on a started client without a
 * server, except for the last case, which sends commands between two logged-in users. The cases
 * pin down capital lowering, cutting, separator replacement, word masking, repeat detection,
 * room-list filtering and the pass, admin and pager lines.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ClientRulesTest {

	@Test
	public void filterTextLowersCapitalsPastEightCharactersCutsAndReplacesSeparators() throws Exception {
		ChatClient c = Ui.start();
		// Eight capitals stay as typed; one more character, even a digit, lowers the whole line.
		assertEquals("ABCDEFGH", c.filterText("ABCDEFGH", 255));
		assertEquals("abcdefgh1", c.filterText("ABCDEFGH1", 255));
		// The second argument is the length the text is cut to.
		assertEquals("abc", c.filterText("abcdef", 3));
		assertEquals("a!b'c", c.filterText("a|b`c", 255));
	}

	@Test(timeout = 20000)
	public void filterTextMasksFilterWordsAndCountsThem() throws Exception {
		ChatClient c = Ui.start("wordfilter=bad;worse;ok");
		// Filter words match inside longer words and in any case, and keep their first and last
		// letters; each match adds one to filteredCount, four here.
		assertEquals("b#d day, a B#D w###e b#dger", c.filterText("bad day, a BAD worse badger", 255));
		assertEquals(4, c.filteredCount);
		assertEquals("no masks", c.filterText("no masks", 255));
		assertEquals(4, c.filteredCount);
		// "ok" has no inner letters, so the text is unchanged, but the match is still counted.
		assertEquals("is ok", c.filterText("is ok", 255));
		assertEquals(5, c.filteredCount);
	}

	@Test
	public void onlyLongLinesSharing95PercentOfThePreviousOneAreRepeats() throws Exception {
		ChatClient c = Ui.start();
		// Sixty characters: keeping 57 and changing 3 shares 95 percent and is a repeat, while
		// keeping 56 shares about 93 percent and is not. Short lines are never repeats.
		String line = "0123456789".repeat(6);
		assertFalse(c.isRepeatedMessage("short line"));
		assertFalse(c.isRepeatedMessage("short line"));
		assertFalse(c.isRepeatedMessage(line));
		assertTrue(c.isRepeatedMessage(line.substring(0, 57) + "xyz"));
		assertFalse(c.isRepeatedMessage(line.substring(0, 56) + "xyzw"));
		// The line is compared with the previous one, the "xyzw" line, and shares only 56
		// characters with it, so repeatCount stays at one.
		assertFalse(c.isRepeatedMessage(line));
		assertEquals(1, c.repeatCount);
	}

	@Test
	public void setRoomsKeepsTheGroupsRoomsAndTheSelectionGivesTheirKey() throws Exception {
		ChatClient c = Ui.start();
		c.group = "public";
		c.room = "+$PUBLIC$Lobby";
		assertEquals(c.room, c.ui.getSelectedChannelKey());
		// Entries are split at backticks, and only rooms whose group equals c.group without regard
		// to case are kept, so the games room is left out.
		c.ui.setRooms("1 +$PUBLIC$Main`2 +$public$lobby`3 +$games$Main`0 -$Public$x");
		assertEquals(3, c.ui.roomList.getItemCount());
		assertEquals("2 +lobby", c.ui.roomList.getSelectedItem());
		assertEquals("0 -x", c.ui.roomList.getItem(2));
		// The selection follows c.room without regard to case, and the key takes the list's own
		// spelling.
		assertEquals("+$public$lobby", c.ui.getSelectedChannelKey());
	}

	@Test
	public void thePassAdminAndPagerLinesOfTheServer() throws Exception {
		ChatClient c = Ui.start();
		c.handleMessage("pass||ok");
		assertTrue(c.passOk && Ui.text(c).endsWith("The password has been accepted.\n"));
		c.handleMessage("pass||no");
		assertTrue(!c.passOk && Ui.text(c).endsWith("The password has been rejected.\n"));
		c.handleMessage("pass||?");
		assertTrue(Ui.text(c).endsWith("You need to enter a password now!\n"));
		c.handleMessage("admin||ok");
		assertTrue(Ui.text(c).endsWith("You are the administrator now.\n"));
		c.handleMessage("admin||no");
		assertTrue(Ui.text(c).endsWith("You didn't get the admin status.\n"));
		c.handleMessage("pager||bob||hi");
		assertTrue(Ui.text(c).endsWith(">>> bob has paged you: hi\n"));
		// A pager line without text adds nothing.
		c.handleMessage("pager||bob");
		assertTrue(Ui.text(c).endsWith(">>> bob has paged you: hi\n"));
	}

	@Test
	public void handleCommandParsesPagesKickallAndRaw() throws Exception {
		int port = Ui.server();
		ChatClient bob = Ui.login(port, "bob");
		ChatClient a = Ui.login(port, "alice");
		Ui.say(a, "/p bob");
		// "/p bob" alone sends no page, so bob sees one page, with its double space kept.
		Ui.say(a, "/p bob o  k");
		Ui.waitFor(bob, ">>> alice has paged you: o  k\n");
		assertEquals(2, Ui.text(bob).split("paged you", -1).length);
		Ui.say(a, "/kickall");
		Ui.waitFor(a, "please enter a reason: /kickall reason");
		Ui.say(a, "/raw say");
		Ui.waitFor(a, "Syntax error!");
		// Only the first word after "say" reaches the room.
		Ui.say(a, "/raw say hi there");
		Ui.waitFor(bob, "alice: hi\n");
	}
}
