/*
 * Scrolls one headline at a time across a canvas and opens that headline's link when it is
 * clicked. Creating the peer starts a thread that measures the font, loads a news file into
 * parallel arrays of headlines, links and targets, and then shifts the text by step pixels every
 * delay milliseconds. When a headline leaves the canvas, advance picks the next slot. Painting
 * goes through an off-screen buffer, highlights the text under the mouse and shows its link in the
 * status bar.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

public class NewsScroller extends Canvas implements Runnable {

	Applet applet;

	protected transient AppletContext context;

	/**
	 * Slot of the headline on screen; it is -1 until the first advance, which moves it to slot 0.
	 */
	protected int index ;

	protected URL link;

	protected String text;

	protected String target;

	protected Color highlightColor;

	protected transient boolean hovered = false;

	protected transient int mouseX;

	protected transient int mouseY;

	protected URL[] links;

	protected String[] headlines;

	protected URL baseUrl ;

	public static final int SCROLL_LEFT = 0;

	public static final int SCROLL_RIGHT = 1;

	protected int direction;

	protected transient Thread scrollThread = null;

	protected int step;

	protected int delay;

	protected String newsFile ;

	protected transient boolean paused = false;

	protected String[] targets ;

	protected transient boolean wasOver = false;

	protected transient String lastStatus = "";

	protected transient int lineHeight;

	protected transient Image buffer = null;

	protected transient int textWidth;

	protected transient int textX;

	protected transient int textY;

	public NewsScroller(Applet a, URL baseUrl,String newsFile) {
		this.newsFile = newsFile;
		this.baseUrl = baseUrl;
		applet=a;
		setContext(applet.getAppletContext());
		direction = SCROLL_LEFT;
		step = 1;
		delay = 30;
		highlightColor = Color.red;
		headlines = new String[5];
		links = new URL[0];
		target = null;
		text = "";
		link = null;
		index = -1;
	}

	/**
	 * The scrolling thread starts only once the peer exists, because run needs the font metrics
	 * and the size; removeNotify stops it again.
	 */
	public synchronized void addNotify() {
		super.addNotify();
		scrollThread = new Thread(this);
		scrollThread.setPriority(Thread.MIN_PRIORITY);
		scrollThread.start();

	}

	protected void updateMetrics() {
		Font font = getFont();
		if (font == null)
			return;
		FontMetrics fm = getFontMetrics(font);
		lineHeight = fm.getHeight();
		Dimension d = size();
		textX = d.width;
		// Centers the line vertically and moves down to the baseline: a height of 30 and a
		// 15-pixel line with ascent 12 give 7 + 12 = 19.
		textY = ((d.height - lineHeight) >> 1) + fm.getAscent();
		textWidth = fm.stringWidth(text);


	}

        public String getTarget() {
                return target;
        }
        public Color getHighlightColor()
        {
                return highlightColor;
        }
        public URL[] getLinks()
        {
                return links;
        }
        public String[] getHeadlines()
        {
                return headlines;
        }
        public int getDirection()
        {
                return direction;
        }
        public int getDelay()
        {
                return delay;
        }
        public int getStep()
        {
                return step;
        }
        public String[] getTargets()
        {
                return targets;
        }
	public boolean handleEvent(Event e) {
		boolean ret = false;
		if (e.id == Event.MOUSE_MOVE) {
			ret = mouseMove(e, e.x, e.y);
		} else if (e.id == Event.MOUSE_EXIT) {
			ret = mouseExit(e, e.x, e.y);
		} else if (e.id == Event.MOUSE_DOWN) {
			ret = mouseDown(e, e.x, e.y);
		} else {
			if (super.handleEvent(e))
				return true;
			else
				return false;
		}
		return ret;
	}

	public synchronized void hide() {
		super.hide();
		if (!isVisible()) {
			if (scrollThread != null)
				scrollThread.suspend();
		}
	}

	protected boolean needsNewBuffer() {
		Dimension d = size();
		if (buffer == null || d.width != buffer.getWidth(this)
				|| d.height != buffer.getHeight(this))
			return true;
		return false;
	}

	protected boolean isPointOverText(int x, int y) {
		if (!hovered)
			return false;
		// The hit box spans the text's width and one line height above its baseline, and it counts
		// only while the mouse is inside the canvas.
		if (x >= textX && x <= (textX + textWidth) && y >= textY - lineHeight && y <= textY)
			return true;
		return false;
	}
	public boolean  mouseDown(Event e, int x, int y)

	  {
	     // The else belongs to the inner if, so a blank target opens the link in the default
	     // frame. The click is consumed either way.
	     if (link != null && isPointOverText(x,y) && context != null)
	       if ((target==null) || (target.length()==0))
	     context.showDocument(link);
	       else context.showDocument(link,target);
	     return true;
	   }


	public boolean mouseExit(Event e, int x, int y) {
		hovered = false;
		return true;
	}

	public boolean mouseMove(Event e, int x, int y) {
		hovered = true;
		mouseX = x;
		mouseY = y;
		return true;
	}
 /**
  * Reads blocks of tagged lines separated by blank lines, one block per slot. Tag values start one
  * character past the tag, so a separator such as a space is expected. Returns false if the length
  * is unknown or zero or the connection fails. Otherwise it returns true, even if reading stopped
  * early.
  */
 public boolean loadNews(String newsFile)
  {
	int skiplines=0;
    int maxNews=100;
    int select=-1;
	// Room for 100 slots; a longer file fails inside the reading try, but the slots read so far
	// are still stored.
	String[] tempTargets = new String[maxNews];
	String[] tempHl = new String[maxNews];
	URL[] tempHref = new URL[maxNews];
	String str;
    try
        {
               URL url = new URL (baseUrl, newsFile);
               URLConnection urlCon = url.openConnection();
               // A server that reports no content length (-1) is treated like an empty file.
               int length = urlCon.getContentLength();
               
               if (length <= 0)
                {
                System.out.println("empty news file");
                return false;
                }
    
        InputStream in = urlCon.getInputStream();
        DataInputStream input = new  DataInputStream(in);
        try {
                // Slot 0 is prepared up front. A blank line only opens a new slot once slot 0 has
                // a headline, so leading blank lines are ignored; after an excluded first entry it
                // gives slot 0 back, as after any excluded entry.
                select++;
				tempTargets[select] = "_blank";
				tempHref[select] = null;
				tempHl[select] = "";

                try {
                    Thread.sleep(300L);
                } catch (Exception e) {
                }

            while (true)
             // Read to the end of the data: available() is 0 while a slow connection waits.
             if ((str = input.readLine()) == null)
              break;
             else
              {
                // While an entry is excluded, any headline set by the previous line is wiped, so a
                // [headline] tag after [days] or [times] cannot bring the entry back.
                if (skiplines==1)
                  tempHl[select] = "";
                str = str.trim();
                if (str != null)
                 {;
                  {
                   if (str.equals("") && !(select == 0 && tempHl[0].equals("") && skiplines == 0))
                    {
                     // After a kept entry, a blank line opens the next slot; after an excluded
                     // entry, it ends the exclusion and reuses the same slot.
                     if (skiplines == 0) select++;
                     else skiplines=0;
                     tempTargets[select] = "_blank";
                     tempHref[select] = null;
                     tempHl[select] = "";
                    }
                   if (str.startsWith("[headline]"))
                    {
                    tempHl[select] = str.substring(11,str.length());
                    }
                   if (str.startsWith("[target]"))
                    {
                    tempTargets[select] = str.substring(9,str.length());
                    }
                   if (str.startsWith("[url]"))
                    {
                 try{
                    tempHref[select] = new URL (str.substring(6,str.length()));
                    }
                   catch (Exception et)
                   {System.out.println("illegal URL found");
                     tempHref[select] = null;}
                    }
                   if (str.startsWith("[days]"))
                     if (str.indexOf(new Date().getDay()+"")<0)
                     {skiplines=1;
                      System.out.println(""+new Date().getDay()+" not in "+str);}
                   if (str.startsWith("[times]"))
                   {
                   int hours = new Date().getHours();
                   int minutes = new Date().getMinutes();
                   String now="";
                   if (hours   < 10) now+="0"+hours+":"; else   now+=hours  +":";
                   if (minutes < 10) now+="0"+minutes;   else   now+=minutes;
                   // Expects "[times] HH:MM-HH:MM" with zero-padded times, so string comparison
                   // orders times like a clock. For 22:00-06:00, 12:30 falls after "to" and before
                   // "from", so it is excluded.
                   String from=str.substring(8,13);
                   String to=str.substring(14,19);
                  if (from.compareTo(to)>=0)           // time window wraps past midnight
                   { if ((now.compareTo(to)>0) && (now.compareTo(from)<0))
                   {skiplines=1;}}
                   else{
                    // In a same-day window such as 09:00-17:00, 08:59 and 17:01 are excluded, and
                    // both ends count as inside.
                    if ((now.compareTo(to)>0) || (now.compareTo(from)<0))
                   {skiplines=1;}}
                   }
                  }
               }
              }
         // The last entry, excluded, may end the file with no blank line after it.
         if (skiplines==1)
           tempHl[select] = "";
              
         input.close();
           }
         catch (Exception e1)
           {
             System.out.println("news file loading failed:"+e1);
           }
         // Headlines are stored last because setHeadlines calls advance, and advance reads the new
         // links and targets for the first slot.
         setTargets(tempTargets);
         setLinks(tempHref);
         setHeadlines(tempHl);

     return true;
 }
 catch (Exception e)
    {System.out.println("scroller creation failed:"+e);}
return false;
}

	protected synchronized void scroll() {
		Dimension d = size();
		// Leftward text moves to the next headline once its right end passes the left edge, then
		// restarts at the right edge. Rightward text restarts from the left, and that assignment
		// comes after advance, whose re-measure moves the text to the right edge.
		if (direction == SCROLL_LEFT) {
			textX -= step;
			if (textX + textWidth < 0) {
				advance(true);
				textX = d.width;
			}
		} else {
			textX += step;
			if (textX > d.width) {
				advance(true);
				textX = -textWidth;
			}
		}
		repaint();
	}

	public void paint(Graphics g2) {
		Dimension d = size();
		// The buffer is recreated whenever the canvas size changes, and the tracker waits for the
		// image before it is drawn into.
		if (needsNewBuffer()) {
			buffer = createImage(d.width, d.height);
			try {
				MediaTracker mt = new MediaTracker(this);
				mt.addImage(buffer, 0);
				mt.waitForID(0);
			} catch (InterruptedException e) {
			}
		}
		Graphics g = buffer.getGraphics();
		g.setColor(getBackground());
		g.fillRect(0, 0, d.width, d.height);
		g.setFont(getFont());
		boolean over = isPointOverText(mouseX, mouseY);
		// The status bar changes only when the hover state flips: entering shows the link, leaving
		// clears it, and lastStatus avoids repeating the same text.
		if (over != wasOver) {
			if (context != null) {
				String status = "";
				if (!wasOver) {
					if (link != null)
						status = link.toString();
				}
				if (!lastStatus.equals(status)) {
					context.showStatus(status);
					lastStatus = status;
				}
			}
			wasOver = over;
		}
		g.setColor(over && link != null ? highlightColor : getForeground());
		g.drawString(text, textX, textY);
		g2.drawImage(buffer, 0, 0, this);
		if (g != null)
			g.dispose();
	}

	public synchronized void removeNotify() {
		if (scrollThread != null) {
			scrollThread.stop();
			scrollThread = null;
		}
		super.removeNotify();
	}

	public synchronized void reshape(int x, int y, int width, int height) {
		super.reshape(x, y, width, height);
		updateMetrics();
	}

	public void run() {
		updateMetrics();
		loadNews(newsFile);
                 while (true) {
			if (!paused) {
				scroll();
				try {
					Thread.sleep(delay);
				} catch (Exception e) {
				}
			}

		}

	}

	protected void setContext(AppletContext ac) {
		context = ac;
	}

	public void setTarget(String t) {
		target = t;
	}

	public void setHighlightColor(Color c) {
		if (!highlightColor.equals(c))
			highlightColor = c;
	}

	/**
	 * Only a different array, compared by identity, triggers advance, which re-reads the current
	 * slot's text and link.
	 */
	public void setLinks(URL[] l) {
		if (links != l) {
			links = l;
			advance(false);
		}
	}

	public void setHeadlines(String[] s) {
		if (headlines != s) {
			headlines = s;
			advance(false);
		}
	}

	public void setDirection(int d) {
		if (d != SCROLL_LEFT && d != SCROLL_RIGHT)
			d = SCROLL_RIGHT;
		if (direction != d) {
			log("setDirection", new Integer(direction), new Integer(d));
			direction = d;
		}
	}

	public void setDelay(int d) {
		// Delays are clamped to at least 30 ms and steps to at least 1 pixel, so scrolling never
		// stalls or spins without pause.
		if (d < 30)
			d = 30;
		if (d != delay) {
			log("setDelay", new Integer(delay), new Integer(d));
			delay = d;
		}
	}

	public void setStep(int i) {
		if (i < 1)
			i = 1;
		if (step != i) {
			log("setStep", new Integer(step), new Integer(i));
			step = i;
		}
	}

	public void setTargets(String[] t) {
		if (targets != t) {
			targets = t;
		}
	}

	public synchronized void show() {
		super.show();
		if (isVisible()) {
			if (scrollThread != null) {
				// Resumes a thread suspended by hide and raises it above the minimum priority it
				// started with.
				scrollThread.setPriority(Thread.MAX_PRIORITY);
				scrollThread.resume();
			}
		}
	}

	public void resume() {
		paused = false;
		show();
	}

	public void pause() {
		paused = true;
	}

	public void update(Graphics g) {
		paint(g);
	}

	/**
	 * Moves to the next slot when resetPos is set; otherwise it re-reads the current slot. Past
	 * the end, or on an empty or null headline, it wraps to slot 0. The first empty slot therefore
	 * ends the rotation: headlines A, B, "" show A, B, A. A missing target array gives "_blank",
	 * and a target array that is too short keeps the previous target.
	 */
	protected void advance(boolean resetPos) {

		// This should get the next headline to scroll.
		try {
			if (resetPos)
				index++;
			if (index >= headlines.length)
				index = 0;
			if (index >= 0)
				text = headlines[index];
			if (text == null || text.equals("")) {
				index = 0;
				text = headlines[index];
			}
		} catch (Exception e) {
			try {
				index = 0;
				text = headlines[index];
			} catch (Exception e1) {
				text = "";
			}
		}

		try {
			link = links[index];
		} catch (Exception e) {
			link = null;
		}

		// This should get the target for the next headline to scroll.
		try {
			if (targets != null)
				if (((targets.length) > index))
					setTarget(targets[index]);
				else ;
			else
				setTarget("_blank");
		} catch (Exception e) {
			setTarget("_blank");
		}

		updateMetrics();
	}
  private void log(String methodname, Integer oldVal, Integer newVal)
   {
  };
  /**
   * Takes the applet context from the nearest applet among the ancestors, replacing the context
   * from the constructor's applet.
   */
  public void validate()
   {
	Component parent = getParent();
	while (parent != null) {
		if (parent instanceof Applet) {
			setContext(((Applet) parent).getAppletContext());
			return;
		}
		parent = parent.getParent();
	}
  }
}
