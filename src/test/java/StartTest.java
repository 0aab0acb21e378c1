/*
 * Starts the client in its own window through Ui.start and checks the first screen and the exit
 * path. The window opens docked, with Float disabled, the welcome text and the name prompt;
 * closing it suspends the client and exits with status 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.WindowAdapter;

import org.junit.Test;

public class StartTest {

	@Test
	public void mainOpensTheChatWindowWithFloatDisabled() throws Exception {
		ChatClient c = Ui.start();
		assertTrue(c.floatingFrame == null && c.ui.isShowing());
		assertFalse(c.ui.floatButton.isEnabled());
		assertTrue(Ui.text(c).contains("Welcome to ParlorTalk!"));
		assertEquals("Type your name here", c.ui.inputField.getText());
		assertEquals("Login", c.ui.loginButton.getLabel());
	}

	@Test
	public void closingTheStandaloneWindowStopsTheClientAndExits() throws Exception {
		ChatClient c = Ui.start();
		// The ChatFrame sits two levels above the client's panel.
		ChatFrame frame = (ChatFrame) c.ui.getParent().getParent();
		frame.addWindowListener(new WindowAdapter() {}); // as a focused text field's input method does
		int status = Ui.close(frame);
		assertTrue(c.suspended);
		assertEquals(0, status);
	}
}
