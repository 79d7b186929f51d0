package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 标题画面的竖排按钮 <br>
 * 上下两端是角图，中间是一个字一行的竖排标签 <br>
 * TitleScreen每帧把origin向offset靠近，实现按钮的滑动 <br>
 */
public final class LetterBox {
	/**当前位置*/
	public int originX = 0;
	public int originY = 0;
	/**滑动的目标位置*/
	public int offsetX = 0;
	public int offsetY = 0;
	/**按钮的初始纵坐标*/
	public int restY = 0;
	/**按钮宽度*/
	public int boxWidth = 0;
	/**是否正在滑动（由TitleScreen设置）*/
	public boolean enabled = false;
	/**是否在可见窗口内（由TitleScreen设置）*/
	public boolean highlighted = false;

	private TitleScreen owner = null;
	private String label = null;
	private Image corner = null;
	/**标签区的高度，不含两端的角图*/
	private int boxHeight = 0;
	private boolean pressed = false;

	public LetterBox(TitleScreen owner, String label, Image corner, int x, int y, int width, int height) {
		this.owner = owner;
		this.label = label;
		this.corner = corner;
		this.originX = x;
		this.originY = y;
		this.offsetX = x;
		this.offsetY = y;
		this.restY = y;
		this.boxWidth = width;
		this.boxHeight = height;
	}

	public final void setPressed(boolean pressed) {
		this.pressed = pressed;
	}

	public final void setOffset(int x, int y) {
		this.offsetX = x;
		this.offsetY = y;
	}

	/**
	 * Draws at the current origin: the corner image on top, the label area, and the corner image
	 * flipped below it. The pressed button is filled and coloured like a selected tab.
	 */
	public final void paint(Graphics g) {
		int cornerHeight = corner.getHeight();
		int top = originY + cornerHeight;

		g.setColor(pressed ? GameConfig.colorAf : BorderedPanel.shadowColor);
		g.fillRect(originX, top, boxWidth, boxHeight);
		BorderedPanel.drawBorderImages(g, null, null, pressed ? BorderedPanel.innerBorderColors : BorderedPanel.borderColors, originX, top, boxWidth, boxHeight);

		GraphicsUtil.drawRegion(g, corner, 0, 0, corner.getWidth(), cornerHeight, 0, originX, originY, 20);
		GraphicsUtil.drawRegion(g, corner, 0, 0, corner.getWidth(), cornerHeight, 1, originX, top + boxHeight, 20);

		// The area is one line longer than the label, so half a line is left above the first
		// character and below the last.
		int textX = originX + (boxWidth - TitleScreen.getGlyphCode(owner)) / 2;
		int textY = top + GraphicsUtil.lineHeight / 2;
		for (int i = 0; i < label.length(); i++) {
			Sprite.drawOutlinedText(g, 0, pressed ? GameConfig.colorO : GameConfig.colorQ,
					label.substring(i, i + 1), textX, textY, Graphics.TOP | Graphics.LEFT);
			textY += GraphicsUtil.lineHeight;
		}
	}
}
