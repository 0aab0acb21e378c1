import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoginTest {

	@Test
	public void logInWithANameAndEnter() throws Exception {
		int port = Ui.freePort();
		ChatServer.main(new String[] {"port=" + port});
		ChatClient c = Ui.start("port=" + port);
		Ui.enter(c, "alice");
		Ui.waitFor(c, "Welcome alice!");
		Ui.waitFor(c, "Logged into the server successfully.");
		Thread.sleep(500);
		System.out.println(Ui.text(c));
		assertEquals("Logout", c.ui.loginButton.getLabel());
		assertEquals(3, c.ui.channelChoice.getItemCount());
		assertEquals("1 +main", c.ui.roomList.getItem(0));
		assertEquals("alice", c.ui.userList.getItem(1));
	}
}
