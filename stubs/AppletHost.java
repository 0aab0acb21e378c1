/*
 * AppletHost: a plain stand-in for the browser's applet container, which can't be had here. It does
 * the host's part and no more: a page window holding a ChatClient sized as an applet tag would size
 * it, the applet's stub and context (parameters from the name=value arguments, the code base where
 * the classes load from), init then start on opening, stop on iconifying and start on restoring,
 * stop and destroy on closing, then exit. showDocument and showStatus print what they are asked,
 * in place of the browser's address and status line.
 *
 * Start: java -cp target/classes AppletHost [width=604] [height=480] [name=value ...]
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class AppletHost extends Frame implements AppletStub, AppletContext, WindowListener {

	Applet applet;
	Hashtable params;
	URL codeBase = AppletHost.class.getProtectionDomain().getCodeSource().getLocation();
	Hashtable streams = new Hashtable();

	AppletHost(Applet applet, Hashtable params) {
		super("AppletHost: " + applet.getClass().getName());
		this.applet = applet;
		this.params = params;
		applet.setStub(this);
		addWindowListener(this);
		applet.resize(size("width", 604), size("height", 480));
		add("Center", applet);
		applet.init();
		addNotify();
		Insets i = insets();
		resize(i.left + i.right + applet.size().width, i.top + i.bottom + applet.size().height);
		show();
		validate();
		applet.start();
	}

	int size(String name, int standard) {
		try {
			return Integer.parseInt(getParameter(name));
		} catch (Exception e) {
			return standard;
		}
	}

	public void windowIconified(WindowEvent e) {
		applet.stop();
	}

	public void windowDeiconified(WindowEvent e) {
		applet.start();
	}

	public void windowClosing(WindowEvent e) {
		applet.stop();
		applet.destroy();
		dispose();
		// a moment for the applet's last lines to leave, as a browser closing the page gives
		try {
			Thread.sleep(1000);
		} catch (Exception ex) {
		}
		System.exit(0);
	}

	public void windowOpened(WindowEvent e) {}
	public void windowClosed(WindowEvent e) {}
	public void windowActivated(WindowEvent e) {}
	public void windowDeactivated(WindowEvent e) {}

	// AppletStub

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return codeBase;
	}

	public URL getCodeBase() {
		return codeBase;
	}

	public String getParameter(String name) {
		return (String) params.get(name.toLowerCase());
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
		applet.resize(width, height);
	}

	// AppletContext

	public AudioClip getAudioClip(URL url) {
		return null;
	}

	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration getApplets() {
		Vector v = new Vector();
		v.addElement(applet);
		return v.elements();
	}

	public void showDocument(URL url) {
		System.out.println("showDocument: " + url);
	}

	public void showDocument(URL url, String target) {
		System.out.println("showDocument: " + url + " in " + target);
	}

	public void showStatus(String status) {
		System.out.println("showStatus: " + status);
	}

	public void setStream(String key, InputStream stream) {
		streams.put(key, stream);
	}

	public InputStream getStream(String key) {
		return (InputStream) streams.get(key);
	}

	public Iterator getStreamKeys() {
		return streams.keySet().iterator();
	}

	public static void main(String[] args) {
		new AppletHost(new ChatClient(), ChatClient.parameters(args));
	}
}
