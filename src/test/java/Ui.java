import static org.junit.Assert.fail;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.List;
import java.awt.event.ActionEvent;
import java.awt.AWTEvent;
import java.awt.event.ItemEvent;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;

/** Drives the client's window as a user does: typing with Enter, clicking, choosing in lists. */
class Ui {
	static Set<Object> seen = new HashSet<Object>();

	/** Starts the client through its main and returns the client of the window it opened. */
	static ChatClient start(String... args) throws Exception {
		ChatClient.main(args);
		for (Frame f : Frame.getFrames())
			if (f instanceof ChatFrame && seen.add(((ChatFrame) f).client))
				return ((ChatFrame) f).client;
		throw new AssertionError("no chat window opened");
	}

	/** Starts the chat server replacement through its main on a free port, and returns the port. */
	static int server(String... args) throws Exception {
		int port = freePort();
		String[] all = java.util.Arrays.copyOf(args, args.length + 1);
		all[args.length] = "port=" + port;
		ChatServer.main(all);
		return port;
	}

	/** A client started through its main that logged in by its name and Enter. */
	static ChatClient login(int port, String name, String... args) throws Exception {
		String[] all = java.util.Arrays.copyOf(args, args.length + 1);
		all[args.length] = "port=" + port;
		ChatClient c = start(all);
		enter(c, name);
		waitFor(c, "Logged into the server successfully.");
		until(() -> c.ui.roomList.getItemCount() > 0);
		return c;
	}

	static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		s.close();
		return s.getLocalPort();
	}

	static void send(Component c, AWTEvent e) throws Exception {
		EventQueue.invokeAndWait(() -> c.dispatchEvent(e));
	}

	/** Closes the window as its close button does, and returns the status it exited with. */
	@SuppressWarnings("removal")
	static int close(java.awt.Window w) {
		final int[] status = {-1};
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(java.security.Permission p) {}
			public void checkExit(int s) { status[0] = s; throw new SecurityException("exit"); }
		});
		try {
			send(w, new java.awt.event.WindowEvent(w, java.awt.event.WindowEvent.WINDOW_CLOSING));
		} catch (Exception e) {
		} finally {
			System.setSecurityManager(null);
		}
		return status[0];
	}

	/** Logs in again with the Login button, once the disconnected view has put the prompt back. */
	static void relogin(ChatClient c, String name) throws Exception {
		until(() -> c.ui.loginButton.getLabel().equals("Login")
				&& c.ui.inputField.getText().equals("Type your name here"));
		c.ui.inputField.setText(name);
		click(c.ui.loginButton);
	}

	static void enter(ChatClient c, String text) throws Exception {
		c.ui.inputField.setText(text);
		send(c.ui.inputField, new ActionEvent(c.ui.inputField, ActionEvent.ACTION_PERFORMED, text));
	}

	static void click(Button b) throws Exception {
		send(b, new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel()));
	}

	static void select(List l, String item) throws Exception {
		for (int i = 0; i < l.getItemCount(); i++)
			if (l.getItem(i).equals(item)) {
				l.select(i);
				send(l, new ItemEvent(l, ItemEvent.ITEM_STATE_CHANGED, i, ItemEvent.SELECTED));
				return;
			}
		fail(item + " not in the list");
	}

	static void choose(Choice ch, String item) throws Exception {
		ch.select(item);
		send(ch, new ItemEvent(ch, ItemEvent.ITEM_STATE_CHANGED, item, ItemEvent.SELECTED));
	}

	/** The password dialog that is showing, waited for up to 15 s. */
	static PasswordDialog dialog() throws Exception {
		for (int i = 0; i < 150; i++, Thread.sleep(100))
			for (Frame f : Frame.getFrames())
				if (f instanceof PasswordDialog && f.isShowing())
					return (PasswordDialog) f;
		throw new AssertionError("no password dialog");
	}

	/** Says a line, slower than the client's 900 ms throttle. */
	static void say(ChatClient c, String line) throws Exception {
		Thread.sleep(1000);
		enter(c, line);
	}

	/** Waits up to 15 s for the condition. */
	static void until(java.util.function.BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 150 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		if (!condition.getAsBoolean())
			fail("waited in vain");
	}

	static String text(ChatClient c) {
		return c.ui.chatArea.getText();
	}

	/** Waits up to 15 s for the chat area to show the text. */
	static void waitFor(ChatClient c, String text) throws Exception {
		for (int i = 0; i < 150 && !text(c).contains(text); i++)
			Thread.sleep(100);
		if (!text(c).contains(text))
			fail("no \"" + text + "\" in:\n" + text(c));
	}
}
