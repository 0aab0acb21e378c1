/*
 * Asks for a chat room password in a small fixed-size window and passes the answer to the owning
 * ChatPanel by setting its password field. setOwner must be called before the user can act, since
 * OK, Cancel and closing the window all write to owner. OK stores the typed text, with null turned
 * into an empty string. Cancel and closing store an empty string. Each of the three then disposes
 * the window.
 */
import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;

public class PasswordDialog extends Frame {

          Button cancelButton;

          Button okButton;

          ChatPanel owner;

 public static final int TIMEOUT = 2000;

          Label prompt;

          Toolkit toolkit = Toolkit.getDefaultToolkit();

          TextField passwordField;


protected void onCancel(Event event)

{

  // A cancelled entry is marked by an empty string, the same value OK gives for an empty field.
  owner.password = ""; dispose();

}



protected void onOk(Event event)

{

          owner.password=passwordField.getText();
	  if (owner.password==null) owner.password="";

	  dispose();

}

                    public PasswordDialog(String title) {
                        super(title);
                        initComponents();

                        }

			  public boolean handleEvent(Event event) {
                          return handleAction(event);
                        }


			/**
			 * Once the password field has had the focus, its input method listens to this
			 * window, and a window with a listener gets no old-style events: closing is passed
			 * on to handleEvent here.
			 */
			protected void processWindowEvent(WindowEvent e) {
			  super.processWindowEvent(e);
			  if (e.getID() == WindowEvent.WINDOW_CLOSING)
			    postEvent(new Event(this, Event.WINDOW_DESTROY, null));
			}

			public void setOwner (ChatPanel owner)
			{
			this.owner=owner;
			}

                        public void show()
                          {Dimension cd = toolkit.getScreenSize();
                          Rectangle rc = new Rectangle(cd.width, cd.height);
                          Rectangle rw = bounds();
                          super.move(rc.x + (rc.width - rw.width) / 2, rc.y + (rc.height - rw.height) / 2);
			  super.show();
			  super.requestFocus();
			  }

         private final void initComponents() {

                   setTitle("Chat room access password");

                   setResizable(false);

                   // With no layout manager, each component's bounds come only from its reshape
                   // call, which is offset by the window insets.
                   setLayout(null);

                        setForeground(Color.yellow);

                   setBackground(Color.gray);

                   // The peer is created early so that insets() returns the real border sizes used
                   // by resize and by the reshape calls below.
                   addNotify();

                   // Makes the content area 267x101 inside the borders, which fits the bottom row
                   // of buttons ending at y = 90.
                   resize(insets().left + insets().right + 267, insets().top + insets().bottom + 101);

                   prompt = new Label("Enter the password for the chat room here:", Label.CENTER);

                   prompt.setFont(new Font("Helvetica", Font.BOLD, 12));

                        prompt.setForeground(Color.white);

                   add(prompt);

                   prompt.reshape(insets().left + 11, insets().top + 0, 246, 16);

                   passwordField = new TextField("");

                   passwordField.setEditable(true);

                   // Typed characters are shown as asterisks.
                   passwordField.setEchoCharacter('*');

                   passwordField.setForeground(Color.black);

                   passwordField.setBackground(Color.white);

                   add(passwordField);

                   passwordField.reshape(insets().left + 35, insets().top + 24, 188, 26);

                   okButton = new Button("OK");

                   add(okButton);

                   okButton.reshape(insets().left + 41, insets().top + 64, 80, 26);

                   cancelButton = new Button("CANCEL");

                   add(cancelButton);

                   cancelButton.reshape(insets().left + 141, insets().top + 64, 80, 26);

                }

/**
 * Handles only this window's close event and the two buttons' action events; every other event
 * goes to Frame's default handling.
 */
private final boolean handleAction(Event e) {

                // Closing the window counts as Cancel: the owner waits for a password that is not
                // null.
                if (e.target == this && e.id == Event.WINDOW_DESTROY) {

                        onCancel(e);

                        return true;

                }

		// invoked by the button with Label: OK

		if (e.target == okButton && e.id == Event.ACTION_EVENT) {

			onOk(e); return true;

                }



		// invoked by the button with Label: CANCEL

		if (e.target == cancelButton && e.id == Event.ACTION_EVENT) {

			onCancel(e);

                        return true;

                }

                return super.handleEvent(e);

        }

  private final void cleanup() {

  }



  private final void initialize() {

  }

}
