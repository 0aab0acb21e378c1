/*
 * Keeps the client's display texts and channel names in one static key-to-string table, filled
 * with defaults on first use. get returns the stored text, or the key itself when there is no
 * entry, so an unknown key is shown as its own name. put adds or replaces an entry. Calling init
 * again, as the constructor does, puts every default back over any replaced value of the same key.
 */
import java.util.Hashtable;

public class Strings {
	
	/**
	 * Stays null until the first get, put or init.
	 */
	private static Hashtable strings;
	
	Strings() {
		init();
	}
	
	public static String get (String key) {
		// A null key returns null instead of the key.
		if (key == null) {
			return null;
		}
		if (strings == null) {
			init();
		}
		String sentence = (String) strings.get(key);
		if (sentence != null) {
			return sentence;
		} else {
			return key;
		}
	}
	
	protected static void init() {
		if (strings == null) {
			strings = new Hashtable(127);
		}
		// The ch entries that contain $ signs have the same prefix$group$room shape that
		// ChatPanel.getSelectedChannelKey builds.
		strings.put("chAllUsers", "-$SYS$users");
		strings.put("chERROR", "-$SYS$err");
		strings.put("chPAGER", "-$SYS$pager");
		strings.put("chWaitingRoom", "+$PUBLIC$WaitingRoom");
		strings.put("chDefault", "Main");
		strings.put("gpDefault", "PUBLIC");
		strings.put("verChApplet", "v1.2.3");
		strings.put("btFloat", "Float");
		strings.put("btDock", "Dock");
		strings.put("btLogin", "Login");
		strings.put("btLogout", "Logout");
		strings.put("btHelp", "Help");
		strings.put("btWait", "Wait...");
		strings.put("btIgnore", "Ignore User");
		// Calls get inside init. This works because strings is already non-null and verChApplet
		// was put just before; moving this line higher would put the literal text verChApplet into
		// the title.
		strings.put("InfoChatSite", "Powered by ParlorTalk " + get("verChApplet") + " http://www.parlortalk.example");
		strings.put("rqTypeHere", "Type your name here");
		strings.put("txtWelcome", "Welcome to ParlorTalk99 !");
		strings.put("msgSyntaxError", "$$ Please verify the syntaxe of the command");
		strings.put("msgUnavailableCmd", "$$ This command is not available");
		strings.put("msgJmp2Ch", "Switching to the channel");
		strings.put("msgContactServ", "Identifying the server...");
		strings.put("msgLogout", "Logging out...");
		strings.put("msgContactingServ", "Contacting ParlorTalk server at");
		strings.put("msgJmpng2", "is switching to the chat room");
		strings.put("msgAlreadyInCh", "$$ you are already in the channel");
		strings.put("msgJoinPrivate", "$$ you don't have the permission to join this private channel");
		strings.put("msgTopic", "The topic of the chat room is:");
		strings.put("msgKickReason", "you have been kicked out for the reason:");
		strings.put("msgKickedOut", "kicked out");
		strings.put("msgKickedOutSpam", "you have been kicked out for spamming the room");
		strings.put("msgSpam", "please slow down your chatting activity to repect the other users.");
		strings.put("msgAdminSt", "You are the administrator now.");
		strings.put("msgNoAdminSt", "You didn't get the admin status.");
		strings.put("msgPassOk", "The password has been accepted.");
		strings.put("msgPassNo", "The password has been rejected.");
		strings.put("errSock", "Socket error, closing the connection");
		strings.put("noContServer", "Unable to contact host. Trying another port...");
		strings.put("noConn2Server", "Connection failed. Please retry with the rescue server");
		strings.put("msgLoggedIn", "Logged into the server successfully.");
		strings.put("msgHasPagedU", " has paged you: ");
		strings.put("msgFCBroadcast", "ParlorTalk broadcast message:");
		strings.put("rqWrongVersion", "$$ This chat server needs a newer version of the chat client.");
		strings.put("topInfochat", "Power your website with ParlorTalk now!");
		strings.put("guestuser", "\u00b5User");
		strings.put("ToAllUsers", "To All Users");
		strings.put("msgTextBoxCleaned", "$$ The chat area has been cleared.");
		strings.put("rescueURL", "http://www.rescue-server.example/chat.html");
	}
	
	public static void put(String key, String value) {
		if (strings == null) {
			init();
		}
		strings.put(key, value);
	}
	
}
