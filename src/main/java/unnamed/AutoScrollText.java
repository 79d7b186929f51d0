/*
 * Draws wrapped text in a fixed box; when the text is taller than the box, each scroll() call
 * moves it up one pixel, and it restarts below the box.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class AutoScrollText extends Widget {
	
	private int scrollOffset = 0;
	private String text = null;
	private int textWidth = 0;
	
	public AutoScrollText() {
		super(3);
	}

	public final void setText(String string) {
		text = string;
		// Holds the wrapped line count, not pixels, measured at the width left after the 6-pixel
		// inset.
		textWidth = GraphicsUtil.countLines(string, width - 6);
		if (height >= textWidth * GraphicsUtil.lineHeight) {
			scrollOffset = 0;
		} else {
			scrollOffset = height;
		}
	}
	
	public final void draw(Graphics g, int x, int y) {
		GraphicsUtil.drawWrappedText(g, text, 0, y + scrollOffset, x + 6, y, width - 6, height);
	}
	
	public final void scroll() {
		if (height >= textWidth * GraphicsUtil.lineHeight) return;
		if (text != null) {
			scrollOffset--;
			if (scrollOffset < -GraphicsUtil.lineHeight * textWidth) {
				scrollOffset = height;
			}
		}
	}
}
