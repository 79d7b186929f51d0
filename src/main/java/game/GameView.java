/*
 * Full-screen game canvas that owns the shared Graphics, screen geometry and key state used by the
 * rest of the game. MainMIDlet runs it on a new thread, and run plays the splash loop, then the
 * title loop, then ends the MIDlet. Key events are stored by keyPressed and keyReleased and polled
 * by game code through consumePressedKey and getHeldKey. hideNotify pauses the view; while paused,
 * flushGraphics shows only a message and FIRE resumes play.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.BattleScreen;
import unnamed.GameResources;
import unnamed.GraphicsUtil;
import unnamed.Screen;
import unnamed.SplashScreen;
import unnamed.Sprite;
import unnamed.TextLabel;
import unnamed.TitleScreen;

public final class GameView extends GameCanvas implements Runnable {
    public static GameView instance = null;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int halfWidth = 0;
    public static int halfHeight = 0;
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static int gameWidth = 0;
    public static int gameHeight = 0;
    public static Graphics graphics = null;
    private static int pressedKey = 0;
    private static int heldKey = 0;
    public boolean paused = false;
    private boolean pendingFlag = false;
    private String pauseText = "\u6309\u786e\u5b9a\u952e\u7ee7\u7eed!";
    private int frameCount = 0;
    private long lastFpsTime = 0;
    public static String tipText = null;

    public GameView() {
        // Passing false keeps key events flowing to keyPressed; full-screen mode is set before
        // getWidth and getHeight so the sizes cover the whole display.
        super(false);
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        halfWidth = screenWidth >> 1;
        halfHeight = screenHeight >> 1;
        // The play area is 176 wide and at most 208 high, centred on the screen: a 240x320 display
        // gives offsetX 32 and offsetY 56, and a screen narrower than 176 gives a negative
        // offsetX.
        gameWidth = 176;
        gameHeight = Math.min(screenHeight, 208);
        offsetX = (screenWidth - gameWidth) / 2;
        offsetY = (screenHeight - gameHeight) / 2;
        graphics = super.getGraphics();
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setFont(GraphicsUtil.font);
    }

    public final void run() {
        new SplashScreen().runLoop();
        TitleScreen title = new TitleScreen();
        title.runLoop();
        MainMIDlet.instance.notifyDestroyed();
    }

    public static void fillScreen(Graphics g, int color) {
        fillRect(g, color, 0, 0, screenWidth, screenHeight);
    }

    public static void fillRect(Graphics g, int color, int x, int y, int w, int h) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    public static void clearScreen(Graphics g) {
        fillScreen(g, 0);
    }

    protected final void keyPressed(int keyCode) {
        if (paused) {
            int action = getGameAction(keyCode);
            // While paused only FIRE (game action 8) resumes; paused is cleared first so the flush
            // below draws the game instead of the pause message, and every other key is ignored.
            if (action == 8) {
                paused = false;
                GameResources.replayMidi();
                BattleScreen.needsRedraw = true;
                Screen.drawAll(graphics);
                flushGraphics();
            }
        } else if (keyCode == -6 || keyCode == -7) {
            pressedKey = keyCode;
            heldKey = keyCode;
        } else {
            int action = getGameAction(keyCode);
            int key = keyCode;
            // Game actions UP, LEFT, RIGHT, DOWN and FIRE become the keypad codes KEY_NUM2, 4, 6,
            // 8 and 5, so game code checks one code per direction whether the keypad or a
            // direction pad was used.
            switch (action) {
                case 1:
                    key = 50;
                    break;
                case 2:
                    key = 52;
                    break;
                case 5:
                    key = 54;
                    break;
                case 6:
                    key = 56;
                    break;
                case 8:
                    key = 53;
                    break;
                default:
                    key = keyCode;
            }
            heldKey = key;
            pressedKey = key;
        }
    }

    protected final void keyReleased(int keyCode) {
        // Only the held key is cleared; a press not yet consumed stays in pressedKey.
        heldKey = 0;
    }

    /**
     * Returns the last press once and resets it to 0, so each press is seen by one poll.
     */
    public static int consumePressedKey() {
        int key = pressedKey;
        pressedKey = 0;
        return key;
    }

    public static void clearKeys() {
        pressedKey = 0;
        heldKey = 0;
    }

    public static int getHeldKey() {
        return heldKey;
    }

    public final void flushGraphics() {
        if (paused) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(0xFFFFFF);
            graphics.drawString(pauseText, screenWidth / 2, screenHeight / 2, Graphics.HCENTER|Graphics.BOTTOM);
            super.flushGraphics();
        } else {
            // frameCount counts flushes since lastFpsTime and restarts from 0 once more than 1000
            // ms have passed.
            if (lastFpsTime + 1000L < System.currentTimeMillis()) {
                frameCount = 0;
                lastFpsTime = System.currentTimeMillis();
            } else {
                frameCount++;
            }
            Screen top = Screen.top();
            if (top != null) {
                // The topmost screen's soft key icons go in the bottom corners: anchor 36 is
                // BOTTOM|LEFT and 40 is BOTTOM|RIGHT.
                Screen.drawIcon(graphics, top.leftKeyIcon, 0, screenHeight, 36);
                Screen.drawIcon(graphics, top.rightKeyIcon, screenWidth, screenHeight, 40);
            }
            super.flushGraphics();
        }
    }

    public static void loadTip() {
        String[] tips = GraphicsUtil.readLines("/tips.dat");
        if (tips == null) {
            return;
        }
        tipText = tips[GraphicsUtil.random(tips.length)];
    }

    /**
     * Draws a black screen with the percentage at bottom centre and the tip from the top left,
     * then flushes through instance, which must already exist.
     */
    public static void drawProgress(int percent) {
        Graphics g = graphics;
        fillScreen(g, 0);
        Sprite.drawOutlinedText(graphics, 0, 0xFFFFFF, percent + "%", halfWidth, screenHeight, Graphics.HCENTER|Graphics.BOTTOM);
        if (tipText != null) {
            TextLabel.drawColoredText(graphics, tipText, 0xFFFFFF, 0, 0, 0, screenWidth, screenHeight);
        }
        instance.flushGraphics();
    }

    public final void showNotify() {
    }

    /**
     * showNotify does nothing, so after the view is hidden the game stays paused until FIRE is
     * pressed.
     */
    public final void hideNotify() {
        paused = true;
        GameResources.stopMidi();
    }
}
