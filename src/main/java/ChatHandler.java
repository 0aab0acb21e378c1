/**
 * What the connection (UserProxy) asks of the client: its state, name and page, messages to show,
 * incoming lines to handle, the room and its count, and a failed connection.
 */
public interface ChatHandler {

	public boolean isStopped();
	
	public boolean runsAsApplet();
	
	public void showMessage(String message);
	
	public String getName();
	
	public String getPageAddress();
	
	public void handleMessage(String line);
	
	public long getStopTime();
	
	public void connectionFailed();
	
	public void checkConnection(boolean received);
	
	public void watchForIdle();
	
	public void setRoom(String room);
	
	public void reset();
	
	public void setRoomCount(String room,String count);

	public String getVersionInfo();


}
