/*
 * Drives whole chat sessions through the client window and checks what each user's chat area
 * shows. Each test gets a port from Ui.server, logs users in with Ui.login, types through Ui.say
 * or Ui.enter, and polls with Ui.waitFor or Ui.until, because lines arrive from other threads. The
 * cases cover the spam rules, whispering, ignoring, help, rooms, groups, and the chat area's
 * wrapping and clearing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChatTest {

	@Test
	public void aPublicLineIsEchoedFilteredAndSeenByTheRoom() throws Exception {
		int port = Ui.server();
		ChatClient a = Ui.login(port, "alice", "wordfilter=bad;ugly");
		ChatClient b = Ui.login(port, "bob");
		// "HELLO EVERYONE" has more than eight capitals, so both users see it lowered.
		Ui.say(a, "HELLO EVERYONE");
		Ui.waitFor(a, "alice: hello everyone");
		Ui.waitFor(b, "alice: hello everyone");
		// With the filter words bad;ugly, "bad" reaches bob as "b#d", and "|" and "`" reach him as
		// "!" and "'".
		Ui.say(a, "a|b`c is bad");
		Ui.waitFor(b, "alice: a!b'c is b#d");
	}

	@Test
	public void aLongLineRepeatedIsWarnedAndTheThirdRepeatLogsOut() throws Exception {
		ChatClient a = Ui.login(Ui.server(), "alice");
		String line = "this line is long enough to be checked for repeats by the client";
		// The lines are long and differ only in their last character, so each one after the first
		// counts as a repeat: three warnings are expected, and the third repeat ends the session.
		for (int i = 0; i < 4; i++)
			Ui.say(a, line + " " + i);
		Ui.waitFor(a, "you have been kicked out for spamming the room");
		// With limit -1 split keeps trailing empty pieces, so pieces minus one is the number of
		// matches: a text holding the warning three times splits into four pieces.
		assertEquals(3, Ui.text(a).split("please do not repeat messages", -1).length - 1);
		// The button reading "Login" again shows the client has logged out.
		assertEquals("Login", a.ui.loginButton.getLabel());
	}

	@Test
	public void linesFasterThan900msAreDroppedAndTheFourthDropLogsOut() throws Exception {
		int port = Ui.server();
		ChatClient a = Ui.login(port, "alice");
		ChatClient b = Ui.login(port, "bob");
		// The five lines are entered back to back, well within 900 ms of each other, so only
		// "quick 0" goes out; each of the next four is dropped with a warning, and the fourth drop
		// logs alice out.
		for (int i = 0; i < 5; i++)
			Ui.enter(a, "quick " + i);
		Ui.waitFor(a, "you have been kicked out for spamming the room");
		assertEquals(4, Ui.text(a).split("please slow down", -1).length - 1);
		Ui.waitFor(b, "alice has left");
		// bob sees the first line but not the second, so dropped lines never reach the room.
		assertTrue(Ui.text(b).contains("alice: quick 0"));
		assertFalse(Ui.text(b).contains("alice: quick 1"));
	}

	@Test
	public void fiveMaskedWordsLogOut() throws Exception {
		ChatClient a = Ui.login(Ui.server(), "alice", "wordfilter=bad");
		// Five masked words in one line are enough: the masked line is still shown, then the user
		// is logged out.
		Ui.say(a, "bad bad bad bad bad");
		Ui.waitFor(a, "alice: b#d b#d b#d b#d b#d");
		Ui.waitFor(a, "you have been kicked out for spamming the room");
	}

	@Test
	public void clickingAUserWhispersToThatUserOnly() throws Exception {
		int port = Ui.server();
		ChatClient a = Ui.login(port, "alice");
		ChatClient b = Ui.login(port, "bob");
		ChatClient c = Ui.login(port, "carol");
		// Selecting a name in the user list turns whispering on, and selecting "To All Users"
		// turns it off.
		Ui.select(a.ui.userList, "bob");
		Ui.waitFor(a, "You are now whispering to bob");
		Ui.say(a, "psst");
		Ui.waitFor(a, "alice->(bob): psst");
		Ui.waitFor(b, "alice->(bob): psst");
		Ui.select(a.ui.userList, "To All Users");
		Ui.waitFor(a, "You are talking to everyone");
		Ui.say(a, "hi all");
		Ui.waitFor(c, "alice: hi all");
		// carol was never whispered to and must not have seen the whisper.
		assertFalse(Ui.text(c).contains("psst"));
	}

	@Test
	public void ignoreUserTogglesAndHidesTheLines() throws Exception {
		int port = Ui.server();
		ChatClient a = Ui.start("port=" + port);
		Ui.click(a.ui.ignoreButton); // the user list is empty before the log-in
		Ui.waitFor(a, "$$ To ignore an user, select his name first");
		Ui.enter(a, "alice");
		ChatClient b = Ui.login(port, "bob");
		// The list then holds "To All Users", alice and bob; clicking ignore with nothing selected
		// shows the hint again, which makes three split pieces.
		Ui.until(() -> a.ui.userList.getItemCount() == 3);
		Ui.click(a.ui.ignoreButton);
		Ui.until(() -> Ui.text(a).split("select his name first", -1).length == 3);
		Ui.select(a.ui.userList, "bob");
		Ui.click(a.ui.ignoreButton);
		Ui.waitFor(a, "$$ Current ignored users are: bob");
		Ui.say(b, "you there");
		Ui.waitFor(b, "bob: you there");
		// The pause gives bob's line time to reach alice while he is ignored, so the check at the
		// end shows the line was hidden rather than late.
		Thread.sleep(1000);
		Ui.select(a.ui.userList, "bob");
		Ui.click(a.ui.ignoreButton);
		// Clicking ignore on a name that is already ignored toggles it off.
		Ui.waitFor(a, "$$ No ignored user.");
		Ui.say(b, "back");
		Ui.waitFor(a, "bob: back");
		assertFalse(Ui.text(a), Ui.text(a).contains("you there"));
	}

	@Test
	public void helpButtonAndSlashHelpPrintTheHelp() throws Exception {
		ChatClient a = Ui.login(Ui.server(), "alice");
		Ui.click(a.ui.helpButton);
		Ui.waitFor(a, "  /join room    -> create or join a chat room");
		Ui.say(a, "/help");
		// The brackets are escaped because split takes a regular expression; three pieces mean the
		// help was shown twice, once by the button and once by /help.
		Ui.until(() -> Ui.text(a).split("\\[Help\\]", -1).length == 3);
	}

	@Test
	public void roomsAreJoinedByClickOrJoinAndCountsUpdate() throws Exception {
		int port = Ui.server();
		ChatClient a = Ui.login(port, "alice");
		ChatClient b = Ui.login(port, "bob");
		// A room entry reads as the user count, then the prefix and the room name without its
		// group.
		assertEquals("2 +main", a.ui.roomList.getItem(0));
		Ui.say(a, "/join lobby");
		Ui.waitFor(b, "alice: is switching to the chat room +$public$lobby");
		Ui.until(() -> "1 +main".equals(b.ui.roomList.getItem(0)));
		Ui.until(() -> a.ui.roomList.getItemCount() == 2);
		assertEquals("1 +main 1 +lobby", a.ui.roomList.getItem(0) + " " + a.ui.roomList.getItem(1));
		// "Lobby" joins the same room as "lobby", so room names match without regard to case and
		// the count rises to two.
		Ui.say(b, "/join Lobby");
		Ui.until(() -> "2 +lobby".equals(b.ui.roomList.getSelectedItem()));
		Ui.until(() -> "0 +main".equals(a.ui.roomList.getItem(0)));
		Ui.select(a.ui.roomList, "2 +lobby");
		// Selecting the room one is already in only prints a notice.
		Ui.waitFor(a, "$$ you are already in the channel +$public$lobby");
		Ui.select(a.ui.roomList, "0 +main");
		Ui.waitFor(b, "alice: is switching to the chat room +$public$main");
		// A leading "-" is kept in the room key in place of "+".
		Ui.say(a, "/join -secret");
		Ui.waitFor(a, "alice: is switching to the chat room -$public$secret");
		Ui.choose(a.ui.groupChoice, "Staff");
		Ui.waitFor(a, "The topic of the chat room is:");
		Ui.say(a, "/join x");
		// In the Staff group alice may not create rooms, and a client started with group=Staff
		// reports the same through loadPermissions and canCreateRoom.
		Ui.waitFor(a, "$$ you don't have permission to create a room in this group");
		ChatClient s = Ui.start("group=Staff");
		assertTrue(s.loadPermissions());
		assertFalse(s.canCreateRoom());
	}

	@Test
	public void choosingAGroupJoinsItsMainRoom() throws Exception {
		int port = Ui.server();
		ChatClient a = Ui.login(port, "alice");
		ChatClient b = Ui.login(port, "bob");
		Ui.choose(a.ui.groupChoice, "Games");
		Ui.waitFor(a, "$$ Switching to the group Games");
		// The room key is the prefix, "$", the group, "$" and the room; a chosen group starts in
		// Main.
		Ui.waitFor(b, "alice: is switching to the chat room +$Games$Main");
		// bob's list drops to "To All Users" and himself once alice has left the public room.
		Ui.until(() -> a.ui.roomList.getItemCount() == 1 && b.ui.userList.getItemCount() == 2);
		assertEquals("+$Games$Main", a.room);
		assertEquals("1 +main", a.ui.roomList.getItem(0));
	}

	@Test
	public void theChatAreaWrapsLongLinesAndClearsAfter100() throws Exception {
		ChatClient a = Ui.start();
		String word = "wrapping ";
		// A line of over 350 characters wraps, and each continuation line starts with five spaces.
		a.showMessage("start " + word.repeat(40) + "end");
		String[] lines = Ui.text(a).split("\n");
		assertTrue(lines[lines.length - 1].startsWith("     ") && lines[lines.length - 1].endsWith("end"));
		assertTrue(lines[lines.length - 2].startsWith("     wrapping"));
		int i = 0, before = a.ui.messageCount;
		// Adds numbered lines until the area is cleared, which puts the "$$" notice at the very
		// start.
		while (!Ui.text(a).startsWith("$$"))
			a.showMessage("line " + ++i);
		// After clearing, only the notice and the last five lines remain.
		assertEquals("$$ The chat area has been cleared.\nline " + (i - 4) + "\nline " + (i - 3) + "\nline "
				+ (i - 2) + "\nline " + (i - 1) + "\nline " + i + "\n", Ui.text(a));
		assertEquals(101 - before, i);
	}
}
