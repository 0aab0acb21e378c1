import java.io.DataOutputStream;
import java.net.Socket;

/* Writes character strings from a queue to a socket, one byte a character and
 *   "\n" after each line, as the NetReader reads them.
 * Keeps on writing until the flag 'done' is set true.
 * Socket writer instances are created by and passed by the Proxy.
 * The Proxy calls the shutdown procedure.
 */

public class SocketWriter extends Thread {
	protected boolean done=false;
	protected int bufferSize=30;
	protected DataOutputStream writer;
	protected BoundedQueue buffer;
	protected Socket socket;

	/* stop the writer thread
	 * The socket is not closed here, but in the Proxy.
	 */

	protected void shutdown()
		{
		stop();
		}

	SocketWriter(Socket s, UserProxy proxy)
		{
		socket=s;
		buffer = new BoundedQueue(bufferSize);
		try
			{
			writer = new DataOutputStream(socket.getOutputStream());
			}
		catch (Exception e)
			{
			done=true;
			}
		}

	/* queue a line for the writer thread; throws when it can't be sent */

	protected void queueLine(String line) throws Exception
		{
		if (done)
			throw new Exception("connection closed, cannot send");
		if (!buffer.offer(line))
			throw new Exception("send buffer full");
		}

	/* write a line at once; a failure ends the writer */

	protected synchronized void writeLine(String line)
		{
		try
			{
			writer.writeBytes(line+"\n");
			writer.flush();
			}
		catch (Exception e)
			{
			done=true;
			}
		}

	public void run()
		{
		String line;
		while (!done)
			{
			line = buffer.poll();
			if (line == null)
				{
				try
					{Thread.sleep(50);}
				catch (Exception e)
					{}
				}
			else writeLine(line);
			}
		}
	}
