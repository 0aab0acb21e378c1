/*
 * Draws a fixed-size bar filled with its own colour, with a white 10-point title at (15,10), and
 * reports its width and height as its preferred size. setTitle, setBackground and setBarSize store
 * the new value and repaint.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Panel;

public class TitleBar extends Panel {

	Font font;
	FontMetrics fontMetrics;
	Color bgColor;
	ChatClient client;
	int width;
	int height;
	String title;

	TitleBar(ChatClient client, String title, int width, int height) {
		this.client = client;
		this.title = title;
		this.width = width;
		this.height = height;
		bgColor = Color.blue.darker().darker();
		font = new Font("Dialog", Font.PLAIN, 10);
		fontMetrics = getFontMetrics(font);
	}

	public void paint(Graphics g) {
		g.setColor(bgColor);
		g.fillRect(0, 0, width, height);
		g.setColor(Color.white);
		g.setFont(font);
		g.drawString(title, 15, 10);
	}
	public Dimension preferredSize() {
		Dimension d = new Dimension();
		d.width = width;
		d.height = height;
		return d;
	}
	/**
	 * Stores the colour for paint only; the Panel's own background is left unchanged.
	 */
	public void setBackground(Color newBgColor) {
		bgColor = newBgColor;
		repaint();
	}
	public void setTitle(String newTitle) {
		title = newTitle;
		repaint();
	}
	public void setBarSize(int width, int height) {
		this.width = width;
		this.height = height;
		repaint();
	}
}
