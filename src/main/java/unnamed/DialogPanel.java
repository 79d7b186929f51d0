/*
 * Panel with a 30-pixel title strip that shows the content element's name, above a body where that
 * element draws itself and receives keys. show lays out and shows the content.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogPanel extends Panel {
	private int titleColor = GameConfig.colorK;
	private int textColor = GameConfig.colorL;
	private Image icon = null;
	private Element content = null;

	public DialogPanel(Element content, int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.content = content;
		if (content != null) {
			// content.x is set to 30 and then reused as the title height. A 120-pixel dialog gives
			// its content a height of 90.
			content.x = 30;
			content.width = width;
			content.height = height - content.x;
			content.animation = this;
		}

		this.leftKeyIcon = 4;
		this.rightKeyIcon = 1;
	}

	public final void draw(Graphics g, int x, int y) {
		g.setColor(this.fillColor);
		g.fillRect(x, y + 30, this.width, this.height - 30);
		if (this.content != null) {
			if(frameBackground != null){
				 g.drawImage(frameBackground, this.x + (this.width - frameBackground.getWidth()) / 2,
										  this.y + (this.height - frameBackground.getHeight()) / 2, 20);
			}
			
			String titleName = this.content.name;
			g.setColor(this.titleColor);
			g.setColor(shadowColor);
			g.fillRect(x, y, this.width, 30);
			this.paintBox(g, x, y, this.width, 30);
            g.setColor(this.textColor);
			// Anchor 17 (TOP|HCENTER) centers the name horizontally. Its top sits half a line
			// above the middle of the strip, 15 pixels down.
			g.drawString(titleName, x + this.width / 2, y + 30 / 2 - GraphicsUtil.lineHeight / 2, 17);
			this.content.draw(g, x, y + 30);
			// The body frame is drawn after the content, so it lies over anything the content
			// painted at its edges.
			drawBorderImages(g, frameCornerA, frameCornerA, borderColors, x, y + 30, this.width, this.height - 30);
		}

	}

	public final boolean handleInput(int keyCode, int keyState) {
		if (this.content == null) {
			return true;
		} else if (keyCode == -7) {
			return true;
		} else {
			boolean result = this.content.handleInput(keyCode, keyState);
			return result;
		}
	}

	public final void show() {
		super.show();
		if (this.content != null) {
			this.content.layout();
			this.content.show();
		}

	}
}
