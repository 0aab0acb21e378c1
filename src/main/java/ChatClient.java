/*
 * A chat client applet reads its settings from applet parameters, builds a title bar and a chat
 * panel, and talks to a chat server through a UserProxy thread that calls back into it. Outgoing
 * traffic is text of the form "action||payload", sent either through sendMessage, which echoes,
 * spam-checks and clears the input, or straight through connection.send. Incoming lines reach
 * handleMessage, which splits them and routes each action to the panel or to state fields.
 * requestPermission loads group permissions and accepts a name before connect starts the proxy,
 * and logout and onDisconnect reset the shared connection state. Counters for repeats, spam and
 * filtered words can force a logout, and main runs the applet outside a browser.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Panel;
import java.io.DataInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class ChatClient extends Applet implements ChatHandler {

    // statistics fields

    static String versionBanner = " " + Strings.get("verChApplet") + " ";
    /**
     * Sent with the banner by getVersionInfo, the three values joined with "||".
     */
    static String javaVendor = System.getProperty("java.vendor");
    static String javaVersion = System.getProperty("java.version");

    // visual fields

    protected int backgroundColor;
    TitleBar topBar;
    protected ChatPanel ui;

    // state fields
    boolean autoLift;

    /**
     * Only "y" makes init take the name from the username parameter.
     */
    protected String autoLogin;
    String awayMessage;
    /**
     * Lower-cased room list from the last "channel" message, with entries split on backquotes by
     * setRoomCount.
     */
    String channelList;
    /**
     * Room names have the form "+$group$name", or "-$group$name" for a private room;
     * loadPermissions can replace both defaults.
     */
    protected String defaultGroup, defaultRoom;
    /**
     * Each name is both key and value, so presence alone marks a user as ignored.
     */
    protected Hashtable ignoredUsers;
    boolean noPublic;
    boolean permissionRequired;
    boolean useAppletInit;

    protected boolean away;

    protected boolean connecting;
    /**
     * Null while disconnected; connect sets it and onDisconnect clears it.
     */
    protected UserProxy connection;
    /**
     * Set by connect and cleared by onDisconnect; while it or connecting is set, requestPermission
     * and start do nothing.
     */
    protected boolean joinPending;
    /**
     * Time of the last received traffic seen by checkConnection; null restarts the lag countdown
     * at its full value.
     */
    Date lastActivity;
    /**
     * Milliseconds of the last message sent with noInterruptions, measured against SPAM_INTERVAL.
     */
    protected long lastMessageTime;
    protected String lastMessage;
    /**
     * Set by onDisconnect and cleared only by contactServer, so the disconnect reset runs once per
     * session.
     */
    boolean logoutInProgress;
    /**
     * Lower-cased group name to flag string, filled by loadPermissions from the group list file.
     */
    protected Hashtable permissions;
    protected boolean wordFilter;
    protected boolean whispering;
    boolean groupListed;
    /**
     * Result of the last "pass" reply from the server.
     */
    boolean passOk;
    boolean started;
    protected String group;
    protected String room;
    /**
     * Fixed capacity of 100 words; only the first filterWordCount entries are used.
     */
    protected String[] filterWords;
    protected int filterWordCount;
    /**
     * These counters are never reset here: five filtered words, four spam drops or three repeats
     * end the session.
     */
    protected int filteredCount;
    protected int repeatCount;
    protected int spamCount;
    /**
     * Also restored in init when the port parameter is missing or not a number.
     */
    int port = 7218;
    /**
     * When the parameters are given, init stores them in Strings under "rescueURL" and
     * "InfoChatSite".
     */
    String poweredBy, rescueUrl;
    /**
     * Resolved against the code base; init defaults it to "GroupPermTest.txt".
     */
    protected String groupListFile;
    /**
     * Host name; init defaults it to the host of the code base.
     */
    String server;
    String topic;
    String userName;

    /**
     * Milliseconds; a noInterruptions message must come more than 900 ms after the previous one to
     * be sent.
     */
    protected static final int SPAM_INTERVAL = 900;
    protected static final int INSET = 3;
    protected static final int MARGIN = 4;

    /**
     * Milliseconds since the epoch at the last stop, or 0 after start.
     */
    long stopTime;
    boolean suspended;
    protected Panel panel;
    ChatFrame floatingFrame = null;

    /**
     * True between stop() and the next start().
     */
    public boolean isStopped() {
	return suspended;
    }

    /**
     * The constructor always sets useAppletInit, so init always calls Applet.init.
     */
    public boolean runsAsApplet() {
	return useAppletInit;
    }

    /**
     * Sets only state; parameters and UI come in init, so ui is null until init has run.
     */
    public ChatClient() {
	started = false;
	// setting fields for the state of being an applet
	useAppletInit = true;

	permissionRequired = false;
	suspended = false;
	connecting = false;
	joinPending = false;
	lastActivity = null;
	userName = "";
	whispering = false;
	logoutInProgress = false;
        away = false;
        awayMessage = "";
        channelList = "";

	ignoredUsers = new Hashtable();

	lastMessage = "";
	filterWords = new String[100];
	filterWordCount = 0;
	filteredCount = 0;
	wordFilter = false;
	spamCount = 0;
	lastMessageTime = 0;
	repeatCount = 0;
	groupListed = true;
	autoLift = false;
	connection = null;
	passOk = false;
    }

    /**
     * Logs out only while the proxy thread is alive, so the server sees a reason when the page
     * closes.
     */
    public void destroy() {
	if (connection != null && connection.isAlive()) {
	    logout("browser closed");
	}
	super.destroy();
    }

    // ChatHandler methods

    public void showMessage(String message) {
	// Every text the client shows goes through here to the panel.
	ui.appendMessage(message);
    }

    /**
     * Joins the keys with " & " and cuts the trailing separator, e.g. keys "a" and "b" give "a & b
     * & " then "a & b"; Hashtable order is unspecified.
     */
    public void showIgnoredUsers() {
	String msg = "";
	String sep = " & ";

	Enumeration keys = ignoredUsers.keys();
	while (keys.hasMoreElements()) {
	    msg = msg + keys.nextElement() + sep;
	}
	if (!msg.equals("")) {
	    msg = "$$ Current ignored users are: " + msg.substring(0, msg.length() - sep.length());
	    showMessage(msg);
	} else {
	    showMessage("$$ No ignored user.");
	}
    }

    /**
     * Used when the server answers "pass||?||room": a non-empty password is sent with the room and
     * the join is retried, while an empty one, as on cancel, returns to defaultRoom.
     */
    public void joinWithPassword(String rm) {
	String pass = ui.askPassword();
	if (!pass.equals("")) {
	    connection.send("pass||" + pass + "||" + rm);
	    connection.sendChannel(rm, "");
	}
	else {
	    showMessage("Chat room joining canceled");
	    showMessage("Joining the startup chat room");
	    connection.sendChannel(defaultRoom, "");
	}
    }

    /**
     * Matches only the exact text "/help".
     */
    public boolean showHelp(String temp) {
	if (temp.equals("/help")) {
	    showMessage("[Help]");
	    showMessage("Type in your name, then click on Login to start chatting.");
	    showMessage("Type in a message, then hit enter to send it");
	    showMessage("- Click on an user name to whisper to this user.");
	    showMessage("- Click on All Users to talk to everyone.");
	    showMessage("- Click on a room name to join the room.");
	    showMessage("- Select an user, click on Ignore User to not listen to this user.");
	    showMessage("- Select a group in the groups list to go to a different chat group.");
	    showMessage("- Type in one of the following commands for advanced chat functions:");
	    showMessage("  /join room    -> create or join a chat room");
	    showMessage("  /away message -> away msg shown if you get a page or whisper msg");
	    showMessage("  /nick newname -> change your nick name to newname");
	    showMessage("  /p buddy msg  -> send a cross room page msg to a buddy");
	    showMessage("");
	    showMessage("\u00a9WebTalk99 http://www.webtalk.example");
	    return true;
	}
	return false;
    }

    /**
     * The user's own name, in any case, is never added; a second call for a name removes it.
     */
    public void toggleIgnore(String name) {
	if (!name.equalsIgnoreCase(userName)) {
	    if (ignoredUsers.get(name) != null) {
		ignoredUsers.remove(name);
	    }
	    else {
		ignoredUsers.put(name, name);
	    }
	}
    }

    /**
     * Only the second word is kept in msg, so commands that take free text cut temp at the
     * command's length, keeping the leading space; every branch returns true except an unknown
     * command.
     */
    public boolean handleCommand(String temp) {
	// returns false if user input should be shown
	String cmd, msg;

	if (showHelp(temp)) {
	    return true;
	}

	StringTokenizer st = new StringTokenizer(temp, " ");
	if (st.hasMoreTokens()) {
	    cmd = st.nextToken();
	    if (st.hasMoreTokens()) {
		msg = st.nextToken();
	    }
	    else msg = "";

	    // The name is cut to 20 characters; e.g. in group "main", "/join -x" gives "-$main$x" and
	    // "/join lounge" gives "+$main$lounge".
	    if (cmd.equals("/join")) {
		if (canCreateRoom()) {
		    String roomName = filterText(msg, 20);
		    if (roomName.startsWith("-")) {
			roomName = "-$" + group + "$" + roomName.substring(1);
		    } else {
			roomName = "+$" + group + "$" + roomName;
		    }
		    // Compared exactly, unlike joinRoom, which ignores case.
		    if (!room.equals(roomName)) {
			room = roomName;
			sendMessage(Strings.get("msgJmpng2") + " " + room, "say||", "", "", true);
			connection.sendChannel(room, topic);
		    }
		    else {
			showMessage(Strings.get("msgAlreadyInCh") + " " + room);
		    }
		}
		else {
		    showMessage("$$ you don't have permission to create a room in this group");
		}
		return true;
	    }
	    else if (cmd.equals("/away")) {
		// Everything after "/away" is kept, e.g. "/away lunch" gives "bob is away. Message:
		// lunch", with two spaces.
		awayMessage = userName + " is away. "
		    + "Message: " + temp.substring(cmd.length());
		// noInterruptions is false, so this is neither spam-checked nor counted toward
		// lastMessageTime.
		sendMessage(awayMessage,"say||","","",false);
		away=true;
		return true;
	    }
	    else if (cmd.equals("/nick")) {
		sendMessage(msg, "nick||","","",true);
		return true;
	    }
	    else if (cmd.equals("/flush")) {
		sendMessage("flush log file", "flush||","", "",false);
		return true;
	    }
	    else if (cmd.equals("/p")) {
		// Both a buddy name and at least one word of text are required.
		if (!st.hasMoreTokens()) {
		    return true;
		}
		// Finds the first text word after the buddy name so the rest of the line keeps its spaces;
		// e.g. "/p ann see you" searches for "see" from index 6 and keeps "see you".
		temp = temp.substring(temp.indexOf(st.nextToken(), temp.indexOf(msg, cmd.length()) + msg.length()));
		showMessage("Paging the buddy " + msg + ": " + temp);
		// The pager payload is "text||buddy", with the buddy lower-cased.
		sendMessage(temp + "||" + msg.toLowerCase(), "pager||", "", "", true);
		return true;
	    } else if (cmd.equals("/k") || cmd.equals("/kick")) {
		sendMessage("n/a||" + msg, "kick||", "", "", false);
		return true;
	    }
	    else if (cmd.equals("/kickall")) {
		// "/kickall" is 8 characters, so a reason must follow; substring(8) keeps its leading
		// space.
		if (temp.length() > 8) {
		    connection.send("broadcast||" + temp.substring(8) + "||kick");
		} else {
		    showMessage("please enter a reason: /kickall reason");
		}
		return true;
	    }
	    else if (cmd.equals("/whois")) {
		sendMessage(msg + "||" + msg, "whois||", "", "", false);
		return true;
	    }
	    else if (cmd.equals("/ping")) {
		// The reply comes back as a "pong" action, shown by handleMessage.
		sendMessage(userName + "||" + msg, "ping||", "", "", true);
		showMessage("ping sent at " + new Date().toLocaleString());
		return true;
	    }

	    // administration level commands
	    else if (cmd.equals("/admin")) {
		// Administration commands go through connection.send directly, skipping the echo, the spam
		// check and input clearing.
		connection.send("admin||" + msg);
		return true;
	    }
	    else if (cmd.equals("/setpass")) {
		connection.send("setpass||" + msg);
		return true;
	    }
	    else if (cmd.equals("/restart")) {
		connection.send("restart||!");
		return true;
	    }
	    else if (cmd.equals("/stop")) {
		connection.send("stop||!");
		return true;
	    }
	    else if (cmd.equals("/b")) { // a group broadcast
		// "/b" is 2 characters, so text must follow.
		if (temp.length() > 2) {
		    connection.send("groupcast||" + Strings.get("msgFCBroadcast") + " "
				    +   temp.substring(2) + "||say");
		}
		return true;
	    }
	    else if (cmd.equals("/broadcast")) { // a broadcast to everyone
		// "/broadcast" is 10 characters, so text must follow.
		if (temp.length() > 10) {
		    connection.send("broadcast||" + Strings.get("msgFCBroadcast") + " "
				    + temp.substring(10) + "||say");
		}
		return true;
	    }
	    else if (cmd.equals("/me")) {
		// E.g. "/me waves" sends "**bob**  waves".
		if (temp.length() > 3) {
		    sendMessage("**" + userName + "** " + temp.substring(3), "say||", "", "", true);
		}
		return true;
	    }
	    else if (cmd.equals("/raw")) {
		// "/raw action payload" sends "action||payload"; only the first word of the payload is
		// used.
		if (st.hasMoreTokens()) {
		    connection.send(msg + "||" + st.nextToken());
		}
		else {
		    showMessage("Syntax error!");
		}
		return true;
	    }
	    else {
		// The only false return, which per the method's note lets the caller show the input.
		showMessage(Strings.get("msgUnavailableCmd"));
		connection.send("admin||" + msg);
		return false;
	    }
	}
	// Reached when the input holds no word at all.
	return true;
    }

    /**
     * A "-" prefix marks a private room, which needs canCreateRoom; the pager branch is reached
     * only when that permission is granted.
     */
    public void joinRoom(String target) {
	if (target == null) {
	    return;
	}
	// filter out private channels and the pager channel
	else if (target.startsWith("-") && !canCreateRoom()) { // private room without permission
	    showMessage(Strings.get("msgJoinPrivate"));
	}
	else if (target.startsWith("-") && target.equalsIgnoreCase(Strings.get("chPAGER"))) {
	    // join channel pager -> illegal move
	    showMessage(Strings.get("msgJoinPrivate"));
	}
	else if (!target.equalsIgnoreCase(room)) {
	    // room is changed before the server confirms; a later "join" message sets it again through
	    // setRoom.
	    room = target;
	    sendMessage(Strings.get("msgJmpng2") + " " + room, "say||", "", "", true);
	    connection.sendChannel(room, topic);
	}
	else { // is already in that room
	    showMessage(Strings.get("msgAlreadyInCh") + " " + room);
	}
    }

    /**
     * Goes through joinRoom, so nothing is sent when the default room of the new group is the
     * current room.
     */
    public void switchGroup(String g) {
	group = g;
	showMessage("$$ Switching to the group " + group);
	joinRoom("+$" + group + "$" + Strings.get("chDefault"));
    }

    /**
     * Order matters: permissions load first, then the name is accepted, and only then does connect
     * start the proxy for defaultRoom.
     */
    public void requestPermission(String n) {
	if (connecting || joinPending) {
	    return;
	}
	if (!loadPermissions()) {
		showMessage("$$ permission control request failed");
	} else {
	      if(acceptUserName(n)) {
	        room=defaultRoom;
	        connect(room);
	      }
	}
    }

    public void resetRoom() {
	logout("");
	room = defaultRoom;
    }

    public void say(String statement) {
	sendMessage(statement, "say||","","",true);
    }

    /**
     * Compares the first 95% of the previous message; statements of 55 characters or fewer are
     * never checked, e.g. a previous 100-character message gives i = 95.
     */
    public boolean isRepeatedMessage(String statement) {
	int i = (lastMessage.length() * 95) / 100;

	if (statement.length() <= 55) {
	    i = 0;
	}

	if (i > 0 && statement.length() >= i && statement.substring(0, i).equals(lastMessage.substring(0, i))) {
		showMessage("please do not repeat messages unless necessary");
		repeatCount++;
		// The third repeat logs the user out; a repeat does not replace lastMessage.
		if (repeatCount > 2) {
		    logout(userName + " " +Strings.get("msgKickedOutSpam"));
		}
		return true;
	}

	lastMessage = statement;
	return false;
    }

    /**
     * The echo shows "me->(to): msg" locally and the target is appended as "||to"; with no "say||"
     * prefix, sendMessage adds no "name: msg" line.
     */
    public void whisper(String msg, String to) {
	sendMessage(msg, "whisper||", userName + "->(" + to + "): " + msg, "||" + to, true);
    }

    // Filters and returns user input appropriately.
    public String filterText(String msg, int length) {
	String temp;

	temp = msg;
	if (temp == null) {
	    return msg;
	} else {
	    // Equal to its upper-case form means no lower-case letters, e.g. "HELLO WORLD" becomes
	    // "hello world"; a long string of digits is also lowered, unchanged.
	    if ((temp.toUpperCase().equals(temp) == true)
		    && (temp.length() > 8)) { // caps lock is on
		temp = temp.toLowerCase();
	    }
	    if (temp.length() > length) {
		temp = temp.substring(0, length);
	    }
	    // After this, user text holds no '|' or '`', the characters that messages and lists are
	    // split on.
	    temp = temp.replace('|', '!').replace('`', '\'');
	    if (wordFilter == true) {
		for (int i = 0; i < filterWordCount; i++) {
		    int idx = -1;
		    do {
			// Matches a space followed by the word, case-insensitively, so filter words only match
			// when given in lower case. The mask keeps the first and last letter and the length,
			// e.g. " bad" becomes " b#d". The search goes on after each match, so a two-letter
			// word, which has nothing to mask, is counted and passed.
			idx = temp.toLowerCase().indexOf(" " + filterWords[i], idx + 1);
			if (idx >= 0) {
			    filteredCount++;
			    temp = temp.substring(0, idx + 2)
				+ "#####################".substring(0, filterWords[i].length() -2)
				+ temp.substring(idx + filterWords[i].length());
			}
		    } while (idx >= 0);
		    // A match at the very start has no leading space; e.g. "bad day" with "bad" becomes
		    // "b" + "#" + "d day", giving "b#d day".
		    if (temp.toLowerCase().startsWith(filterWords[i])) {
			filteredCount++;
			temp = temp.substring(0, 1)
			    + "#####################".substring(0, filterWords[i].length() -2)
			    + temp.substring(filterWords[i].length() - 1);
		    }
		}
	    }
	}
	return temp;
    }

    /**
     * E.g. "Ann Lee" becomes "Ann_Lee" before filtering, and the result is at most 15 characters.
     */
    protected String sanitizeName(String name) {
	return filterText(name.replace('~', '-').replace(' ', '_').replace(':','!'), 15);
    }

    /**
     * E.g. "+$main$lobby" splits on '$' into "+", "main" and "lobby", returning "main"; a name
     * with no second part gives null.
     */
    public String extractGroup(String roomName) {
	StringTokenizer st = new StringTokenizer(roomName, "$");
	if (st != null) {
	    st.nextToken(); // skip the "+" or "-" prefix
	    if (st.hasMoreTokens()) {
		return st.nextToken().toLowerCase();
	    }
	    else {
		return null;
	    }
	}
	return null;
    }

    public String getName() {
	return userName;
    }

    /**
     * Lower-cased with '|' replaced; any exception, such as a missing stub, gives "n/a".
     */
    public String getPageAddress() {
	try {
	    return getDocumentBase().toString().toLowerCase().replace('|', '!');
	}
	catch (Exception e) {
	    return "n/a";
	}
    }

    /**
     * An empty suggestion falls back to the input field; an empty name or the prompt text, as
     * filterText renders it, is rejected by restoring, selecting and focusing the prompt.
     */
    public boolean acceptUserName(String suggestedName) {
	userName = suggestedName;
	if (suggestedName.equals("")) {
	    userName = ui.inputField.getText();
	    if (userName == null) {
		userName = "";
	    }
	}
	// don't accept the default name
	if (userName.equals("") || userName.equals(filterText(Strings.get("rqTypeHere"), 255))) {
	    ui.inputField.setText(Strings.get("rqTypeHere"));
	    ui.inputField.selectAll();
	    ui.inputField.requestFocus();
	    return false;
	}
	// Only an accepted name is sanitized before it is stored.
	userName = sanitizeName(userName);
	return true;
    }

    /**
     * A group missing from the list is allowed; a listed group is allowed only with the flag "y".
     */
    public boolean canCreateRoom() {
	String perm;

	perm = (String) permissions.get(group.toLowerCase());
	if (perm == null) {
	    return true;
	}
	return perm.equals("y");
    }

    // handling incoming messages; incoming messages should look like this:
    // action||msg

    public void handleMessage(String msg) {
	if (msg.indexOf("||") == -1) {
	    return;
	}
	String cmd, temp;

	StringTokenizer st = new StringTokenizer(msg, "||");
	// At least an action and one field are needed; anything shorter is dropped.
	if (!st.hasMoreTokens()) {
	    return;
	}
	cmd = st.nextToken();
	if (!st.hasMoreTokens()) {
	    return;
	}
	temp = st.nextToken();
	// show users; show rooms
	if (cmd.equals("list")) {
	    ui.setUsers(temp);
	}
	else if (cmd.equals("channel")) {
	    channelList = temp.toLowerCase();
	    ui.setRooms(temp);
	}

	// display incoming message
	else if (cmd.equals("say") || cmd.equals("whisper")) {
	    // Shown only when a sender is present, is not this user and is not ignored; while away,
	    // whispers get the away message back.
	    if (st.hasMoreTokens()) {
		String from = st.nextToken();
		if (!from.equalsIgnoreCase(userName) && !isIgnored(from)) {
		    showMessage(temp);
		    if (away && cmd.equals("whisper")) {
		      connection.send("whisper||"+awayMessage + "||" + from);
		    }
		}
	    }
	}
	else if (cmd.equals("login")) {
	    if (!temp.equals(userName)) {
		showMessage(st.nextToken());
	    }
	}
	else if (cmd.equals("logout")) {
	    if (st.hasMoreTokens()) {
		showMessage(st.nextToken());
	    }
	}
	// the user has been kicked out
	else if (cmd.equals("kick")) {
	    reportAndLogout(Strings.get("msgKickReason") + " " + temp);
	}
	else if (cmd.equals("customer")) {
	    handleCustomer(temp);
	}
	else if (cmd.equals("msg")) {
	    showMessage(temp);
	}
	else if (cmd.equals("join")) {
	    // The server-confirmed room; setRoom also derives the group from it.
	    setRoom(temp);
	}
	else if (cmd.equals("topic")) {
	    showMessage(Strings.get("msgTopic") + " " + temp);
	} else if (cmd.equals("version")) {
	    try {
		// Accepted when the reply has no '.' or its first four trimmed characters match the
		// banner; a shorter reply throws in substring and logs out silently.
		if (temp == null
		    || temp.indexOf(".") < 0
		    || temp.trim().substring(0, 4).equals(versionBanner.trim().substring(0, 4))) {
		  return;
		}
		showMessage(Strings.get("rqWrongVersion"));
		logout("using wrong version, logging out");
	    }
	    catch (Exception e) {
		logout("");
	    }
	}
	else if (cmd.equals("nick")) {
		// The server's name replaces the local one.
		if(!userName.equals(temp))
		  userName=temp;
	}
	else if (cmd.equals("flush")) {
		showMessage(temp);
	}
	else if (cmd.equals("nbusr")) {
		if (st.hasMoreTokens()) {
		 // "nbusr||room||count" updates that room's entry in the list.
		 setRoomCount(temp.toLowerCase(), st.nextToken());
		}
	}
	else if (cmd.equals("admin")) {
	    if (temp.equals("ok")) {
		showMessage(Strings.get("msgAdminSt"));
	    }
	    else {
		showMessage(Strings.get("msgNoAdminSt"));
	    }
	}
	else if (cmd.equals("pass")) {
	    if (temp.equals("ok")) {
		passOk = true;
		showMessage(Strings.get("msgPassOk"));
	    }
	    else if (temp.equals("no")) {
		passOk = false;
		showMessage(Strings.get("msgPassNo"));
	    }
	    else if (temp.equals("?")) {
		passOk = false;
		showMessage("You need to enter a password now!");
		if (st.hasMoreTokens()) {
		    // "pass||?||room" prompts for the password of that room.
		    joinWithPassword(st.nextToken());
		}
	    }
	}
	else if (cmd.equals("pager")) {
	    if (st.hasMoreTokens()) {
	        showMessage(">>> "+temp+Strings.get("msgHasPagedU")+st.nextToken());
		if (suspended && useAppletInit) {
		}
		ui.inputField.requestFocus();
		if(away) {
	          // While away, the away message is paged back to the sender, lower-cased.
	          sendMessage(awayMessage+"||"+temp.toLowerCase(),"pager||","","",false);
		}
	    }
	} else if (cmd.equals("ping")) {
	   // Answers with "pong||<local time>||<received field>||"; not spam-checked.
	   sendMessage(new Date().toLocaleString()+"||"+temp+"||","pong||","","",false);
	} else if (cmd.equals("pong")) {
	   showMessage("pong received at "+ (new Date().toLocaleString()));
	   // The field of a "pong" is the remote user's send time.
	   showMessage("pong sent by the remote user at "+temp);
	}
    }

    /**
     * A null sender and the user's own name count as ignored; the lookup uses the lower-cased
     * name.
     */
    protected boolean isIgnored(String from) {
	if (from == null) {
	    return true;
	}
	if (ignoredUsers.get(from.toLowerCase()) != null || from.equalsIgnoreCase(userName)) {
	    return true;
	}
	return false;
    }

    /**
     * Reads every parameter, falling back to defaults, builds the UI, and ends in the disconnected
     * view.
     */
    public void init() {
	if (useAppletInit) {
	super.init();
	}

	autoLogin = getParameter("autologin");
	if (autoLogin == null) {
	    autoLogin = "";
	}
	if (autoLogin.equals("y")) {
	    userName = getParameter("username");
	}
	else {
	    userName = "";
	}
	// The prompt text as the name means no name yet; start checks for it before logging in.
	if (userName == null || userName.equals("")) {
	    userName = Strings.get("rqTypeHere");
	}

	groupListFile = getParameter("grouplist");
	if (groupListFile == null || groupListFile.equals("")) {
	    groupListFile = "GroupPermTest.txt";
	}

	server = getParameter("server");
	if (server == null || server.equals("")) {
	    server = getCodeBase().getHost();
	}

	group = getParameter("group");
	if (group == null || group.equals("")) {
	    group = Strings.get("gpDefault");
	}
	defaultGroup = group;

        room = getParameter("room");
	if (room == null || room.equals("")) {
	    room = Strings.get("chDefault");
	}
	// The room parameter is a bare name, made public within the group.
	room = "+$" + group + "$" + room;
	defaultRoom = room;

	rescueUrl = getParameter("onfail");
	if (rescueUrl != null) {
	    Strings.put("rescueURL", rescueUrl);
	}

	poweredBy = getParameter("poweredby");
	if (poweredBy != null) {
	    Strings.put("InfoChatSite", poweredBy);	    
	}
	    
	permissionRequired = getParameter("permission") != null
	    && getParameter("permission").equals("y");

	topic = getParameter("topic");
	if (topic == null) {
	    topic = Strings.get("topInfochat");
	}
	// Cut to 255 characters, with underscores turned into spaces so the parameter can carry
	// spaces.
	topic = filterText(topic, 255);
	topic = topic.replace('_', ' ');

	try {
	    // Integer.parseInt(null) throws NumberFormatException, so a missing port also falls back
	    // to 7218.
	    port = Integer.parseInt(getParameter("port"), 10);
	}
	catch (Exception e) {
	    port = 7218;
	}

	// The presence of the parameter turns filtering on; its value is a ';'-separated word list.
	wordFilter = (getParameter("wordfilter") != null);
	if (wordFilter) {
	    parseWordFilter(getParameter("wordfilter"));
	}
	noPublic = (getParameter("nopublic") != null);
	try {
	    // Hexadecimal, e.g. "ffffff" gives white.
	    backgroundColor = Integer.parseInt(getParameter("backgroundcolor"), 16);
	}
	catch (Exception e) {
	    backgroundColor = 0;
	}

	// The title bar takes the applet's width as it is at init.
	topBar = new TitleBar(this, Strings.get("InfoChatSite"), size().width, 12);
	panel = new Panel();
	panel.setLayout(new BorderLayout(0, 0));
	panel.setFont(new Font("Dialog", Font.PLAIN, 12));
	panel.setBackground(new Color(backgroundColor));
	ui = new ChatPanel(this);
	panel.add("Center", ui);

	setLayout(new BorderLayout(0, 0));
	setFont(new Font("helvetica", Font.PLAIN, 11));
	setBackground(Color.lightGray);
	add("North", topBar);
	add("Center", panel);

	// Leaves logoutInProgress set until contactServer clears it.
	onDisconnect();
	// After the disconnected view, which puts the prompt in the field.
	ui.inputField.setText(userName);
	ui.inputField.requestFocus();

	// Only the value "y" floats the window.
	autoLift = getParameter("autolift") != null;
	if (autoLift) {
	    autoLift = getParameter("autolift").equals("y");
	}
	if (autoLift) {
	    ui.floatWindow();
	}
    }
    
    /**
     * If the group choice already has items, the defaults are restored and true is returned
     * without reading the file; an empty choice throws and falls through to the read.
     */
    protected boolean loadPermissions() {
	int idx = userName.indexOf("[");
	String perm = null;
	URLConnection gpl;
	try {
	    ui.groupChoice.select(0);
	    group = defaultGroup;
	    room = defaultRoom;
	    return true;
	}
	catch(Exception e) { // not loaded yet
	}
	String name;
	if(idx < 0)
	  name = userName;
	else
	  name = userName.substring(0,idx).trim();
	try {
	  perm = null;
	  // Only the first line is read, and only when the server reports a positive content length;
	  // it holds backquote-separated pairs of group and flag.
	  gpl = new URL(getCodeBase(), groupListFile).openConnection();
	  if(gpl.getContentLength() > 0) {
	    DataInputStream in = new DataInputStream(gpl.getInputStream());
	    perm = in.readLine().trim();
	    in.close();
	  }
	} catch(Exception e) {
		System.out.println("Error in getting permission list:"+e);
        }
	// Failure when nothing could be read or the line is empty.
	if(perm == null || perm.equals(""))
	  return false;
	StringTokenizer st = new StringTokenizer(perm, "`");
	permissions = new Hashtable();
	ui.applyListColors();
	groupListed=true;
	// A substring test over the whole line, not a match on a single group.
	if(perm.toLowerCase().indexOf(group.toLowerCase()) >= 0)
	  ui.groupChoice.addItem(group);
	else
	  groupListed=false;
	// The default group is added unless it is the current group, or the current group is listed
	// and nopublic is set.
	if( (groupListed && noPublic) ||
	    group.equalsIgnoreCase(Strings.get("gpDefault"))
	    )
	  ;
	else ui.groupChoice.addItem(Strings.get("gpDefault"));
	// Entries come in pairs; a trailing name with no flag returns false with the choice and table
	// partly filled.
	while (st.hasMoreTokens()) {
	  String nm;
          nm = st.nextToken();
	  if(!nm.equalsIgnoreCase(group))
	    if(!nm.equalsIgnoreCase(Strings.get("gpDefault")) )
	      ui.groupChoice.addItem(nm);
	  if(!st.hasMoreTokens())
	     return false;
	  perm = st.nextToken();
	  permissions.put(nm.toLowerCase(), perm);
	}
	// An unlisted group falls back to the default group, whose default room is named after the old
	// group, e.g. "sales" gives "+$<default group>$sales".
	if(groupListed)
	  group = defaultGroup;
	else {
	  group=Strings.get("gpDefault");
	  room = "+$" + group + "$" + defaultGroup;
	  defaultRoom = room;
	  defaultGroup = group;
	}
	ui.selectGroup(0);
	return true;
  }

    /**
     * 3 pixels on each side.
     */
    public Insets insets() {
	return new Insets(INSET, INSET, INSET, INSET);
    }

    /**
     * Logs out only while the proxy thread is alive; the reason is shown either way.
     */
    protected void reportAndLogout(String s) {
	showMessage(s);
	if (connection != null && connection.isAlive()) {
	    logout(Strings.get("msgKickedOut"));
	}
    }

    public long getStopTime() {
	return stopTime;
    }

    public void handleCustomer(String msg) {}

    /**
     * The proxy runs as a thread below normal priority and calls back into this handler; with an
     * empty name nothing is started.
     */
    public void connect(String rm) {
	joinPending = true;
	if (!userName.equals("")) {
	    contactServer();
	    connection = new UserProxy(this, rm, port, server);
	    connection.setPriority(Thread.NORM_PRIORITY-2);
	    connection.setTopic(topic);
	    connection.start();
	}
    }

    /**
     * Sends "logout||name" and any reason as a "say", then marks the proxy finished; the
     * disconnect reset runs only when not already in progress.
     */
    protected void logout(String reason) {
    	if (connection != null) {
    		connection.send("logout||" + userName);
    		if (!reason.equals("")) {
    		    showMessage("$$ " + reason);
    			connection.send("say||" + reason);
    		}
    			showMessage(Strings.get("msgLogout"));
    			connection.finished = true;
    	}
    	if (!logoutInProgress) {
    		onDisconnect();
    	}
    }

    /**
     * Any failure, such as an unreadable URL or a null applet context as in main, is ignored after
     * the message.
     */
    public void connectionFailed() {
	showMessage("server not found, sorry");
	try {
            getAppletContext().showDocument(new URL(Strings.get("rescueURL")));
	} catch (Exception e) {
	}
    }

    public void paint(Graphics g) {
	Dimension d = size();

	g.setColor(Color.lightGray);
	g.draw3DRect(0, 0, d.width - 1, d.height - 1, true);
    }

    /**
     * lag is computed before lastActivity is refreshed; e.g. 10 s of silence gives 18 - 4 = 14,
     * and 45 s gives 0, which logs out.
     */
    public void checkConnection(boolean received) {
	int minutes = 0;
	if (lastActivity == null) {
	    lastActivity = new Date();
	}
	// counts down in steps of 2.5 seconds since the last activity
	int lag = (int) (18 - ((new Date().getTime() - lastActivity.getTime()) / 2500));
	if (received) {
	    lastActivity = new Date();
	}
	if (lag <= 0) {
	    logout("bad connection, automatic logout");
	}

	ui.setStatusLevel(received, lag);
    }

    // checks for spam and also takes this message into account by updating the lastMessageTime field

    public void sendMessage(String message, String commandPrefix, String echo, String targetQual, boolean noInterruptions) {
	long currentTime = new Date().getTime();

	if (message.equals("")) {
	    return;
	}
	if (!echo.equals("")) {
	    showMessage(echo);
	}
	if (commandPrefix.equals("say||")) {
	    showMessage(userName + ": " + message);
	}

	if (!noInterruptions || currentTime - lastMessageTime > SPAM_INTERVAL) {
	    // this is not spam
	    connection.send(commandPrefix + message + targetQual);
	    ui.inputField.setText("");
	}
	else {
	    // this is spam
	    spamCount++;
	    showMessage(Strings.get("msgSpam"));
	}

	if (noInterruptions) {
	    // Updated even when the message was dropped, so rapid typing keeps being dropped; e.g. two
	    // says 500 ms apart drop the second one.
	    lastMessageTime = currentTime;
	}
	// Checked on every send, after the counters change.
	if (spamCount > 3 || filteredCount > 4) {
	   showMessage(Strings.get("msgKickReason")+"abusive behaviour");
	   logout(userName + " " +Strings.get("msgKickedOutSpam"));
	}
	ui.inputField.requestFocus();
    }

    public void watchForIdle() {
	if (connection != null) {
	    connection.watchingIdle = true;
	}
    }

    /**
     * E.g. "foo;bar" stores two words; the array holds at most 100.
     */
    public void parseWordFilter(String p) {
	StringTokenizer st = new StringTokenizer(p, ";");
	int idx = 0;
	while (st.hasMoreTokens()) {
	    filterWords[idx++] = st.nextToken();
	}
	filterWordCount = idx;
    }

    public void beginConnecting() {
	whispering = false;
	connecting = true;
	ui.showLoggedIn();
    }

    // resets the connection state

    public void onDisconnect() {
	if (!logoutInProgress) {
	    logoutInProgress = true;
	    connection = null;
	    connecting = false;
	    joinPending = false;
	    lastActivity = null;
            away = false;
	    ui.showDisconnected();
	}
    }
    
    /**
     * Clearing logoutInProgress lets the next logout or disconnect run its reset.
     */
    public void contactServer() {
	logoutInProgress = false;
	showMessage(Strings.get("msgContactServ"));
	ui.showWaiting();
    }

    public void talkToEveryone() {
	showMessage("You are talking to everyone");
	whispering = false;
	ui.resetInput();
    }

    public void setRoom(String target) {
	room = target;
	group = extractGroup(room);
    }

    public void startWhisper(String name) {
	showMessage("You are now whispering to " + name);
	whispering = true;
	ui.setWhisperColor();
    }

    public void reset() {
	onDisconnect();
    }

    /**
     * Logs in only when init found a name, such as from autologin with username, and no connection
     * is under way.
     */
    public void start() {
	suspended = false;
	stopTime = 0;
	started = true;
	if (!userName.equals(Strings.get("rqTypeHere"))
	    && !connecting && !joinPending) {
	    // Logs in with the name in the field, as the Login button does.
	    requestPermission("");
	}
    }

    public void stop() {
	// getStopTime reports this time, or 0 while running.
	stopTime = new Date().getTime();
	suspended = true;
	watchForIdle();
    }

    /**
     * Drops the prefix character, e.g. "+$main$lobby" gives "$main$lobby" followed by the banner.
     */
    public String getRoomLabel() {
	return room.substring(1, room.length()) + versionBanner; }

    /**
     * E.g. list "a`2 lobby" with room "lobby" and count "3" becomes "a`3 lobby".
     */
    public void setRoomCount(String room, String count) {
	String myChannelList;
	String entry;
	StringTokenizer st = new StringTokenizer(channelList, "`");
	myChannelList = "";
	while (st.hasMoreTokens()) {
	  String n = st.nextToken();
	  // Substring match: every list entry containing the room name is replaced by the count and
	  // the name.
	  if(n.indexOf(room) >= 0)
	    entry = count + " " + room;
	  else
	    entry = n;
	  if(!myChannelList.equals(""))
	    myChannelList += "`";
	  myChannelList += entry;
	}
	channelList = myChannelList;
	ui.setRooms(myChannelList);
    }

    public String getVersionInfo() {
	return versionBanner+"||"+javaVendor+"||"+javaVersion;
    }

    // Applet parameters from name=value arguments, by lower-case name.
    static Hashtable parameters(String[] args) {
	Hashtable params = new Hashtable();
	for (int i = 0; i < args.length; i++) {
	    int eq = args[i].indexOf('=');
	    // Arguments without '=' or starting with it are skipped; the value keeps any later '=',
	    // e.g. "topic=a=b" gives "a=b", and a repeated name overwrites.
	    if (eq > 0) {
		params.put(args[i].substring(0, eq).toLowerCase(), args[i].substring(eq + 1));
	    }
	}
	return params;
    }

    // Standalone start: the name=value arguments are the applet parameters, and the code base is
    // the folder the classes load from, e.g. "ChatClient username=bob autologin=y".
    public static void main(String[] args) {
	final Hashtable params = parameters(args);
	// The location the classes load from serves as both code base and document base.
	final URL codeBase = ChatClient.class.getProtectionDomain().getCodeSource().getLocation();
	ChatClient client = new ChatClient();
	client.setStub(new AppletStub() {
	    public boolean isActive() { return true; }
	    public URL getDocumentBase() { return codeBase; }
	    public URL getCodeBase() { return codeBase; }
	    public String getParameter(String name) { return (String) params.get(name.toLowerCase()); }
	    // With no context, connectionFailed cannot open the rescue URL.
	    public AppletContext getAppletContext() { return null; }
	    public void appletResize(int width, int height) {}
	});
	new ChatFrame(client, Strings.get("InfoChatSite"), false);
	// Called once the frame exists, so the auto-login check runs on the configured name.
	client.start();
    }

}
