/*
 * Abstract base for a UI element that shows either a text name or a normal and a selected image,
 * holds child widgets and draws them relative to its own position. Subclasses supply draw and
 * handleInput.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Element {
	public String name = null;
	public Image image = null;
	public Image selectedImage = null;
	public Panel animation = null;
	
	/**
	 * Holds only Widget objects; addChild drops null.
	 */
	private Vector children = new Vector();
	
	public int x = 0;
	public int width = 0;
	public int height = 0;
	
	public Element(String text) {
		this.name = text;
	}
	
	public Element(Image normal, Image highlight) {
		this.image = normal;
		this.selectedImage = highlight;
	}
	
	/**
	 * The container calls layout once after setting x, width and height, show when the element
	 * is shown and hide when it is left.
	 */
	public void layout() {}
	public void show() {}
	public void update() {}
	public void hide() {}
	public abstract void draw(Graphics g, int x, int y);
	
	public abstract boolean handleInput(int key, int value);
	
	protected final void drawFrame(Graphics g, int x, int y) {
		BorderedPanel.drawBorder(g, BorderedPanel.borderColors, x, y, width, height);
	}
	
	public final void addChild(Widget widget) {
		if (widget != null) {
			children.addElement(widget);
		}
	}
	
	/**
	 * Adds a ColorBar spanning the element's width at vertical offset top.
	 */
	protected final void addText(int top) {
		Widget text = new ColorBar();
		text.x = 0;
		text.y = top;
		text.width = width;
		addChild(text);
	}
	
	/**
	 * Each child is drawn at the given origin plus its own x and y, so children move with the
	 * element.
	 */
	protected final void drawChildren(Graphics g, int x, int y) {
		for (int i = 0; i < children.size(); ++i) {
			Widget child = (Widget) children.elementAt(i);
			child.draw(g, x + child.x, y + child.y);
		}
	}
}
