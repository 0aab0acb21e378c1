/*
 * ChatServer: a small working replacement for the chat server that the client talks to, which
 * can't be had. It speaks the client's line protocol (../shared/chat-protocol.md): it keeps its
 * users with their rooms and groups, relays their lines and answers from that state.
 *
 * Start: java -cp target/classes ChatServer [port=7218] [password=ADMINPASSWORD]
 *                                           [version=v1.2.3] [log=chatserver.log]
 * Without a password nobody gets the admin status.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

public class ChatServer extends Thread {

	// lines that only the administrator may send
	static final String ADMIN_ONLY = " setpass kick broadcast groupcast restart stop ";

	ServerSocket listener;
	String password;
	String version;
	String logFile;
	StringBuffer log = new StringBuffer();
	Vector users = new Vector();
	Vector rooms = new Vector();

	static class Room {
		String key, topic, password;

		Room(String key, String topic) {
			this.key = key;
			this.topic = topic;
		}
	}

	/* One connection: reads its lines and hands them to the server. */
	class User extends Thread {
		Socket socket;
		BufferedReader in;
		Writer out;
		String name, page;
		Room room;
		boolean admin;
		// passwords given for rooms, used by the next join of that room
		Hashtable passwords = new Hashtable();

		User(Socket s) throws Exception {
			socket = s;
			in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
			out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), "ISO-8859-1"));
		}

		public void run() {
			try {
				String line;
				while ((line = in.readLine()) != null && handle(this, line))
					;
			} catch (Exception e) {
			}
			leave(this);
		}

		synchronized void send(String line) {
			try {
				out.write(line + "\n");
				out.flush();
			} catch (Exception e) {
			}
		}

		void close() {
			try {
				socket.close();
			} catch (Exception e) {
			}
		}
	}

	ChatServer(int port, String password, String version, String logFile) throws Exception {
		listener = new ServerSocket(port);
		this.password = password;
		this.version = version;
		this.logFile = logFile;
	}

	public void run() {
		try {
			while (true) {
				User u = new User(listener.accept());
				synchronized (this) {
					users.addElement(u);
				}
				u.start();
			}
		} catch (Exception e) {
			// the listener was closed by stop
		}
	}

	/* Fields of a line, split at "||"; missing ones are empty. */
	static String[] fields(String line) {
		String[] f = line.split("\\|\\|", -1);
		String[] all = {"", "", "", ""};
		System.arraycopy(f, 0, all, 0, Math.min(f.length, all.length));
		return all;
	}

	/* The group of a room key such as "+$PUBLIC$Main", in lower case. */
	static String group(String key) {
		int a = key.indexOf('$'), b = key.indexOf('$', a + 1);
		return a < 0 || b < 0 ? "" : key.substring(a + 1, b).toLowerCase();
	}

	/* Handles one line of a user; false ends the connection. */
	synchronized boolean handle(User u, String line) {
		String[] f = fields(line);
		String cmd = f[0];
		if (line.equals("i"))
			u.send("o");
		else if (cmd.equals("version"))
			u.send("version||" + version);
		else if (cmd.equals("login"))
			login(u, f[1], f[2]);
		else if (cmd.equals("logout")) {
			u.send("acklogout");
			return false;
		} else if (u.name == null)
			; // nothing else before the log-in
		else if (cmd.equals("admin")) {
			u.admin = password != null && password.equals(f[1]);
			u.send("admin||" + (u.admin ? "ok" : "no"));
		} else if (ADMIN_ONLY.indexOf(" " + cmd + " ") >= 0 && !u.admin)
			u.send("msg||$$ " + cmd + " is refused: you are not the administrator");
		else if (cmd.equals("channel"))
			join(u, f[1], f[3]);
		else if (cmd.equals("pass"))
			u.passwords.put(f[2].toLowerCase(), f[1]);
		else if (cmd.equals("say")) {
			log.append(line).append('\n');
			toRoom(u.room, u, "say||" + u.name + ": " + f[1] + "||" + u.name);
		}
		else if (cmd.equals("whisper"))
			toUser(u, f[2], "whisper||" + u.name + "->(" + f[2] + "): " + f[1] + "||" + u.name);
		else if (cmd.equals("pager"))
			toUser(u, f[2], "pager||" + u.name + "||" + f[1]);
		else if (cmd.equals("ping"))
			toUser(u, f[2], "ping||" + u.name);
		else if (cmd.equals("pong"))
			toUser(u, f[2], "pong||" + f[1]);
		else if (cmd.equals("nick"))
			nick(u, f[1]);
		else if (cmd.equals("whois")) {
			User v = find(f[1]);
			u.send("msg||$$ " + (v == null ? "Nobody is called " + f[1]
					: v.name + " is in the room " + v.room.key + ", from the page " + v.page));
		} else if (cmd.equals("flush"))
			flush(u);
		else if (cmd.equals("setpass")) {
			u.room.password = f[1].equals("") ? null : f[1];
			u.send("msg||$$ The password of the room " + u.room.key + (f[1].equals("") ? " is removed" : " is set"));
		} else if (cmd.equals("kick"))
			toUser(u, f[2], "kick||" + f[1]);
		else if (cmd.equals("broadcast") || cmd.equals("groupcast")) {
			String sent = f[2].equals("kick") ? "kick||" + f[1] : "say||" + f[1] + "||server";
			log.append(sent).append('\n');
			for (int i = 0; i < users.size(); i++) {
				User v = (User) users.elementAt(i);
				if (v.name != null && (f[2].equals("kick") ? v != u
						: cmd.equals("broadcast") || v.room != null && group(v.room.key).equals(group(u.room.key))))
					v.send(sent);
			}
		} else if (cmd.equals("restart"))
			restart();
		else if (cmd.equals("stop")) {
			restart();
			try {
				listener.close();
			} catch (Exception e) {
			}
		}
		return true;
	}

	void login(User u, String name, String page) {
		u.send("nick||" + name);
		if (find(name) != null) {
			u.send("deniedlogin");
			u.send("$$ The name " + name + " is already in use, please choose another one.");
			return;
		}
		u.name = name;
		u.page = page;
		u.send("acklogin");
		u.send("msg||$$ Welcome " + name + "! " + count(null) + " users are chatting.");
		for (int i = 0; i < users.size(); i++) {
			User v = (User) users.elementAt(i);
			if (v != u && v.name != null)
				v.send("login||" + name + "||" + name + " has joined");
		}
	}

	/* Moves a user into a room, creating it if new; password rooms need the right password. */
	void join(User u, String key, String topic) {
		Room r = room(key);
		if (r != null && r.password != null && r != u.room) {
			Object given = u.passwords.remove(r.key.toLowerCase());
			if (given == null) {
				u.send("pass||?||" + r.key);
				return;
			}
			if (!given.equals(r.password)) {
				u.send("pass||no");
				u.send("join||" + (u.room == null ? "" : u.room.key));
				return;
			}
			u.send("pass||ok");
		}
		if (r == null) {
			r = new Room(key, topic);
			rooms.addElement(r);
		}
		Room old = u.room;
		u.room = r;
		u.send("topic||" + r.topic);
		if (old != null && old != r)
			list(old);
		list(r);
		String entries = "";
		for (int i = 0; i < rooms.size(); i++) {
			Room g = (Room) rooms.elementAt(i);
			if (group(g.key).equals(group(r.key)))
				entries += (entries.equals("") ? "" : "`") + count(g) + " " + g.key;
		}
		u.send("channel||" + entries);
		if (old != r) {
			counts(u, old);
			counts(u, r);
		}
	}

	/* A user leaves: by logout, a closed connection, or restart. */
	synchronized void leave(User u) {
		u.close();
		if (!users.removeElement(u) || u.name == null || u.room == null)
			return;
		Room r = u.room;
		u.room = null;
		list(r);
		toRoom(r, u, "logout||" + u.name + "||" + u.name + " has left");
		counts(u, r);
	}

	void nick(User u, String name) {
		if (name.equals("") || find(name) != null)
			u.send("msg||$$ The name " + name + " is already in use.");
		else {
			u.name = name;
			u.send("nick||" + name);
			if (u.room != null)
				list(u.room);
		}
	}

	void flush(User u) {
		try {
			FileWriter w = new FileWriter(logFile, true);
			w.write(log.toString());
			w.close();
			log.setLength(0);
			u.send("flush||$$ The log is flushed to " + logFile);
		} catch (Exception e) {
			u.send("flush||$$ The log could not be flushed: " + e);
		}
	}

	/* Sends die to every user, closes them all and forgets the rooms. */
	void restart() {
		while (users.size() > 0) {
			User v = (User) users.elementAt(0);
			users.removeElementAt(0);
			v.send("die");
			v.close();
		}
		rooms.removeAllElements();
	}

	User find(String name) {
		for (int i = 0; i < users.size(); i++) {
			User v = (User) users.elementAt(i);
			if (v.name != null && v.name.equalsIgnoreCase(name))
				return v;
		}
		return null;
	}

	Room room(String key) {
		for (int i = 0; i < rooms.size(); i++)
			if (((Room) rooms.elementAt(i)).key.equalsIgnoreCase(key))
				return (Room) rooms.elementAt(i);
		return null;
	}

	/* Users in a room, or all logged-in users for null. */
	int count(Room r) {
		int n = 0;
		for (int i = 0; i < users.size(); i++) {
			User v = (User) users.elementAt(i);
			if (v.name != null && (r == null || v.room == r))
				n++;
		}
		return n;
	}

	void toRoom(Room r, User from, String line) {
		for (int i = 0; i < users.size(); i++) {
			User v = (User) users.elementAt(i);
			if (v != from && v.room == r)
				v.send(line);
		}
	}

	void toUser(User from, String to, String line) {
		User v = find(to);
		if (v == null)
			from.send("msg||$$ " + to + " is not logged in.");
		else {
			log.append(line).append('\n');
			v.send(line);
		}
	}

	/* The names in a room to everyone in it. */
	void list(Room r) {
		String names = "";
		for (int i = 0; i < users.size(); i++) {
			User v = (User) users.elementAt(i);
			if (v.room == r)
				names += (names.equals("") ? "" : "`") + v.name;
		}
		toRoom(r, null, "list||" + names);
	}

	/* The new count of a room to the others in its group. */
	void counts(User u, Room r) {
		if (r == null)
			return;
		String line = "nbusr||" + r.key + "||" + count(r);
		for (int i = 0; i < users.size(); i++) {
			User v = (User) users.elementAt(i);
			if (v != u && v.room != null && group(v.room.key).equals(group(r.key)))
				v.send(line);
		}
	}

	public static void main(String[] args) throws Exception {
		Hashtable p = new Hashtable();
		for (int i = 0; i < args.length; i++)
			if (args[i].indexOf('=') > 0)
				p.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
		int port = Integer.parseInt((String) (p.containsKey("port") ? p.get("port") : "7218"));
		String version = (String) (p.containsKey("version") ? p.get("version") : "v1.2.3");
		String logFile = (String) (p.containsKey("log") ? p.get("log") : "chatserver.log");
		new ChatServer(port, (String) p.get("password"), version, logFile).start();
		System.out.println("ChatServer on port " + port + ", version " + version);
	}
}
