/*
 * Abstract base for screen panels framed by nested one-pixel colored rectangles with optional
 * corner images, plus static helpers that draw the same frame at any position. Subclasses supply
 * handleInput. update passes it the key consumed from GameView and the held key, calls redraw, and
 * returns whatever handleInput reported. paintSelf and paintBox send the panel's bounds and its
 * colors array through drawBorder. The corner images are shared statics that SplashScreen loads,
 * and each helper skips an image that is null.
 */
package unnamed;

import game.GameView;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BorderedPanel extends Screen {
	/**
	 * Shared corner images; these stay null until SplashScreen.update assigns them.
	 */
	public static Image frameCornerA = null;
	public static Image frameCornerB = null;
	public static Image frameCornerC = null;
	public static Image frameBackground = null;
	public int width = 0;
	public int height = 0;
	protected int result = 1;
	public static int highlightColor = GameConfig.colorT;
	public static int shadowColor = GameConfig.colorUa;
	public int fillColor = shadowColor;
	public static int[] borderColors = new int[]{GameConfig.colorV2, GameConfig.colorW2, GameConfig.colorX2};
	public static int[] innerBorderColors = new int[]{GameConfig.colorY2, GameConfig.colorZ2, GameConfig.colorAa};
	/**
	 * Border colors used by paintBox; defaults to the shared three-entry borderColors array.
	 */
	public int[] colors = borderColors;

	public BorderedPanel() {
		super(5);
	}

	public abstract boolean handleInput(int keyCode, int keyState);

	protected final void paintSelf(Graphics g) {
		this.paintBox(g, this.x, this.y, this.width, this.height);
	}

	protected final void paintBox(Graphics g, int x, int y, int w, int h) {
		drawBorder(g, this.colors, x, y, w, h);
	}

	public static void drawBorder(Graphics g, int[] borderColors, int x, int y, int w, int h) {
		if (borderColors != null) {
			// Ring t is inset t pixels on every side. drawRect covers width+1 pixels, so with w
			// 100, ring 0 spans x..x+99 and ring 1 spans x+1..x+98.
			for(int t = 0; t < borderColors.length; ++t) {
				g.setColor(borderColors[t]);
				g.drawRect(x + t, y + t, w - t * 2 - 1, h - 2 * (t + 1) + 1);
			}
		}
        
		// Only the colored rings are drawn until frameCornerA is loaded.
		if(frameCornerA == null)return;

        // One image placed at all four corners: (x,y), (x+w,y), (x+w,y+h) and (x,y+h), each with
        // its own transform value. The anchors 20, 24, 40 and 36 equal Graphics TOP|LEFT,
        // TOP|RIGHT, BOTTOM|RIGHT and BOTTOM|LEFT.
        GraphicsUtil.drawRegion(g, frameCornerA, 0, 0, frameCornerA.getWidth(), frameCornerA.getHeight(), 0, x, y, 20);
        GraphicsUtil.drawRegion(g, frameCornerA, 0, 0, frameCornerA.getWidth(), frameCornerA.getHeight(), 5, x+w, y, 24);
        GraphicsUtil.drawRegion(g, frameCornerA, 0, 0, frameCornerA.getWidth(), frameCornerA.getHeight(), 3, x+w, y+h, 40);
        GraphicsUtil.drawRegion(g, frameCornerA, 0, 0, frameCornerA.getWidth(), frameCornerA.getHeight(), 6, x, y+h, 36);
	}

	public static void drawBorderImages(Graphics g, Image topLeft, Image bottomLeft, int[] borderColors, int x, int y, int w, int h) {
		if (borderColors != null) {
			for(int t = 0; t < borderColors.length; ++t) {
				g.setColor(borderColors[t]);
				g.drawRect(x + t, y + t, w - t * 2 - 1, h - 2 * (t + 1) + 1);
			}
		}

		if (topLeft != null) {
		   // topLeft fills both top corners, and bottomLeft fills both bottom corners, each pair
		   // with different transform values. Either image may be null.
		   GraphicsUtil.drawRegion(g, topLeft, 0, 0, topLeft.getWidth(), topLeft.getHeight(), 0, x, y, 20);
           GraphicsUtil.drawRegion(g, topLeft, 0, 0, topLeft.getWidth(), topLeft.getHeight(), 2, x + w, y, 24);			
		}

		if (bottomLeft != null) {
			// w now holds the right edge x+w, not a width.
			w += x;
            int by = y + h;
            GraphicsUtil.drawRegion(g, bottomLeft, 0, 0, bottomLeft.getWidth(), bottomLeft.getHeight(), 1, x, by, 36);
            GraphicsUtil.drawRegion(g, bottomLeft, 0, 0, bottomLeft.getWidth(), bottomLeft.getHeight(), 3, w, by, 40);
		}

	}

	// Always drawn from the left edge; x is not used.
	public static void drawBorderMirrored(Graphics g, Image topLeft, Image bottomLeft, int[] borderColors, int x, int y, int w, int h) {
		if (borderColors != null) {
			for(int t = 0; t < borderColors.length; ++t) {
				g.setColor(borderColors[t]);
				g.drawRect(t + 0, y + t, w - t * 2 - 1, h - 2 * (t + 1) + 1);
			}
		}

		if (topLeft != null) {
           // topLeft is placed at the top-left and bottom-right corners, and bottomLeft at the
           // top-right and bottom-left corners.
           GraphicsUtil.drawRegion(g, topLeft, 0, 0, topLeft.getWidth(), topLeft.getHeight(), 0, 0, y, 20);
           GraphicsUtil.drawRegion(g, topLeft, 0, 0, topLeft.getWidth(), topLeft.getHeight(), 3, w + 0, y + h, 40);
		}

		if (bottomLeft != null) {
           GraphicsUtil.drawRegion(g, bottomLeft, 0, 0, bottomLeft.getWidth(), bottomLeft.getHeight(), 2, w + 0, y, 24);
           GraphicsUtil.drawRegion(g, bottomLeft, 0, 0, bottomLeft.getWidth(), bottomLeft.getHeight(), 1, 0, y + h, 36);
		}

	}

	public static void drawBorderImage(Graphics g, Image corner, int[] borderColors, int x, int y, int w, int h) {
		if (borderColors != null) {
			for(int t = 0; t < borderColors.length; ++t) {
				g.setColor(borderColors[t]);
				g.drawRect(x + t, y + t, w - t * 2 - 1, h - 2 * (t + 1) + 1);
			}
		}

		if (corner == null)return;

		GraphicsUtil.drawRegion(g, corner, 0, 0, corner.getWidth(), corner.getHeight(), 0, x, y, 20);
        GraphicsUtil.drawRegion(g, corner, 0, 0, corner.getWidth(), corner.getHeight(), 5, x+w, y, 24);
        // Unlike drawBorder, the bottom corners anchor at y+h-1, one pixel higher.
        GraphicsUtil.drawRegion(g, corner, 0, 0, corner.getWidth(), corner.getHeight(), 3, x+w, y+h-1, 40);
        GraphicsUtil.drawRegion(g, corner, 0, 0, corner.getWidth(), corner.getHeight(), 6, x, y+h-1, 36);
	}

	protected final void fillBackground(Graphics g) {
		g.setColor(this.fillColor);
		g.fillRect(this.x, this.y, this.width - 1, this.height - 1);
	}

	public final boolean update() {
		// The key is consumed before handleInput runs, so each press reaches only one update call.
		boolean handled = this.handleInput(GameView.consumePressedKey(), GameView.getHeldKey());
		this.redraw();
		return handled;
	}

	public final int getResult() {
		return this.result;
	}
}
