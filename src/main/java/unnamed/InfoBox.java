/*
 * Shows the constructor's text argument, kept in title, in an unwrapped ScrollText child inset 3
 * pixels inside the box. Drawing is left entirely to the children. layout sizes the child from the
 * box's current width and height, so it must run after those are set, as DialogPanel.show does.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class InfoBox extends Element {
	private String title = null;
	private ScrollText body = new ScrollText();

	public InfoBox(String name, String text) {
		super(name);
		this.title = text;
		this.body.textColor = 4601904;
	}

	public final void draw(Graphics g, int x, int y) {
        drawChildren(g, x, y);
	}

	public final void layout() {
		this.body.x = 3;
		this.body.y = 3;
		this.body.width = this.width - 6;
		this.body.height = this.height - 6;
		this.body.wrapped = false;
		this.body.setText(this.title);
		// Each call attaches the body as a child again.
		this.addChild(this.body);
	}

	/**
	 * Dispatches on the pressed key. -7 and 53 close; 50 and 56 (KEY_NUM2/KEY_NUM8) scroll.
	 * Everything else keeps the box open.
	 */
	public final boolean handleInput(int key, int axis) {
		switch(key) {
		case -7:
		case Canvas.KEY_NUM5:
			return true;
		case Canvas.KEY_NUM2:
			this.body.scrollUp();
			break;
		case Canvas.KEY_NUM8:
			this.body.scrollDown();
		}

		return false;
	}

	public final void show() {
	}

	public final void hide() {
	}
}
