/*
 * Builds and drives the AWT chat screen for a ChatClient. The constructor reads applet parameters
 * into colours, fonts and flags. buildLayout places a news ticker, the chat area, an input row and
 * a right panel holding the group choice, room list and user list. The AWT action and handleEvent
 * callbacks turn clicks, list selections and Enter in the input field into calls on the client.
 * setRooms, setUsers, appendMessage and the show methods update the screen from outside. Text
 * written by appendMessage is wrapped, and its latest lines are kept in messageHistory, so the
 * area can be cleared after 100 lines and refilled by setChatText.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

public class ChatPanel extends Panel {

	/**
	 * Owner of the chat state: user actions are forwarded to it, and parameters, images and the
	 * code base come from it.
	 */
	ChatClient client;

	/**
	 * Set in the constructor from applet parameters: each flag is true when its parameter is
	 * absent or equals "y".
	 */
	boolean bottomPanelShown;
	boolean welcomeEnabled;
	boolean rightPanelShown;
	/**
	 * Lets warnBuggyVm print its notice at most once.
	 */
	boolean vmWarningShown = false;

	/**
	 * Polled by askPassword and assigned from outside that loop; volatile, so the polling thread
	 * sees the write.
	 */
	volatile String password = null;

	/**
	 * Non-null only when the backimg parameter named an image; paint draws backgroundImage only in
	 * that case.
	 */
	String backImageName = null;
	Image backgroundImage;

	/**
	 * The int colours here and below are RGB values parsed as hex from applet parameters.
	 */
	int backColor;
	int bottomColor;
	String fontFamily;
	int fontSize;
	int fontStyle;
	int insetsSize;

	/**
	 * Lines appended since the chat area was last refilled; appendMessage clears the area once
	 * this count reaches 100.
	 */
	int messageCount = 0;
	/**
	 * How many of the latest wrapped lines survive a clear and are replayed by setChatText.
	 */
	static final int HISTORY_SIZE = 4;

	BoundedQueue messageHistory;

	String newsFile;
	int textColor;
	int bottomTextColor;
	int whisperColor;
	int newsBackColor;
	int newsOverColor;
	int newsTextColor;
	int listTextColor;
	int listBackColor;
	String newsFontType;

	GridBagLayout mainLayout = new GridBagLayout();
	Panel topPanel = new Panel();
	Panel chatAreaPanel = new Panel();
	Panel inputPanel = new Panel();
	Panel rightPanel = new Panel();
	TextArea chatArea = new TextArea();
	public TextField inputField = new TextField();
	public Choice groupChoice = new Choice();
	List roomList = new List();
	List userList = new List();
	GridBagLayout rightLayout = new GridBagLayout();
	Button helpButton = new Button();
	Button ignoreButton = new Button();
	TextField statusField = new TextField();
	Button floatButton = new Button();
	BorderLayout chatAreaLayout = new BorderLayout();
	Button loginButton = new Button();
	GridBagLayout inputLayout = new GridBagLayout();
	/**
	 * Created in the constructor before buildLayout, which puts it in the Center of the top panel.
	 */
	NewsScroller newsTicker;
	BorderLayout topLayout = new BorderLayout();

	/**
	 * Handles the Float/Dock button and the group choice directly. Button clicks and Enter in the
	 * input field are then dispatched by the label in evt.arg. Enter replaces evt.arg with the
	 * login button's current label, so it runs the same branch as clicking that button. While
	 * client.connecting is set, Enter instead picks a public or private send, depending on
	 * client.whispering.
	 */
	public boolean action(Event evt, Object what) {
		String actionId = (String) evt.arg;
		if (evt.target instanceof Button
				&& (actionId.equals(dockLabel) || actionId.equals(floatLabel))) {
			if (actionId.equals(floatLabel)) {
				floatWindow();
			} else if (actionId.equals(dockLabel)) {
				dock();
			}
			return true;
		}
		if (evt.target.equals(groupChoice) && evt.id == Event.ACTION_EVENT) {
			client.switchGroup(groupChoice.getSelectedItem());
			return true;
		}
		if (evt.target.equals(inputField)) {
			if (evt.id == Event.ACTION_EVENT) {
				evt.arg = loginButton.getLabel();
				if (client.connecting) {
					if (!client.whispering)
						evt.arg = "send publicly";
					else
						evt.arg = "send privately";
					// Text starting with / always takes the public path, where it is routed to
					// handleCommand even while whispering.
					if (inputField.getText().startsWith("/"))
						evt.arg = "send publicly";
				}
			}
		}
		String cmd = "";
		if (evt.target.equals(inputField) && evt.id == Event.ACTION_EVENT) {
			if (inputField.getText() != null) {
				cmd = inputField.getText().trim();
				// Any submitted text clears the client's away flag.
				client.away = false;
			} else
				cmd = "";
			cmd = client.filterText(cmd, 255);
			inputField.setText("");
			inputField.requestFocus();
		}
		if (evt.arg != null) {
			// For button clicks cmd stays empty, because it is only filled from input-field
			// events.
			if (client.isRepeatedMessage(cmd))
				return true;
			if (((String) evt.arg).equals(Strings.get("btHelp"))) {
				client.showHelp("/help");
				return true;
			} else if (((String) evt.arg).equals(Strings.get("btIgnore"))) {
				// Index 0 is the "To All Users" entry that setUsers always puts first, so it
				// cannot be ignored; -1 is no selection, as in the list emptied by a logout.
				if (userList.getSelectedIndex() <= 0) {
					appendMessage("$$ To ignore an user, select his name first");
				} else {
					client.toggleIgnore(getSelectedUser().toLowerCase());
				}
				client.showIgnoredUsers();
				client.talkToEveryone();
				return true;
			} else if (((String) evt.arg).equals(Strings.get("btLogin"))) {
				// Login passes the typed text to requestPermission.
				client.requestPermission(cmd);
				return true;
			} else if (((String) evt.arg).equals("send publicly")) {
				if (cmd.startsWith("/"))
					client.handleCommand(cmd);
				else
					client.say(cmd);
				return true;
			} else if (((String) evt.arg).equals("send privately")) {
				client.whisper(cmd, getSelectedUser());
				return true;
			} else if (((String) evt.arg).equals(Strings.get("btWait"))) {
				// While the button reads Wait..., clicks and Enter are swallowed.
				return true;
			} else if (((String) evt.arg).equals(Strings.get("btLogout"))) {
				client.resetRoom();
				return true;
			}
		}
		return false;
	}
	// Utility function for GridBagLayouts
	public void addToLayout(
		Panel p,
		GridBagLayout layout,
		Component c,
		int x,
		int y,
		int w,
		int h,
		double wx,
		double wy,
		int a,
		int f,
		Insets i,
		int pdx,
		int pdy) {
		// Copies the arguments into fresh constraints: cell x,y, span w by h, weights wx/wy,
		// anchor a, fill f, insets i and internal padding pdx/pdy. Then it adds c to p.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = x;
		gbc.gridy = y;
		gbc.gridwidth = w;
		gbc.gridheight = h;
		gbc.fill = f;
		gbc.ipadx = pdx;
		gbc.ipady = pdy;
		gbc.insets = i;
		gbc.anchor = a;
		gbc.weightx = wx;
		gbc.weighty = wy;
		layout.setConstraints(c, gbc);
		p.add(c);
	}
	/**
	 * Shows level as that many bar characters, so level must lie in 0..20, the length of bars.
	 * Below 7 the bars are red, below 13 yellow, otherwise green. For example, level 10 gives ten
	 * yellow bars.
	 */
	public void setStatusLevel(boolean connected, int level) {
		String bars = "||||||||||||||||||||";
		int statusColor;
		if (level < 7)
			statusColor = 0xff0000;
		else if (level < 13)
			statusColor = 0xffff00;
		else
			statusColor = 0x00ff00;
		statusField.setForeground(new Color(statusColor));
		statusField.setText(bars.substring(0, level));
	}

	public void applyListColors() {
		groupChoice.setBackground(new Color(listBackColor));
		groupChoice.setForeground(new Color(listTextColor));
	}

	/**
	 * Puts msg in the chat area, then replays the kept history lines after it and restarts
	 * messageCount at 0. The loop stops at the first null entry, so toArray must leave a null
	 * after the last message.
	 */
	public void setChatText(String msg) {
		chatArea.setText(msg);
		messageCount = 0;
		String messages[] = messageHistory.toArray();
		int i = 0;
		String msgItem = messages[i++];
		while (msgItem != null) {
			chatArea.appendText(msgItem + "\n");
			msgItem = messages[i++];
		}
	}

	/**
	 * Each numeric setting falls back to its default when the parameter is missing or unparsable,
	 * because parseInt throws on null or bad text. Sizes are decimal and colours hex, so
	 * textcolor=ff0000 gives red.
	 */
	public ChatPanel(ChatClient clientI) {
		messageHistory = new BoundedQueue(HISTORY_SIZE);
		client = clientI;
		fontFamily = client.getParameter("fonttype");
		if (fontFamily == null)
			fontFamily = "Helvetica";
		try {
			fontSize =
				Integer.parseInt(client.getParameter("fontsize"), 10);
		} catch (Exception ex) {
			fontSize = 11;
		}
		try {
			insetsSize =
				Integer.parseInt(client.getParameter("insets"), 10);
		} catch (Exception ex) {
			insetsSize = 2;
		}
		try {
			fontStyle = Integer.parseInt(client.getParameter("fontstyle"), 10);
		} catch (Exception ex) {
			fontStyle = 0;
		}
		try {
			textColor = Integer.parseInt(client.getParameter("textcolor"), 16);
		} catch (Exception ex) {
			textColor = 0;
		}
		try {
			backColor = Integer.parseInt(client.getParameter("backcolor"), 16);
		} catch (Exception ex) {
			backColor = 0xccffff;
		}
		try {
			whisperColor =
				Integer.parseInt(client.getParameter("whispercolor"), 16);
		} catch (Exception ex) {
			whisperColor = 0xff0000;
		}
		try {
			listTextColor =
				Integer.parseInt(client.getParameter("listtextcolor"), 16);
		} catch (Exception ex) {
			listTextColor = 0xffffcc;
		}
		try {
			listBackColor =
				Integer.parseInt(client.getParameter("listbackcolor"), 16);
		} catch (Exception ex) {
			listBackColor = 0x000099;
		}
		try {
			bottomColor =
				Integer.parseInt(client.getParameter("bottomcolor"), 16);
		} catch (Exception ex) {
			bottomColor = 0xe3c7a3;
		}
		try {
			bottomTextColor =
				Integer.parseInt(client.getParameter("bottomtextcolor"), 16);
		} catch (Exception ex) {
			bottomTextColor = 0;
		}
		try {
			newsTextColor =
				Integer.parseInt(client.getParameter("newstextcolor"), 16);
		} catch (Exception ex) {
			newsTextColor = 0xffff00;
		}
		try {
			newsBackColor =
				Integer.parseInt(client.getParameter("newsbackcolor"), 16);
		} catch (Exception ex) {
			newsBackColor = 0;
		}
		try {
			newsOverColor =
				Integer.parseInt(client.getParameter("newsovercolor"), 16);
		} catch (Exception ex) {
			newsOverColor = 0x00ff00;
		}
		newsFontType = client.getParameter("newsfonttype");
		if (newsFontType == null)
			newsFontType = "Helvetica";
		// A panel is shown when its parameter is absent or exactly y; any other value hides it.
		rightPanelShown = (client.getParameter("rightpanel") == null);
		if (!rightPanelShown)
			rightPanelShown = (client.getParameter("rightpanel").equals("y"));
		bottomPanelShown = (client.getParameter("bottompanel") == null);
		if (!bottomPanelShown)
			bottomPanelShown =
				(client.getParameter("bottompanel").equals("y"));
		welcomeEnabled = (client.getParameter("welcomemsg") == null);
		if (!welcomeEnabled)
			welcomeEnabled = (client.getParameter("welcomemsg").equals("y"));
		newsFile = client.getParameter("news");
		// A missing or empty news parameter falls back to news.txt, which the ticker is given
		// together with the code base.
		if (newsFile == null || newsFile.equals(""))
			newsFile = "news.txt";
		backImageName = client.getParameter("backimg");
		if (backImageName != null) {
			// The image is looked up relative to the code base. On an exception the name is
			// cleared, so paint skips the image.
			try {
				backgroundImage =
					client.getImage(client.getCodeBase(), backImageName);
			} catch (Exception e) {
				appendMessage(
					"pic file "
						+ client.getCodeBase()
						+ backImageName
						+ " not found");
				backImageName = null;
			}
		}
		setFont(new Font("Dialog", Font.PLAIN, 12));
		setLayout(new BorderLayout(0, 0));
		setBackground(new Color(client.backgroundColor));
		newsTicker =
			new NewsScroller(client, client.getCodeBase(), newsFile);
		// The ticker is given parallel one-element arrays: one link, the target "up" and the
		// welcome headline.
		try {
			URL[] linksURL = new URL[1];
			linksURL[0] = new URL("http://www.parlortalk.example");
			newsTicker.setLinks(linksURL);
		} catch (MalformedURLException mfe) {
		}
		String[] targetsString = new String[1];
		targetsString[0] = "up";
		newsTicker.setTargets(targetsString);
		String[] headlinesString = new String[1];
		headlinesString[0] = Strings.get("txtWelcome");
		newsTicker.setHeadlines(headlinesString);
		newsTicker.setHighlightColor(new Color(newsOverColor));
		newsTicker.setForeground(new Color(newsTextColor));
		newsTicker.setBackground(new Color(newsBackColor));
		newsTicker.setFont(new Font(newsFontType, Font.BOLD, 12));
		// Layout failures are printed, not thrown, so the styling below still runs.
		try {
			buildLayout();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		userList.setFont(new Font("Helvetica", Font.BOLD, 11));
		userList.setForeground(new Color(listTextColor));
		userList.setBackground(new Color(listBackColor));
		roomList.setFont(new Font("Helvetica", Font.BOLD, 11));
		roomList.setForeground(new Color(listTextColor));
		roomList.setBackground(new Color(listBackColor));
		inputField.setForeground(new Color(bottomTextColor));
		inputField.setBackground(new Color(bottomColor));
		inputField.setFont(new Font(fontFamily, Font.BOLD, fontSize));
		chatArea.setEditable(false);
		chatArea.setBackground(new Color(backColor));
		chatArea.setForeground(new Color(textColor));
		chatArea.setFont(new Font(fontFamily, fontStyle, fontSize));
		floatButton.setFont(new Font("Helvetica", Font.PLAIN, 9));
		statusField.setFont(new Font("Helvetica", Font.BOLD, 9));
		statusField.setForeground(new Color(0x00ff00));
		statusField.setBackground(new Color(0x000000));
		applyListColors();
	}
	/**
	 * Lays the panel out on a 10-column grid. The top bar spans row 0. The chat area takes columns
	 * 0-5 of rows 1-8 with 0.6 of the spare width, the right panel takes columns 6-9 with 0.4, and
	 * the input row sits at row 9. The input and right panels are added only when their flags are
	 * set.
	 */
	private void buildLayout() throws Exception {
		setLayout(mainLayout);
		resize(604, 459);
		inputPanel.setLayout(inputLayout);
		chatAreaPanel.setLayout(chatAreaLayout);
		topPanel.setLayout(topLayout);
		chatArea.setText("");
		inputField.setText("");
		rightPanel.setLayout(rightLayout);
		helpButton.setLabel(Strings.get("btHelp"));
		ignoreButton.setLabel(Strings.get("btIgnore"));
		statusField.setText("||||||||||||||||||||||||");
		floatButton.setLabel(Strings.get("btFloat"));
		loginButton.setLabel(Strings.get("btLogin"));
		addToLayout(
			this,
			mainLayout,
			topPanel,
			0,
			0,
			10,
			1,
			1.0,
			0.0,
			GridBagConstraints.NORTHWEST,
			GridBagConstraints.BOTH,
			new Insets(0, 0, 0, 0),
			559,
			0);
		// A negative internal padding of -108 narrows the chat area's minimum width.
		addToLayout(
			this,
			mainLayout,
			chatAreaPanel,
			0,
			1,
			6,
			8,
			0.6,
			0.8,
			GridBagConstraints.NORTHWEST,
			GridBagConstraints.BOTH,
			new Insets(5, 5, 5, 0),
			-108,
			0);
		if (bottomPanelShown)
			addToLayout(
				this,
				mainLayout,
				inputPanel,
				0,
				9,
				10,
				1,
				1.0,
				0.0,
				GridBagConstraints.NORTHWEST,
				GridBagConstraints.BOTH,
				new Insets(0, 5, 0, 5),
				0,
				0);
		if (rightPanelShown)
			addToLayout(
				this,
				mainLayout,
				rightPanel,
				6,
				1,
				4,
				8,
				0.4,
				0.8,
				GridBagConstraints.NORTHWEST,
				GridBagConstraints.BOTH,
				new Insets(5, 5, 5, 5),
				0,
				0);
		// The float button, news ticker and status field fill the top bar's West, Center and East.
		topPanel.add("West", floatButton);
		topPanel.add("Center", newsTicker);
		topPanel.add("East", statusField);
		chatAreaPanel.add("Center", chatArea);
		addToLayout(
			inputPanel,
			inputLayout,
			inputField,
			0,
			0,
			7,
			1,
			0.7,
			0.0,
			GridBagConstraints.NORTHWEST,
			GridBagConstraints.BOTH,
			new Insets(0, 0, 0, 0),
			0,
			0);
		addToLayout(
			inputPanel,
			inputLayout,
			loginButton,
			7,
			0,
			3,
			1,
			0.0,
			0.0,
			GridBagConstraints.CENTER,
			GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0),
			52,
			0);
		// Right panel rows: group choice in row 0, room list in row 1, user list in rows 2-6 with
		// the largest vertical weight, then Ignore and Help side by side in row 7.
		addToLayout(
			rightPanel,
			rightLayout,
			userList,
			0,
			2,
			2,
			5,
			1.0,
			2.5,
			GridBagConstraints.NORTHWEST,
			GridBagConstraints.BOTH,
			new Insets(0, 0, 0, 0),
			0,
			0);
		addToLayout(
			rightPanel,
			rightLayout,
			roomList,
			0,
			1,
			2,
			1,
			1.0,
			1.5,
			GridBagConstraints.NORTHWEST,
			GridBagConstraints.BOTH,
			new Insets(0, 0, 0, 0),
			0,
			0);
		addToLayout(
			rightPanel,
			rightLayout,
			groupChoice,
			0,
			0,
			2,
			1,
			1.0,
			0.0,
			GridBagConstraints.NORTHWEST,
			GridBagConstraints.BOTH,
			new Insets(0, 0, 0, 0),
			0,
			0);
		addToLayout(
			rightPanel,
			rightLayout,
			helpButton,
			1,
			7,
			1,
			1,
			1.0,
			0.0,
			GridBagConstraints.NORTHWEST,
			GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0),
			0,
			0);
		addToLayout(
			rightPanel,
			rightLayout,
			ignoreButton,
			0,
			7,
			1,
			1,
			1.0,
			0.0,
			GridBagConstraints.NORTHWEST,
			GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0),
			0,
			0);
	}

	/**
	 * Read once when the class loads; action compares the clicked button's label with these to
	 * choose float or dock.
	 */
	static String floatLabel = Strings.get("btFloat");
	static String dockLabel = Strings.get("btDock");

	/**
	 * Each float makes a new ChatFrame in client.floatingFrame, disposing any previous one.
	 */
	public void floatWindow() {
		client.topBar.setTitle("Applet is Floating");
		client.topBar.setBackground(Color.gray);
		floatButton.setLabel(dockLabel);
		if (client.floatingFrame != null) {
			client.floatingFrame.dispose();
			client.floatingFrame = null;
		}
		client.floatingFrame =
			new ChatFrame(client, Strings.get("InfoChatSite"), true);

		System.out.println("This message avoids IE4 to freeze!");
		client.floatingFrame.requestFocus();
		client.floatingFrame.show();

	}

	/**
	 * Requires a prior floatWindow, since it hides and empties client.floatingFrame. client.panel
	 * then goes back into the client's Center area. javaVersion needs at least 3 characters for
	 * the check.
	 */
	public void dock() {
		client.topBar.setTitle(Strings.get("InfoChatSite"));
		client.topBar.setBackground(Color.blue.darker().darker());
		client.floatingFrame.hide();
		floatButton.setLabel(floatLabel);
		// The panel is taken out of the floating frame and then added back to the client's Center
		// area.
		client.floatingFrame.remove(client.panel);
		System.out.println("?");
		// invalidate is skipped when the version starts with 1.0; validate still lays out the
		// client again in both cases.
		if (!ChatClient.javaVersion.substring(0, 3).equals("1.0"))
			client.invalidate();
		client.add("Center", client.panel);
		client.validate();
	}
	// Wraps lines wider than the text area at punctuation or spaces,
	// indenting the continuation lines.
	public void appendMessage(String str) {
		// The wrap width is the area's width less 20 pixels. A width under 10, as before the area
		// is laid out, falls back to 400.
		int width = chatArea.size().width - 20;
		if (width < 10)
			width = 400;
		String allLines = str;
		String cutLine;
		String indent = "     ";
		int prevCut = 0;
		// Holding the chatArea lock stops concurrent callers from interleaving wrapped pieces or
		// racing on messageCount and the history.
		synchronized (chatArea) {
			// After 100 lines the area is cleared and refilled with the notice plus the last
			// HISTORY_SIZE lines.
			if (messageCount >= 100) {
				setChatText(Strings.get("msgTextBoxCleaned") + "\n");
			}
			FontMetrics fm = getFontMetrics(chatArea.getFont());
			// Each pass emits one piece of a line that is too wide. The scan leaves cut one index
			// past the first prefix length whose width is not under width, or stops at length-1.
			// cut then backs up to the nearest , ; ? ! or space. If none lies after prevCut, it
			// returns to that hard limit.
			while (fm.stringWidth(allLines) > width) {
				int cut = 1;
				while (cut < allLines.length() - 1
					&& fm.stringWidth(allLines.substring(0, cut++))
						< width);
				int maxcut = cut;
				while (cut > prevCut
					&& ",;?! ".indexOf(allLines.substring(cut, cut + 1))
						< 0)
					cut--;
				if (cut == prevCut)
					cut = maxcut;
				// The piece keeps its break character. The rest gets a five-space prefix, and
				// prevCut becomes the indent length, so the next back-up never breaks inside the
				// indent.
				cutLine = allLines.substring(0, cut + 1);
				chatArea.appendText(cutLine + "\n");
				messageHistory.push(cutLine);
				allLines = indent + allLines.substring(cut + 1, allLines.length());
				prevCut = indent.length();
				messageCount++;
			}
			// The last piece fits; it is written, stored and counted like the others.
			chatArea.appendText(allLines + "\n");
			messageHistory.push(allLines);
			messageCount++;
		}
	}

	/**
	 * Rebuilds a channel key from the displayed room name. It drops everything up to the first
	 * space, then inserts $group$ after the first character, so +waitingroom with group PUBLIC
	 * gives +$PUBLIC$waitingroom. With no selection the null item throws, and client.room is
	 * returned after the VM warning.
	 */
	public String getSelectedChannelKey() {
		String result = "";
		try {
			result = roomList.getSelectedItem();
			int space = result.indexOf(" ");
			result = result.substring(space + 1);
			result =
				result.substring(0, 1)
					+ "$"
					+ client.group
					+ "$"
					+ result.substring(1);
		} catch (Exception ex) {
			warnBuggyVm();
			result = client.room;
		}
		return result;
	}

	public String getSelectedUser() {
		return (userList.getSelectedItem());
	}

	/**
	 * Selecting index 0, the To All Users entry, ends whispering; any other entry starts a whisper
	 * to that name. Picking a room joins the key built by getSelectedChannelKey.
	 */
	public boolean handleEvent(Event evt) {
		if (evt.id == Event.LIST_SELECT && evt.target.equals(userList)) {
			if (userList.getSelectedIndex() == 0)
				client.talkToEveryone();
			else
				client.startWhisper(getSelectedUser());
			inputField.requestFocus();
			return true;
		} else if (evt.id == Event.LIST_SELECT && evt.target.equals(roomList)) {
			client.joinRoom(getSelectedChannelKey());
			return true;
		} else {
			return super.handleEvent(evt);
		}
	}
	/**
	 * A uniform border taken from the insets parameter, 2 by default.
	 */
	public Insets insets() {
		return new Insets(insetsSize, insetsSize, insetsSize, insetsSize);
	}




	/**
	 * Builds the layout without a client, so no parameters, colours or news ticker are set up;
	 * failures are printed.
	 */
	public ChatPanel() {
		try {
			buildLayout();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Draws a light grey raised border, then the background image at the top left if one was
	 * named.
	 */
	public void paint(Graphics g) {
		java.awt.Dimension s = size();
		g.setColor(Color.lightGray);
		g.draw3DRect(0, 0, s.width - 2, s.height - 2, true);
		if (backImageName != null)
			g.drawImage(backgroundImage, 0, 0, this);
	}

	/**
	 * Tokens are split on backticks and lowercased. Only tokens containing $group$ for the current
	 * group are listed, with that part cut out, so +$public$main shows as +main. The last listed
	 * room whose text contains the current room name is selected, otherwise the first.
	 */
	public void setRooms(String room_group_hostIP_pairs) {
		int index = 0;
		int selected = 0;
		StringTokenizer st;
		String rName;
		String iName;
		String group = "$" + client.group.toLowerCase() + "$";
		int groupAt = -1;
		String selName = client.room.toLowerCase();

		clearRooms();
		st = new StringTokenizer(room_group_hostIP_pairs, "`");
		while (st.hasMoreTokens()) {
			iName = st.nextToken().toLowerCase();
			groupAt = iName.indexOf(group);
			if (groupAt >= 0) { // room
				if (iName.indexOf(selName) >= 0)
					selected = index;
				rName =
					iName.substring(0, groupAt)
						+ iName.substring(groupAt + client.group.length() + 2);
				index++;
				roomList.addItem(rName);
			}
		}
		selectRoom(selected);
	}

	/**
	 * Rebuilds the list behind the fixed To All Users entry at index 0, so each user's index is
	 * its token position plus one. The previously selected name is selected again on an exact
	 * match; otherwise To All Users is selected.
	 */
	public void setUsers(String users) {
		int index = 0;
		StringTokenizer st;
		int selected = 0;
		String selName = getSelectedUser();
		if (selName == null)
			selName = "";
		clearUsers();
		userList.addItem(Strings.get("ToAllUsers"));
		st = new StringTokenizer(users, "`");
		while (st.hasMoreTokens()) {
			String iName = st.nextToken();
			index++;
			if (iName.equals(selName))
				selected = index;
			userList.addItem(iName);
		}
		selectUser(selected);
	}

	/**
	 * These selection and clearing helpers turn any AWT exception into the one-time VM warning
	 * instead of failing.
	 */
	public void selectGroup(int index) {
		try {
			groupChoice.select(index);
		} catch (Exception ex) {
			warnBuggyVm();
		}
	}

	public void selectRoom(int index) {
		try {
			roomList.select(index);
		} catch (Exception ex) {
			warnBuggyVm();
		}
	}

	public void selectUser(int index) {
		try {
			// Selecting in an empty list leaves a selection with no item, which setUsers would
			// throw on, so an emptied list stays unselected.
			if (index < userList.getItemCount())
				userList.select(index);
		} catch (Exception ex) {
			warnBuggyVm();
		}
	}

	public void clearRooms() {
		try {
			roomList.clear();
		} catch (Exception ex) {
			warnBuggyVm();
		}
	}

	public void clearUsers() {
		try {
			userList.clear();
		} catch (Exception ex) {
			warnBuggyVm();
		}
	}

	// Blocks until the password dialog has set the password.
	public String askPassword() {
		// Cleared first, so a password from an earlier prompt is not returned. The loop polls
		// every 200 ms, with no timeout, until another thread sets password.
		password = null;
		PasswordDialog pd = new PasswordDialog("Enter your password");
		pd.setOwner(this);
		pd.show();
		while (password == null)
			try {
				Thread.sleep(200);
			} catch (Exception ex) {
			}
		return password;
	}

	public void warnBuggyVm() {
		if (!vmWarningShown) {
			vmWarningShown = true;
			appendMessage("$$ Your web browser has a buggy java VM");
			appendMessage("$$ you should upgrade to a newer version now!");
		}
	}

	/**
	 * With the button relabelled Logout, the next click or Enter takes the logout branch in
	 * action; group switching is enabled.
	 */
	public void showLoggedIn() {
		loginButton.setLabel(Strings.get("btLogout"));
		inputField.requestFocus();
		groupChoice.enable();
	}

	/**
	 * Returns the screen to its logged-out state: both lists are emptied, the button reads Login
	 * and the group choice is disabled. When welcomemsg is on, it also adds the instructions and
	 * puts the prompt text in the input field.
	 */
	public void showDisconnected() {
		inputField.setForeground(new Color(bottomTextColor));
		clearUsers();
		clearRooms();
		statusField.setText("not connected");
		loginButton.setLabel(Strings.get("btLogin"));
		groupChoice.disable();
		if (welcomeEnabled) {
			appendMessage("");
			appendMessage("Welcome to ParlorTalk!");
			appendMessage(
				"Click on the input box at the left of the Login button.");
			appendMessage("Delete the words YOUR NAME HERE.");
			appendMessage(
				"Type in your name, then hit enter to start chatting!");
			appendMessage("");
			inputField.setText(Strings.get("rqTypeHere"));
		}
	}

	public void showWaiting() {
		loginButton.setLabel(Strings.get("btWait"));
	}

	/**
	 * Input text shows in whisperColor while whispering; resetInput restores the normal colour and
	 * selects To All Users.
	 */
	public void setWhisperColor() {
		inputField.setForeground(new Color(whisperColor));
	}

	public void resetInput() {
		selectUser(0);
		inputField.setForeground(new Color(bottomTextColor));
	}
}
