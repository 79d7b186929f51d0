/*
 * Runs the whole startup in one update call. It shows each logo that loads for 2 seconds on white,
 * then loads shared images, index, colors, levels and strings while drawing progress steps. It
 * pads the loading phase to 2 seconds, clears the screen and blocks in the volume menu until
 * KEY_NUM5 commits a choice. draw is empty because both phases paint straight to GameView.graphics
 * and flush it themselves.
 */
package unnamed;

import game.GameView;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends Screen {
	private static String[] logoNames = new String[]{"logo0", "logo1", "logo2"};

	public SplashScreen() {
		super(4);
	}

	public final void draw(Graphics g, int x, int y) {
	}

	public final boolean update() {
		for(int i = 0; i < logoNames.length; ++i) {
			Image logo = GraphicsUtil.loadImage("/" + logoNames[i] + ".png");
			// A logo that fails to load is skipped along with its 2-second wait.
			if (logo != null) {
				GameView.graphics.setColor(0xffffff);
				GameView.graphics.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
				GameView.graphics.drawImage(logo, GameView.halfWidth, GameView.halfHeight, 3);
				GameView.instance.flushGraphics();
				GraphicsUtil.sleep(2000L);
			}
		}

		// Timing starts after the logos, so the padding below covers only the loading phase.
		long startTime = System.currentTimeMillis();
		GameView.loadTip();
		GameView.drawProgress(10);
		GameView.drawProgress(20);
		// These must load before any BorderedPanel border is drawn. While frameCornerA is null, corner
		// images are silently left out.
		ResourceArchive pakFile = ResourceArchive.open("/c.pak");
		BorderedPanel.frameCornerA = pakFile.getImage("corner1.png");
        BorderedPanel.frameCornerB = pakFile.getImage("corner2.png");
        BorderedPanel.frameCornerC = pakFile.getImage("corner3.png");
        BorderedPanel.frameBackground = GraphicsUtil.loadImage("/bg.png");
		GameResources.numImage = pakFile.getImage("num.png"); 
		GameResources.numDecImage = pakFile.getImage("num_dec.png");
		GameResources.numAddImage = pakFile.getImage("num_add.png");
		// digitWidth is a thirteenth of the strip's width, so a 130-pixel image gives 10.
		GameResources.digitWidth = GameResources.numImage.getWidth() / 13;
		GameResources.digitHeight = GameResources.numImage.getHeight();
		GameResources.numBigImage = pakFile.getImage("num_big.png");
		GameResources.numBigMpImage = pakFile.getImage("num_big_mp.png");
		GameResources.numBigAddImage = pakFile.getImage("num_big_add.png");
		GameResources.numBigImage.getWidth();
		GameResources.arrowImage = pakFile.getImage("arrow.png");
		GameResources.meImage = pakFile.getImage("me.png");
		pakFile.getImage("in.png");
        GameResources.rImage = pakFile.getImage("r.png");
		GameResources.oImage = pakFile.getImage("o.png");
		GameView.drawProgress(30);
		GameResources.loadIndex();
		GameView.drawProgress(40);
		GameResources.loadColors();
		GameView.drawProgress(50);
		GameResources.loadLevels();
		StringTable.loadStrings();
		GameView.drawProgress(100);
		GraphicsUtil.sleep(1000L);
		GameResources.rbSprite = new AnimatedSprite("rb");
		GameResources.rbSprite.reload();
		System.gc();
		GraphicsUtil.sleep(200L);
		// elapsed includes the 1000 ms and 200 ms sleeps above. If loading takes 300 ms, elapsed
		// is 1500 and the final wait is 500 ms.
		long elapsed = System.currentTimeMillis() - startTime;
		GraphicsUtil.sleep(2000L - elapsed);
		GameView.tipText = null;
		// Clears the tip and the screen before the menu's first frame.
		GameView.clearScreen(GameView.graphics);
		GameView.instance.flushGraphics();
		runSelectMenu();
		return true;
	}

	/**
	 * Blocking volume menu that runs at about 30 frames per second. KEY_NUM4 and KEY_NUM6 step
	 * through volumeSteps with wraparound, and KEY_NUM5 stores and applies the choice, then
	 * returns.
	 */
	public static void runSelectMenu() {
		int w = 100;
		// Addition binds tighter than the shift: (lineHeight+2)*2+6, so lineHeight 12 gives 34.
		int h = (GraphicsUtil.lineHeight + 2 << 1) + 6;
		int x = (GameView.screenWidth - w) / 2;
		int y = (GameView.screenHeight - h) / 2;
		int animFrame = 0;
		int selection = GameResources.volumeIndex;
		String label = GameResources.getLabel(selection);
		Graphics g = GameView.graphics;

		while(true) {
			// animFrame cycles 0 to 19. Divided by 4 below, it moves each arrow 0 to 4 pixels
			// before snapping back.
			animFrame = (animFrame + 1) % 20;
			long frameStart = System.currentTimeMillis();
			int key = GameView.consumePressedKey();
			switch(key) {
			case Canvas.KEY_NUM4:
				// Adding the length first keeps the result non-negative. With 4 steps, selection 0
				// becomes (0-1+4)%4 = 3, the last step.
				selection = (selection - 1 + GameResources.volumeSteps.length) % GameResources.volumeSteps.length;
				label = GameResources.getLabel(selection);
				break;
			case Canvas.KEY_NUM5:
				GameResources.volumeIndex = selection;
				GameResources.setVolume(selection);
				return;
			case Canvas.KEY_NUM6:
				selection = (selection + 1 + GameResources.volumeSteps.length) % GameResources.volumeSteps.length;
				label = GameResources.getLabel(selection);
			}

			GameView.clearScreen(g);
			int elemX = x;
			int elemY = y + 3;
			int elemW = w;
			int elemH = (GraphicsUtil.lineHeight << 1) + 4;
			g.setColor(GameConfig.colorAv);
			g.fillRect(elemX, elemY, elemW, elemH);
			Sprite.drawOutlinedText(g, GameConfig.colorAw, GameConfig.colorAx, StringTable.getString(29), elemX + elemW / 2, elemY, 17);
			elemY += GraphicsUtil.lineHeight + 2;
			elemH = GraphicsUtil.lineHeight + 2;
			g.setColor(GameConfig.colorAy);
			g.fillRect(elemX, elemY, elemW, elemH);
			Sprite.drawOutlinedText(g, GameConfig.colorAz, GameConfig.colorAA, label, elemX + elemW / 2, elemY, 17);
			elemY += GraphicsUtil.lineHeight / 2 + 1;
			// The left arrow moves from elemX+8 toward elemX+4. The right arrow mirrors it outward
			// from elemX+elemW-8.
			int leftArrowX = elemX + 3 + 5 - animFrame / 4;
			int leftArrowY = elemY;
			GraphicsUtil.drawImageAt(g, GameResources.arrowImage, 0, leftArrowX, leftArrowY, 6);
			int rightArrowX = elemX + elemW - 3 - 5 + animFrame / 4;
			int rightArrowY = elemY;
			GraphicsUtil.drawImageAt(g, GameResources.arrowImage, 2, rightArrowX, rightArrowY, 10);
			// The border is drawn last, over the filled bands.
			BorderedPanel.drawBorder(g, BorderedPanel.borderColors, x, y, w, h);
			GameView.instance.flushGraphics();
			// Aims for 33 ms per frame with a floor of 5 ms. A 20 ms frame sleeps 13 ms, and a 40
			// ms frame sleeps 5 ms.
			long sleepTime = Math.max(5L, 33L - (System.currentTimeMillis() - frameStart));
			GraphicsUtil.sleep(sleepTime);
		}
	}
}
