import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.security.Permission;

import org.junit.Test;

public class StartTest {

	@Test
	public void mainOpensTheChatWindowWithFloatDisabled() throws Exception {
		ChatClient c = Ui.start();
		assertTrue(c.statusHandler == null && c.ui.isShowing());
		assertFalse(c.ui.floatButton.isEnabled());
		assertTrue(Ui.text(c).contains("Welcome to ParlorTalk!"));
		assertEquals("Type your name here", c.ui.inputField.getText());
		assertEquals("Login", c.ui.loginButton.getLabel());
	}

	@Test
	public void closingTheStandaloneWindowStopsTheClientAndExits() throws Exception {
		ChatClient c = Ui.start();
		ChatFrame frame = (ChatFrame) c.ui.getParent().getParent();
		frame.addWindowListener(new WindowAdapter() {}); // as a focused text field's input method does
		final int[] status = {-1};
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission p) {}
			public void checkExit(int s) { status[0] = s; throw new SecurityException("exit"); }
		});
		try {
			Ui.send(frame, new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
		} catch (Exception e) {
		} finally {
			System.setSecurityManager(null);
		}
		assertTrue(c.suspended);
		assertEquals(0, status[0]);
	}
}
