import java.io.DataInputStream;
import java.net.Socket;

/* Reads character strings from a socket and stores them in a queue.
 * Needs a Proxy to react upon 'i'.
 * Keeps on reading until the flag 'done' is set true.
 * Socket reader instances are created by and passed by the Proxy.
 * The Proxy calls the shutdown procedure.
 */

public class NetReader extends Thread {
	protected volatile boolean done=false;
	protected int bufferSize=30;
	protected DataInputStream reader;
	protected volatile Exception error=null;
	protected BoundedQueue buffer;
	protected String name;
	protected Socket socket;

	protected UserProxy proxy;

	/* stop the reader thread
	 * The socket is not closed here, but in the
	 *   Proxy.  This method is called by the Proxy.
	 */

	protected void shutdown()
		{
		stop();
		}

	/* C'tor
	   the constructor is passed the proxy which owns it and an open socket
	   the reader must read from the same socket
	 */

	NetReader(Socket s, UserProxy prxy)
		{
		socket=s;
		proxy=prxy;
		try
			{
			name = proxy.serverIp;
			reader = new DataInputStream(socket.getInputStream());

			buffer = new BoundedQueue(bufferSize);
			done = false;
			}
		catch (Exception e)
			{
			fail(e);
			done=true;
			}
		}

	protected String readNextLine()
		{
		String line=null;
		try
			{
			line=reader.readLine(); //collect the next line from the socket
			// readLine returns null at end of stream, so a closed peer ends reading.
			if (line == null)
				fail("connection lost");
			else
				{
				// "i" is a keep-alive probe from the server; it is answered with "o" at once and
				// still queued, and waitReply discards it there.
				if (line.equals("i"))
					{
					proxy.writer.writeLine("o");
					}
				// A full queue is fatal: fail records the error and ends the read loop.
				if (!buffer.offer(line))
					fail("buffer full");
				}
			}
		catch (Exception e)
			{
			fail(e);
			done=true;
			}
		return line;
		}

	protected void pause(int ms)
		{
		try
			{Thread.sleep(ms);}
		catch (Exception e)
			{return;}
		}


	/* take an item from the queue and return it to the caller
	 * should the error flag be set, throw the exception
	 *   this trick was intended to pass the status of the
	 *   socket to the controlling method
	 * It will be called by the proxy.
	 */

	protected String takeLine() throws Exception
		{
		// Once an error is recorded, every call rethrows it and lines still queued are no longer
		// returned.
		if (error != null)
			{
			done=true;
			throw error;
			}
		return buffer.poll();
		}

	/* read characters from the socket
	 * collect them into Strings
	 * Whenever a new String is available, it is stored in the queue.
	 */

	public void run()
		{
		do
			{readNextLine();}
		while (!done);
		// Setting finished lets the proxy's wait loop end after the reader stops.
		proxy.finished=true;
		}

	protected void fail(String msg)
		{
		error=new Exception(msg);
		System.out.println(msg);
		done=true;
		}

	protected void fail(Exception e)
		{
		error=e;
		System.out.println(e.toString());
		done=true;
		}

	public String toString()
		{
		return "netReader[" + name + "]";
		}
	}
