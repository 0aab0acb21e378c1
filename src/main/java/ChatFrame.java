/*
 * Puts a ChatClient's panel into a top-level window so the client can run on its own. When it is
 * not used as an applet, the constructor switches the client to standalone mode, initializes it,
 * and shows the window. Events go to the client's UI. Closing the window exits the program when
 * standalone, or only prints a hint otherwise.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;

public class ChatFrame extends Frame {

  ChatClient client;
  Toolkit toolkit = Toolkit.getDefaultToolkit();

  ChatFrame (ChatClient client, String title,boolean useApplet) {
    super(title);
    this.client = client;
    if (!useApplet)
     {client.useAppletInit=false;client.init();}
    setFont(new Font("Dialog", Font.PLAIN, 12));
    setBackground (Color.lightGray);
    setResizable(true);
   if (!client.useAppletInit)
    {show();client.ui.floatButton.disable();}
  }

  public boolean handleEvent(Event evt) {
    if(evt.id == Event.WINDOW_DESTROY) {
      if (!client.useAppletInit)
       {client.stop(); System.exit(0); return true;}
      client.showMessage("$$ Click on dock to close the window.");
      return true;
    }
    return client.ui.handleEvent(evt);
  }

  /**
   * Once a text field has had the focus, its input method listens to this window, and a window
   * with a listener gets no old-style events: closing is passed on to handleEvent here.
   */
  protected void processWindowEvent(WindowEvent e) {
    super.processWindowEvent(e);
    if (e.getID() == WindowEvent.WINDOW_CLOSING)
      postEvent(new Event(this, Event.WINDOW_DESTROY, null));
  }

  public Dimension preferredSize() {
    Dimension dim = new Dimension();
    dim.width=565;
    dim.height=400;
    return dim;
  }

  public void show()
    {
	// The panel is taken out of the client before being added here, since an AWT component can
	// have only one parent.
	client.remove (client.panel);
        add ("Center", client.panel);
	            super.pack();
                    Dimension cd = toolkit.getScreenSize();
                    Rectangle rc = new Rectangle(cd.width, cd.height);
                    Rectangle rw = bounds();
                    // rc sits at the screen origin, so this centers the window: a 1280x1024 screen
                    // and the 565x400 size applied by pack give (357, 312).
                    super.move(rc.x + (rc.width - rw.width) / 2, rc.y + (rc.height - rw.height) / 2);
	super.show();
	super.requestFocus();
	}
}
