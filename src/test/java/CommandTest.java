/*
 * Runs the slash commands and the password dialog against a running server through two to four
 * logged-in clients. The servers are started with options such as password=pw or log=file, and the
 * clients act through typed commands, dialog buttons and window events. The tests cover password
 * rooms, user commands, administrator commands up to stopping the server, and lines the server
 * sends on its own.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class CommandTest {

	@Test
	public void passwordRoomsAskForThePassword() throws Exception {
		int port = Ui.server("password=pw");
		ChatClient a = Ui.login(port, "alice");
		ChatClient b = Ui.login(port, "bob");
		// alice logs in as administrator with the server's password, then creates vip and sets its
		// password.
		Ui.say(a, "/admin pw");
		Ui.say(a, "/join vip");
		Ui.say(a, "/setpass s3");
		Ui.waitFor(a, "$$ The password of the room +$public$vip is set");
		Ui.say(b, "/join vip");
		// Ui.dialog hands back the password dialog that bob's join opens.
		PasswordDialog d = Ui.dialog();
		Ui.waitFor(b, "You need to enter a password now!");
		d.passwordField.setText("wrong");
		Ui.click(d.okButton);
		Ui.waitFor(b, "The password has been rejected.");
		// A rejected password sends bob back to the startup room.
		Ui.until(() -> b.room.equals("+$PUBLIC$Main"));
		Ui.say(b, "/join vip");
		d = Ui.dialog();
		d.passwordField.setText("s3");
		Ui.click(d.okButton);
		Ui.waitFor(b, "The password has been accepted.");
		// Three entries, "To All Users" and both users, show that bob is in vip with alice.
		Ui.until(() -> a.ui.userList.getItemCount() == 3);
		Ui.say(b, "/join lobby");
		Ui.say(b, "/join vip");
		// Cancel prints a notice and rejoins the startup room.
		Ui.click(Ui.dialog().cancelButton);
		Ui.waitFor(b, "Chat room joining canceled");
		Ui.waitFor(b, "Joining the startup chat room");
		Ui.say(b, "/join vip");
		PasswordDialog typedIn = Ui.dialog();
		typedIn.addWindowListener(new WindowAdapter() {}); // as its field's input method does
		typedIn.passwordField.setText("typed");
		// Closing the dialog window counts as a cancel even with text typed in; three pieces mean
		// the second cancel notice.
		Ui.send(typedIn, new WindowEvent(typedIn, WindowEvent.WINDOW_CLOSING));
		Ui.until(() -> !typedIn.isShowing() && Ui.text(b).split("joining canceled", -1).length == 3);
		Ui.until(() -> "1 +main".equals(b.ui.roomList.getSelectedItem()));
		assertEquals("+$PUBLIC$Main", b.room);
	}

	@Test
	public void theSlashCommandsWork() throws Exception {
		File log = File.createTempFile("chat", ".log");
		int port = Ui.server("log=" + log);
		ChatClient a = Ui.login(port, "alice");
		ChatClient b = Ui.login(port, "bob");
		Ui.say(a, "/away");
		// /away with no text leaves the message empty; with text, the space before it is kept,
		// which gives two spaces.
		Ui.waitFor(b, "alice: alice is away. Message: \n");
		Ui.say(a, "/away out");
		Ui.waitFor(b, "alice: alice is away. Message:  out");
		Ui.select(b.ui.userList, "alice");
		Ui.say(b, "are you there");
		// A whisper to an away user is answered with her away line, and a page gets the same
		// answer as a page.
		Ui.waitFor(b, "alice->(bob): alice is away. Message:  out");
		Ui.say(b, "/p alice call me");
		Ui.waitFor(a, ">>> bob has paged you: call me");
		Ui.waitFor(b, ">>> alice has paged you: alice is away. Message:  out");
		Ui.say(b, "/nick bobby");
		// Item 2 follows "To All Users" and alice and holds bob's new name, which his own client
		// also takes.
		Ui.until(() -> a.ui.userList.getItem(2).equals("bobby") && b.getName().equals("bobby"));
		Ui.say(a, "/ping bobby");
		Ui.waitFor(a, "ping sent at");
		Ui.waitFor(a, "pong received at");
		Ui.waitFor(a, "pong sent by the remote user at");
		Ui.say(a, "/whois bobby");
		Ui.waitFor(a, "$$ bobby is in the room +$PUBLIC$Main, from the page");
		Ui.say(a, "/me waves");
		Ui.waitFor(b, "alice: **alice**  waves");
		Ui.say(a, "/raw say plain");
		Ui.waitFor(b, "alice: plain");
		Ui.say(a, "/flush");
		// The flushed log is read back as ISO-8859-1 and must hold the raw say line and the page
		// in the server's "||" form.
		Ui.waitFor(a, "$$ The log is flushed to " + log);
		String logged = new String(Files.readAllBytes(log.toPath()), "ISO-8859-1");
		assertTrue(logged, logged.contains("say||plain") && logged.contains("pager||bob||call me"));
		Ui.say(a, "/dance now");
		// An unknown command prints a notice and is followed by the failed-admin line.
		Ui.waitFor(a, "$$ This command is not available");
		Ui.waitFor(a, "You didn't get the admin status.");
	}

	@Test
	public void adminCommandsNeedTheServersPassword() throws Exception {
		int port = Ui.server("password=pw");
		ChatClient a = Ui.login(port, "alice");
		ChatClient b = Ui.login(port, "bob");
		ChatClient c = Ui.login(port, "carol");
		Ui.say(b, "/kick alice");
		Ui.waitFor(b, "$$ kick is refused: you are not the administrator");
		Ui.say(a, "/admin nope");
		Ui.waitFor(a, "You didn't get the admin status.");
		Ui.say(a, "/admin pw");
		Ui.waitFor(a, "You are the administrator now.");
		Ui.say(a, "/b hello group");
		// /b reaches the others in the group, and /broadcast reaches every user, the sender
		// included.
		Ui.waitFor(b, "ParlorTalk broadcast message:  hello group");
		Ui.say(a, "/broadcast hello all");
		Ui.waitFor(a, "ParlorTalk broadcast message:  hello all");
		Ui.waitFor(c, "ParlorTalk broadcast message:  hello all");
		Ui.say(a, "/kick bob");
		// A kick with no reason gives "n/a"; /kickall passes its reason with the leading space and
		// leaves the administrator logged in.
		Ui.waitFor(b, "you have been kicked out for the reason: n/a");
		Ui.until(() -> b.ui.loginButton.getLabel().equals("Login"));
		Ui.say(a, "/kickall closing time");
		Ui.waitFor(c, "you have been kicked out for the reason:  closing time");
		assertEquals("Logout", a.ui.loginButton.getLabel());
		ChatClient d = Ui.login(port, "dan");
		// /restart logs every client out, yet dan can log in again; after /stop a new login fails.
		Ui.say(a, "/restart");
		Ui.waitFor(d, "logged out");
		Ui.waitFor(a, "logged out");
		Ui.relogin(d, "dan");
		Ui.until(() -> d.ui.roomList.getItemCount() > 0);
		Ui.say(d, "/admin pw");
		Ui.say(d, "/stop");
		// Three pieces mean dan's second "logged out".
		Ui.until(() -> Ui.text(d).split("logged out", -1).length == 3);
		Ui.relogin(d, "dan");
		Ui.waitFor(d, "Connection failed");
	}

	@Test
	public void linesTheServerSendsByItself() throws Exception {
		int port = Ui.server();
		// Underscores in the topic parameter are shown as spaces.
		ChatClient a = Ui.login(port, "alice", "topic=all_about_cats");
		Ui.waitFor(a, "The topic of the chat room is: all about cats");
		ChatClient b = Ui.login(port, "bob");
		// The welcome line counts the users who are chatting.
		Ui.waitFor(b, "$$ Welcome bob! 2 users are chatting.");
		Ui.waitFor(b, "The topic of the chat room is: all about cats");
		Ui.waitFor(a, "bob has joined");
		Ui.click(b.ui.loginButton);
		Ui.waitFor(a, "bob has left");
	}
}
