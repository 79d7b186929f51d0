package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the advert service: a plain start screen that shows no advert and makes no network
 * call. Any key leaves it and hands over to the game through ExtendTorpedoMidlet.startOriginApp().
 */
public final class AdvertTorpedoLi extends Canvas {
	private static AdvertTorpedoLi instance = null;
	private final ExtendTorpedoMidlet midlet;

	private AdvertTorpedoLi(ExtendTorpedoMidlet midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);
	}

	public static AdvertTorpedoLi Instance(ExtendTorpedoMidlet midlet) {
		if (instance == null) {
			instance = new AdvertTorpedoLi(midlet);
		}
		return instance;
	}

	/** The stand-in always runs as the start screen. */
	public boolean isStartScreen() {
		return true;
	}

	protected void paint(Graphics g) {
		g.setColor(0x202040);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0xFFFFFF);
		g.drawString("AD", getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
	}

	/** The hand-over runs on the event thread, as the advert's own key handler. */
	protected void keyPressed(int keyCode) {
		midlet.startOriginApp();
	}
}
