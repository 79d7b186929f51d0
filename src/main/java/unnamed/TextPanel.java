/*
 * Full-screen panel whose text scrolls up one pixel per handleInput call, beneath an optional
 * header. headerMode is -1 for no header, 0 for a still image and 1 for a FrameAnimation. Once the
 * text has risen far enough, handleInput reports completion, and in animation mode it waits for
 * the effect to finish. -7 or null text end it at once.
 */
package unnamed;

import game.GameView;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextPanel extends BorderedPanel {
	private String[] lines = null;
	private boolean wrapText = true;
	private String text = null;
	private int lineCount = 0;
	private int textScroll = 0;
	private byte headerMode = -1;
	private FrameAnimation effect = null;
	private Image image = null;
	private int imageOffset = 0;

	public TextPanel(String txt, FrameAnimation anim) {
		this(txt);
		if (anim != null) {
			this.headerMode = 1;
			this.effect = anim;
			// 128 matches the y at which draw places the effect.
			this.imageOffset = 128;
		}

	}

	public TextPanel(String txt, Image img, boolean useWrap) {
		this(txt);
		if (img != null) {
			this.headerMode = 0;
			this.image = img;
			this.imageOffset = img.getHeight();
		}

		this.wrapText = false;
		// Lines are split once, at the full screen width. draw then positions each line itself.
		this.lines = GraphicsUtil.wrapText(txt, GraphicsUtil.font, this.width);
	}

	private TextPanel(String txt) {
		this.x = 0;
		this.y = 0;
		this.width = GameView.screenWidth;
		this.height = GameView.screenHeight;
		// textScroll starts at the screen height, so the text begins just below the bottom edge.
		this.textScroll = this.height;
		this.text = txt;
		this.lineCount = GraphicsUtil.countLines(txt, this.width);
	}

	public final boolean handleInput(int keyCode, int keyState) {
		if (this.text == null) {
			return true;
		} else if (keyCode == -7) {
			return true;
		} else {
			if (this.headerMode == 1) {
				// The effect advances on every call, including calls after scrolling has stopped.
				this.effect.advance();
			}

			// The y terms cancel. With offset 128, 10 lines and font height 12, scrolling
			// continues one pixel per call until textScroll drops below 8.
			if (this.y + this.textScroll >= this.y + this.imageOffset - this.lineCount * GraphicsUtil.lineHeight) {
				--this.textScroll;
			} else {
				if (this.headerMode == 1) {
					// Completion is deferred until the animation has finished, even once the text
					// is in place.
					return this.effect.isFinished();
				}

				return true;
			}

			return false;
		}
	}

	public final void draw(Graphics g, int x, int y) {
		if (this.text != null) {
			g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
			GameView.fillRect(g, 0, x, y, this.width, this.height);
			switch(this.headerMode) {
			case 0:
				// An image at least half the screen tall hangs from the top (anchor 17). A smaller
				// one is centered on the quarter-height line (anchor 3).
				if (this.image == null || this.image.getHeight() >= this.height / 2) {
					g.drawImage(this.image, this.width / 2, 0, 17);
				} else {
					g.drawImage(this.image, this.width / 2, this.height / 4, 3);
				}
				break;
			case 1:
				this.effect.draw(g, this.width / 2, 128);
			}

			int oldY = y;
			y += this.imageOffset;
			// With a small image, text starts at mid-screen, and the clip keeps scrolled text out
			// of the upper half.
			if (this.image != null && this.image.getHeight() < this.height / 2) {
				y = oldY + this.height / 2;
				g.setClip(0, y, GameView.screenWidth, GameView.screenHeight - y);
			}

			if (this.wrapText) {
				GraphicsUtil.drawWrappedText(g, this.text, 0xffffff, oldY + this.textScroll, 0, y, this.width, this.height - y);
			} else if (this.lines != null) {
				g.setColor(0xffffff);

				for(int t = 0; t < this.lines.length; ++t) {
					int ly = oldY + t * GraphicsUtil.lineHeight;
					g.drawString(this.lines[t], 0, ly + this.textScroll, 20);
				}
			}

			// Restores the full-screen clip that the small-image branch may have narrowed.
			g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
		}
	}
}
