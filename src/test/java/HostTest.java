/*
 * Runs the chat client inside AppletHost windows opened through AppletHost.main, and checks the
 * life cycle, the parameters, the failure page, the floating window and the news ticker. open
 * finds the new host window and returns its applet, and host goes from an applet back to its
 * window. capture points System.out at a buffer, because the host prints its status and document
 * requests there and the tests read those lines.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

public class HostTest {

	/** Opens the applet host through its main, and returns its applet. */
	static ChatClient open(String... args) throws Exception {
		AppletHost.main(args);
		// add returns true only for a window not yet in Ui.seen, so open returns a host it has not
		// handed out before, even when other windows are still open.
		for (Frame f : Frame.getFrames())
			if (f instanceof AppletHost && Ui.seen.add(f))
				return (ChatClient) ((AppletHost) f).applet;
		throw new AssertionError("no page window");
	}

	static AppletHost host(ChatClient c) {
		return (AppletHost) c.getParent();
	}

	/** Collects what the host prints: its address and status line. */
	static ByteArrayOutputStream capture() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// With autoflush, each println reaches the buffer at once, so polling sees it.
		System.setOut(new PrintStream(out, true));
		return out;
	}

	@Test(timeout = 60000)
	public void theHostRunsTheAppletsLifeCycle() throws Exception {
		int port = Ui.server();
		ChatClient a = open("port=" + port, "autologin=y", "username=alice", "width=500", "height=400");
		ChatClient b = Ui.login(port, "bob");
		AppletHost h = host(a);
		// Once main returns, the host is showing and the applet has started, with its top bar and
		// panel on screen.
		assertTrue(h.isShowing() && a.started && a.topBar.isShowing() && a.panel.isShowing());
		assertEquals(500, a.size().width);
		Ui.until(() -> a.connecting);
		// Iconifying suspends the applet, and bob sees alice leave only more than five seconds
		// later, so the logout is delayed.
		Ui.send(h, new WindowEvent(h, WindowEvent.WINDOW_ICONIFIED));
		assertTrue(a.suspended);
		long stopped = System.currentTimeMillis();
		Ui.waitFor(b, "alice has left");
		assertTrue(System.currentTimeMillis() - stopped > 5000);
		// Deiconifying resumes the applet, and a new login then works; three pieces mean the
		// second success line.
		Ui.send(h, new WindowEvent(h, WindowEvent.WINDOW_DEICONIFIED));
		assertFalse(a.suspended);
		Ui.relogin(a, "alice");
		Ui.until(() -> Ui.text(a).split("Logged into the server successfully.", -1).length == 3);
		// Closing the host exits with status 0, and the chat area reports that the browser closed.
		assertEquals(0, Ui.close(h));
		Ui.waitFor(a, "$$ browser closed");
		Ui.waitFor(b, "alice has left");
	}

	@Test
	public void appletParametersTakeEffect() throws Exception {
		File groups = File.createTempFile("groups", ".txt");
		// Each group-list line holds backtick-separated pairs of a name and a flag; two groups are
		// expected in the choice.
		Files.write(groups.toPath(), "Games`y`Quiet`n\n".getBytes());
		ChatClient a = open("server=localhost", "port=" + Ui.server(), "group=Games", "room=Den",
				"topic=all_about_cats", "poweredby=Our chat", "backcolor=ff0000", "fonttype=Monospaced",
				"fontsize=14", "fontstyle=1", "insets=7", "rightpanel=n", "welcomemsg=n",
				"backgroundcolor=123456", "backimg=none.gif", "wordfilter=bad", "nopublic=y",
				"grouplist=" + groups.toURI(), "news=missing.txt", "autologin=y", "username=ann");
		Ui.waitFor(a, "The topic of the chat room is: all about cats");
		// The group and room parameters make up the key "+$Games$Den".
		assertEquals("+$Games$Den", a.room);
		assertEquals("Our chat", a.topBar.title);
		assertEquals(new Color(0xff0000), a.ui.chatArea.getBackground());
		assertEquals(new Color(0x123456), a.panel.getBackground());
		assertEquals(14, a.ui.chatArea.getFont().getSize());
		assertEquals(1, a.ui.chatArea.getFont().getStyle());
		assertEquals(7, a.ui.insets().top);
		// rightpanel=n removes the right panel, and welcomemsg=n leaves out the welcome line.
		assertNull(a.ui.rightPanel.getParent());
		assertFalse(Ui.text(a).contains("Welcome to ParlorTalk!"));
		assertNotNull(a.ui.backgroundImage);
		assertEquals(2, a.ui.groupChoice.getItemCount());
		assertEquals("Quiet", a.ui.groupChoice.getItem(1));
		Ui.say(a, "a bad day");
		Ui.waitFor(a, "ann: a b#d day");
		// When the news file is not found, the ticker shows its own welcome text.
		assertEquals("Welcome to ParlorTalk99 !", a.ui.newsTicker.text);
	}

	@Test
	public void withNoServerTheRescuePageIsShown() throws Exception {
		ByteArrayOutputStream out = capture();
		// Nothing listens on the port, so the onfail page is requested through showDocument.
		ChatClient a = open("port=" + Ui.freePort(), "onfail=http://rescue.example/chat.html",
				"autologin=y", "username=ann");
		Ui.waitFor(a, "server not found, sorry");
		assertTrue(out.toString().contains("showDocument: http://rescue.example/chat.html\n"));
	}

	@Test
	public void floatAndDockMoveTheChatPanel() throws Exception {
		ChatClient a = open();
		Ui.click(a.ui.floatButton);
		// Floating moves the panel into a ChatFrame and changes the title and the button label to
		// "Dock".
		assertEquals("Applet is Floating", a.topBar.title);
		assertEquals("Dock", a.ui.floatButton.getLabel());
		ChatFrame f = a.floatingFrame;
		assertTrue(f.isShowing() && a.panel.getParent() == f);
		// Closing the floating frame only prints a hint, and the frame stays up until Dock is
		// clicked.
		Ui.send(f, new WindowEvent(f, WindowEvent.WINDOW_CLOSING));
		Ui.waitFor(a, "$$ Click on dock to close the window.");
		assertTrue(f.isShowing());
		Ui.click(a.ui.floatButton);
		assertTrue(!f.isShowing() && a.panel.getParent() == a);
		assertEquals(Strings.get("InfoChatSite"), a.topBar.title);
		// autolift=y floats the panel at start.
		ChatClient b = open("autolift=y");
		assertTrue(b.floatingFrame.isShowing() && b.panel.getParent() == b.floatingFrame);
	}

	@Test
	public void theNewsTickerShowsLinksAndOpensThem() throws Exception {
		File news = File.createTempFile("news", ".txt");
		Files.write(news.toPath(), ("[headline] First news\n[url] http://news.example/one\n[target] _top\n\n"
				+ "[headline] Second news\n[url] http://news.example/two\n").getBytes());
		ByteArrayOutputStream out = capture();
		NewsScroller t = open("news=" + news.toURI()).ui.newsTicker;
		// Waits until the right end of the first headline has scrolled inside the ticker, so the
		// point in its middle is on screen.
		Ui.until(() -> t.text.equals("First news") && t.textX < t.size().width - t.textWidth);
		int x = t.textX + t.textWidth / 2, y = t.textY - 2;
		// Hovering over the text shows its link as the status, and pressing opens it in the
		// entry's target.
		Ui.send(t, new MouseEvent(t, MouseEvent.MOUSE_MOVED, 0, 0, x, y, 0, false));
		Ui.until(() -> out.toString().contains("showStatus: http://news.example/one\n"));
		Ui.send(t, new MouseEvent(t, MouseEvent.MOUSE_PRESSED, 0, 0, x - 5, y, 1, false));
		Ui.until(() -> out.toString().contains("showDocument: http://news.example/one in _top\n"));
		// The ticker then moves on to the second entry and its link.
		Ui.until(() -> t.text.equals("Second news"));
		assertEquals("http://news.example/two", t.link.toString());
	}
}
