/*
 * A sprite for floating battle text or numbers. Its constructors fix the start and rest positions,
 * update moves it one step per frame, and draw renders the text when it is set, otherwise the
 * digit strip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 战斗中飘在单位头上的数字或状态名：先向上弹起，再落回 restY 停住。
 * 停住（velocity 为 0 且 pixelY 等于 restY）后由 BattleUnit.updateSprites 移除。
 */
public final class DamageText extends TileSprite {
	public int velocity = -8;
	public int restY = 0;
	private Image digits = null;
	private int value = 0;
	private String text = null;

	/**
	 * 数字：digits 为数字条（num_big 等），正数带 '+'。
	 */
	public DamageText(int value, Image digits, int x, int y) {
		super((byte)4);
		this.value = value;
		this.digits = digits;
		this.pixelX = x;
		this.pixelY = y;
		// 弹起后落在起点上方 10 像素
		this.restY = y - 10;
	}

	/**
	 * 文字：状态名等。
	 */
	public DamageText(String text, int x, int y) {
		// Passing null digits leaves text as the only thing draw can render.
		this(0, null, x, y);
		this.text = text;
	}

	/**
	 * 每帧移动 velocity 像素，速度每帧加 1：先上升、再下落，到 restY 时停住。
	 */
	public final void update() {
		this.pixelY += this.velocity;
		++this.velocity;
		// Example from start y: the text peaks 36 px above y after 8 frames and snaps to y - 10 on
		// frame 16. After that, each call adds 0, sets velocity to 1, and this test resets it, so
		// the text stays at rest.
		if (this.velocity > 0 && this.pixelY >= this.restY) {
			this.pixelY = this.restY;
			this.velocity = 0;
		}
	}

	public final void draw(Graphics g, int x, int y) {
		if (this.text != null) {
			Sprite.drawOutlinedText(g, GameConfig.colorF, GameConfig.colorG, this.text, x, y, Graphics.BOTTOM | Graphics.HCENTER);
		} else if (this.digits != null) {
			GraphicsUtil.drawSignedNumber(g, this.digits, this.value, x, y, Graphics.BOTTOM | Graphics.HCENTER, true);
		}
	}
}
