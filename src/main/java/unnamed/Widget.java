/*
 * Base for drawables with public bounds and an abstract draw at a given origin.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Widget
{
	public int x = 0;
	public int y = 0;
	public int width = 0;
	public int height = 0;
	
	public Widget(int mode)
    {
    }

	public abstract void draw(Graphics g, int x, int y);
}
