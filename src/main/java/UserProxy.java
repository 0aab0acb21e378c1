/*
 * Runs one chat session as a thread: it connects to the server, starts a NetReader and a
 * SocketWriter, performs the version, login and channel handshake, then passes each received line
 * to the client until the session ends. Every reply arrives through waitReply, which polls the
 * reader's queue, sends pings, drops control lines and matches an expected keyword. The finished,
 * lastError, closing and closed flags are shared by these paths so that disconnect and close tear
 * the session down once.
 */
import java.net.Socket;
import java.util.Date;

public class UserProxy extends Thread
	{

	protected boolean finished;
	protected boolean debug, watchingIdle;
	protected String channel = null;
	protected boolean closing;
	protected boolean closed;
	protected Exception lastError;
	protected String serverHost;
	protected String serverIp;
	protected boolean loggedOut;
	/**
	 * Read timer in milliseconds; waitReply sends a ping each time a quarter of it (5000 ms at
	 * 20000) passes without a received line.
	 */
	protected final int timeout; // milliseconds of read timer timeout
	protected NetReader reader;
	protected SocketWriter writer;
	protected int basePort;
	protected ChatHandler client = null;
	protected int port;
	protected Object lock;
	protected Socket socket = null;
	protected String topic = "";

	protected static final int REPLY_TIMEOUT = 60000;


	protected void logoutIfIdle()
		{
		// Only for a stopped applet whose stop time is more than 5000 ms old; clearing
		// watchingIdle after the logout keeps it from being sent again on the next waitReply pass.
		if ( client.isStopped() && client.runsAsApplet() && ((new Date()).getTime() - client.getStopTime()) > 5000)
			{
			send("logout||"+client.getName()+" has surfed to another web page");
			watchingIdle=false;
			}
		}

	protected void disconnect()
		{
		finished = true;
		if (closing == false)
			{
			closing = true; client.showMessage("Closing connection ...");
			if (!loggedOut)
				{
				if (writer != null)
					writer.writeLine("logout||killed");
				// Half a second lets the writer thread send the logout before close shuts it down.
				pause(500);
				}
			client.showMessage("logged out");
			close("");
			}
		}

	protected void debug(String s)
		{
		if (debug)
			client.showMessage(this+s);
		}

	protected void sendChannel(String channel, String topic)
		{
        send("channel||" + channel + "||" + client.getName() + "||"+topic);
        client.setRoom(channel);
        client.setRoomCount(channel,"x");
		}

	/******* constructor **********/

	UserProxy(ChatClient f, String chan, int p, String hostName)
		{
		watchingIdle = true;
		debug = true;
		lock = new Object();
		timeout = 20000;
		serverIp = "0.0.0.0";
		client = f;
		finished = false;
		channel = chan;
		this.port = p;
		basePort = port;
		serverHost = hostName;
		if (serverHost == null) serverHost = "";
		if (serverHost.equals("")) serverHost="127.0.0.1";
		}


	protected void send(String s)
		{
		try
			{
         if (writer == null) return;
			writer.queueLine(s);
			}
		catch (Exception e)
			{
			client.showMessage(e.toString());
			lastError = e;
			finished = true;
			}
		}

	protected void pause(int ms)
		{
		try
			{Thread.sleep(ms);}
		catch (Exception e)
			{return;}
		}

	/*************** run ********************/
	public void run()
		{
		int step = 0, maxStep = 3;
		String str;
		finished = false;
		client.showMessage(Strings.get("msgContactingServ")+" "+serverHost);

        port = basePort;
		// Tries up to three consecutive ports; with basePort 5000 it tries 5000, 5001 and 5002
		// before giving up.
		while (socket == null && step < maxStep)
			{
			try
				{
				socket = new Socket(serverHost, port);
				}
			catch(Exception e)
				{
				client.showMessage(Strings.get("noContServer"));
				socket = null; step++;
				port ++;
				}
			}

		if (step >= maxStep)
			{
			client.showMessage(Strings.get("noConn2Server"));
			client.reset(); client.connectionFailed();
			finished = true;lastError = new Exception(
			   Strings.get("noConn2Server"));
			stop(); return;
			}

		// at this point the socket is fine

		serverIp=socket.getInetAddress().getHostAddress();
		// serverIp must be set first because the NetReader constructor copies it as its name; both
		// threads share the one socket.
		try{
		 	reader=new NetReader(socket,this);
			reader.setPriority(3); reader.start();

		 	writer=new SocketWriter(socket,this);
		 	writer.setPriority(3); writer.start();
		}
		catch (Exception e)
			{
				lastError=e;
			}

          send("version||"+client.getVersionInfo());
          client.handleMessage("version||"+waitReply(REPLY_TIMEOUT,"version||","version checking"));
          send("login||"+client.getName()+"||"+client.getPageAddress());
          client.handleMessage("nick||"+waitReply(REPLY_TIMEOUT,"nick||","nick checking"));
          // wait for the server to accept or deny the login
          str=waitReply(REPLY_TIMEOUT,"acklogin\ndeniedlogin\n","user login");
          // no answer: the connection ended during the log-in (a logout, a wrong version)
          if (str == null)
            {disconnect(); return;}
          if (str.startsWith("deniedlogin"))
          	{
			      // An empty keyword returns the next non-control line, shown as the reason for
			      // the denial.
			      str=waitReply(REPLY_TIMEOUT,"","login failed");
          	client.showMessage(str);
            finished=true;lastError=new Exception("login denied");
            disconnect(); return;
            }

          ((ChatClient)client).beginConnecting();
          client.handleMessage("msg||"+waitReply(REPLY_TIMEOUT,"msg||","welcome msg"));
          client.showMessage(Strings.get("msgLoggedIn"));
          sendChannel(channel,topic);

		while (socket != null &&!finished&& lastError==null)
			{
			str = waitReply(0,"","");
			if (str != null) client.handleMessage(str);
			}
		disconnect();
		}

protected void abort(String str)
	{
	lastError=new Exception(str);
	if (!finished)
		debug(str);
	finished=true;
	}

protected void handleError(Exception e)
	{
	lastError=e;
	if (!finished)
		debug(e.toString());
	finished=true;
	}

	protected void setTopic(String s) { topic = s; }



protected void close(String s)
	{
		// advise the user if there was an error
		finished = true;
		 // closed guards the shutdown of reader and writer and the socket close so they happen
		 // once; stop at the end runs on every call.
		 if (!closed){
		 	 closed = true;
		  if (!s.equals("")) {
		  	client.showMessage("connection closed");
		    System.out.println(s);
		  }
		  // try to terminate the instances of the readers etc. that
		  // communicated with the server
		  if (reader!=null) reader.shutdown();
		  reader=null;
		  if (writer!=null) writer.shutdown();
		  writer=null;
		  if (socket != null){
		   try {
				socket.close();
		      }
		   catch (Exception e) {
		   	client.showMessage("I cannot close the connection properly!");
		   	}
		   socket = null;//done with closing socket
            client.reset();
		   }
		 }
		 stop();
	}


	public String toString(){return "UserProxy[" + client.getName() + "]"; }

	protected String waitReply(int timeout, String keyword,String desc)
		{
			String s = null;
			long startTime = (new Date()).getTime();
			int step = 0, nextStep = 0;
			boolean wait = false;
			// keywords containing || are matched as a prefix of the reply
			if (keyword.indexOf("||") >= 0) wait=true;
			while (lastError == null && s == null
					   && !finished)
			 	{
				if (watchingIdle) logoutIfIdle();
				client.checkConnection(false);

				// send a ping each quarter of the read timer timeout
				step = nextStep;
				// Elapsed time in quarters of the read timer: 5200 ms after the last line gives
				// 4*5200/20000 = 1, which differs from the previous step 0 and triggers a ping.
				nextStep = (int)(4*((new Date()).getTime()-startTime)/this.timeout);
				if (nextStep != step)
					{
					writer.writeLine("i");
					}

				// takeLine rethrows any error the reader stored, which ends the loop; a null means
				// the queue is empty, so the loop pauses 300 ms.
				try
					{s = reader.takeLine();}
				catch (Exception e)
					{
					handleError(e);
					client.showMessage(e.toString()); finished = true;
					lastError = e; s = null;
					}

				if (s == null)
					pause(300);
				else
					{
					// Any line restarts the ping timer and reports a live connection; acklogout
					// marks the session logged out so disconnect sends no second logout, and the
					// ping lines i and o are dropped since NetReader already answers i.
					startTime = (new Date()).getTime();
					client.checkConnection(true);
					if(s.startsWith("acklogout"))
						loggedOut=true;
					else
						if (s.startsWith("die"))
							{
							finished = true;
							lastError = new Exception("the server has closed connection");
							}
						else if (s.equals("o")) s = null;
					else if (s.equals("i")) s = null;
					}
				if (s != null && keyword.equals("") == false)// if we are looking for something particular
					{
					if (!wait)
						{
						// A keyword without || is a newline-separated list, and the line is kept
						// if it occurs in it, so acklogin matches acklogin\ndeniedlogin\n.
						if (keyword.indexOf(s) < 0)
							s = null;
						}
					else
						{
						// Prefix match: with keyword nick|| the line nick||bob yields bob.
						if( !(s.startsWith(keyword)))
							s = null;
						else s = s.substring(keyword.length(),s.length());
						}
					}
			 }
			 return s;
		}
	}
