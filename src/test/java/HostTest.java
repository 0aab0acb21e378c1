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
import java.security.Permission;

import org.junit.Test;

public class HostTest {

	/** Opens the applet host through its main, and returns its applet. */
	static ChatClient open(String... args) throws Exception {
		AppletHost.main(args);
		for (Frame f : Frame.getFrames())
			if (f instanceof AppletHost && Ui.seen.add(f))
				return (ChatClient) ((AppletHost) f).applet;
		throw new AssertionError("no page window");
	}

	static AppletHost host(ChatClient c) {
		return (AppletHost) c.getParent();
	}

	/** What the host prints (its address and status line) while the action runs. */
	static String printed(ByteArrayOutputStream out) {
		return out.toString();
	}

	static ByteArrayOutputStream capture() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		return out;
	}

	@Test(timeout = 60000)
	public void theHostRunsTheAppletsLifeCycle() throws Exception {
		int port = Ui.server();
		ChatClient a = open("port=" + port, "autologin=y", "username=alice", "width=500", "height=400");
		ChatClient b = Ui.login(port, "bob");
		AppletHost h = host(a);
		assertTrue(h.isShowing() && a.started && a.topBar.isShowing() && a.panel.isShowing());
		assertEquals(500, a.size().width);
		Ui.until(() -> a.connecting);
		Ui.send(h, new WindowEvent(h, WindowEvent.WINDOW_ICONIFIED));
		assertTrue(a.suspended);
		long stopped = System.currentTimeMillis();
		Ui.waitFor(b, "alice has left");
		assertTrue(System.currentTimeMillis() - stopped > 5000);
		Ui.until(() -> a.ui.loginButton.getLabel().equals("Login"));
		Ui.send(h, new WindowEvent(h, WindowEvent.WINDOW_DEICONIFIED));
		assertFalse(a.suspended);
		a.ui.inputField.setText("alice");
		Ui.click(a.ui.loginButton);
		Ui.until(() -> Ui.text(a).split("Logged into the server successfully.", -1).length == 3);
		final int[] status = {-1};
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission p) {}
			public void checkExit(int s) { status[0] = s; throw new SecurityException("exit"); }
		});
		try {
			Ui.send(h, new WindowEvent(h, WindowEvent.WINDOW_CLOSING));
		} catch (Exception e) {
		} finally {
			System.setSecurityManager(null);
		}
		assertEquals(0, status[0]);
		Ui.waitFor(a, "$$ browser closed");
		Ui.waitFor(b, "alice has left");
	}
}
