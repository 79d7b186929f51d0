/*
 * Shows text in a centred bordered box and closes it on a key press, or, when no key is pressed,
 * once its duration has passed since show.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import game.GameView;

public final class TimedMessage extends BorderedPanel {
	private String text = null;
	private long duration = -1;
	private long startTime = 0;
	
	public TimedMessage(String text, long dur) {
		this.duration = dur;
		
		this.text = text;
		
		int maxWidth = (GameView.screenWidth) - 30;
		// Width fits the text plus 6-pixel margins on each side, capped at the screen width less
		// 30; height is capped at the visible rows as in ChoiceDialog.
		int width = Math.min(GraphicsUtil.measureText(text) + 6 * 2, maxWidth);
		int height = 0;
		int maxVisibleLines = (GameView.screenHeight - 30 - 6) /
				GraphicsUtil.lineHeight;
		int totalLines = GraphicsUtil.countLines(text, width - 6 * 2);
		if (totalLines > maxVisibleLines) {
			height = maxVisibleLines * GraphicsUtil.lineHeight + 6;
		}
		else {
			height = totalLines * GraphicsUtil.lineHeight + 6;
		}
		
		this.x = (GameView.screenWidth - width) / 2;
		this.y = (GameView.screenHeight) / 2 - height / 2;
		// The stored width is 6 wider than the one used to centre and wrap.
		this.width = width + 6;
		this.height = height;
	}
	
	public final void show() {
		super.show();
		// The countdown starts when shown, not when built.
		startTime = System.currentTimeMillis();
	}
	
	public final void draw(Graphics g, int ox, int oy) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		
		g.clipRect(x, y, width, height);
		
		g.setColor(GameConfig.colorU);
		g.fillRect(x, y, width - 1, height - 1);
        BorderedPanel.drawBorderImage(g, BorderedPanel.frameCornerB, colors,
        		x, y, width, height);
        
		int textY = y + 3;
		GraphicsUtil.drawWrappedText(g, text, GameConfig.colorV, textY,
				ox + 9, textY, width - 12, height - 6);

		g.setClip(clipX, clipY, clipW, clipH);
	}
	
	public final boolean handleInput(int key, int data) {
		boolean result = true;
		
		// without a key press the message closes once its duration has passed
		if (key == 0 && data != 48) {
			// A duration of -1 never expires, so such a message waits for a key.
			result = duration != -1 &&
					startTime + duration < System.currentTimeMillis();
		}
		
		return result;
	}
}
