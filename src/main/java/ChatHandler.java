/**
 * Contract for a chat connection: open and busy state, user and password, host, connect and
 * disconnect, and private sends.
 */
public interface ChatHandler {

	public boolean isOpen();
	
	public boolean isBusy();
	
	public void setUser(String name);
	
	public String getName();
	
	public String getHost2();
	
	public void setPassword(String name);
	
	public long getLastActivity();
	
	public void connect();
	
	public void setMuted(boolean state);
	
	public void disconnect();
	
	public void setHost(String host);
	
	public void reset();
	
	public void sendPrivate(String user,String message);

	public String getStatus();


}
