/*
 * Draws a separator of parallel one-pixel lines, one per BorderedPanel border color, either
 * horizontally or vertically.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ColorBar extends Widget {
	private static int[] barColors = BorderedPanel.borderColors;
	public static final int COLOR_COUNT;
	public boolean vertical = false;

	public ColorBar() {
		super(5);
		// A horizontal bar is exactly one row tall per line.
		this.height = COLOR_COUNT;
	}

	public final void draw(Graphics g, int x, int y) {
		int i;
		if (this.vertical) {
			i = this.height - 7;
			int y2 = y + 3;

            for(int t = 0; t < barColors.length; ++t) {
				g.setColor(barColors[t]);
				g.drawLine(x + t, y2, x + t, y2 + i);
			}
		} else {
            // Lines are inset 3 pixels at both ends. With width 40 they run from x+3 to x+36.
            i = this.width - 7;
            int x2 = x + 3;
			for(int t = 0; t < barColors.length; ++t) {
				g.setColor(barColors[t]);
				g.drawLine(x2, y + t, x2 + i, y + t);
			}
		}
	}

	static {
		COLOR_COUNT = barColors.length;
	}
}
