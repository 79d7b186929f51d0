/*
 * Runs the main menu: a title image, a horizontal strip of menu buttons that slides when the
 * selection passes its three visible slots, and the version text. show loads images, builds the
 * buttons and starts music. update handles one key per call, redraws, and returns true only when
 * the exit entry is chosen. Starting or continuing a game drops images and buttons, runs a World
 * loop, then rebuilds them through reloadResources. draw moves the buttons toward their targets
 * and flags them while moving, and update ignores left and right until they settle.
 */
package unnamed;

import game.GameView;
import game.MainMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Title screen / main menu.
 * Shows title image, scrolling menu buttons, and version info.
 */
public final class TitleScreen extends Screen {

    /**
     * Array order fixes the button order. Entries are later identified by comparing their text
     * against the same string IDs, not by index.
     */
    private static String[] menuLabels = {
        StringTable.getString(182),
        StringTable.getString(183),
        StringTable.getString(187),
        StringTable.getString(184),
        StringTable.getString(186),
        StringTable.getString(188)
    };

    private Image titleImage = null;
    private Image cornerImage = null;
    private LetterBox[] buttons;
    private int animFrame;
    /**
     * The longest label's length plus one, times lineHeight; it is passed as each button's
     * vertical extent and used to place the row. A 4-character label with lineHeight 12 gives 60.
     */
    private int itemWidth;
    private int cornerWidth;
    /**
     * Width of the clip strip holding three buttons plus two half-margin gaps.
     */
    private int panelWidth;
    private int margin;
    /**
     * Spacing between buttons, and also the distance all buttons slide per scroll step.
     */
    private int itemStep;
    /**
     * Position of the selection within the three visible slots, 0 to 2; moving past either end
     * slides the strip instead.
     */
    private int scrollIndex;
    /**
     * Result of measureText on one wide character, exposed through getGlyphCode.
     */
    private int glyphCode;
    private int selectedIndex;
    /**
     * Holds the literal "null" until show reads the MIDlet-Version property.
     */
    private String appVersion;

    public TitleScreen() {
        super(2);
        appVersion = "null";
        titleImage = null;
        cornerImage = null;
        itemWidth = 0;
        cornerWidth = 0;
        panelWidth = 0;
        margin = 0;
        itemStep = 0;
        scrollIndex = 0;
        glyphCode = GraphicsUtil.measureText("\u5B57");
        selectedIndex = 0;
        animFrame = 0;

        // Slots are empty until layoutButtons creates each LetterBox.
        buttons = new LetterBox[menuLabels.length];
    }

    public final void show() {
        super.show();
        titleImage = GraphicsUtil.loadImage("/title.png");
        cornerImage = GraphicsUtil.loadImage("/corner.png");
        layoutButtons();
        // getAppProperty reads the MIDlet-Version attribute from the application descriptor or
        // manifest.
        appVersion = ((MIDlet) MainMIDlet.instance).getAppProperty("MIDlet-Version");
        GameResources.playMidi(0, -1, GameResources.volumeIndex);
    }

    private void layoutButtons() {
        // releaseResources nulls the array, so a reload needs it recreated here.
        if (buttons == null) {
            buttons = new LetterBox[menuLabels.length];
        }

        margin = GameView.screenWidth / 11;

        // itemWidth is only ever raised, never reset, so repeated layouts keep the largest width
        // measured.
        if (cornerImage != null) {
            cornerWidth = cornerImage.getWidth();
            for (int i = 0; i < menuLabels.length; i++) {
                int w = (menuLabels[i].length() + 1) * GraphicsUtil.lineHeight;
                if (itemWidth < w) {
                    itemWidth = w;
                }
            }
        }

        // 2 * margin / 2 equals margin. For example, screenWidth 176 gives margin 16, and
        // cornerWidth 40 then gives panelWidth 136 and itemStep 48.
        panelWidth = cornerWidth * 3 + 2 * margin / 2;
        itemStep = cornerWidth + margin / 2;

        int count = menuLabels.length;
        int xPos = margin;

        // Buttons go left to right from margin at itemStep spacing on one row. The y leaves room
        // below for itemWidth, two corner heights and a text line; with the numbers above, x runs
        // 16, 64, 112 and so on.
        for (int i = 0; i < count; i++) {
            buttons[i] = new LetterBox(this, menuLabels[i], cornerImage, xPos,
                    GameView.screenHeight - itemWidth - cornerImage.getHeight() * 2 - GraphicsUtil.lineHeight,
                    cornerWidth, itemWidth);
            xPos += itemStep;
        }

        // Check for save game to determine initial selection
        GameData save = GameResources.loadGame();
        if (save != null) {
            for (int i = 0; i < count; i++) {
                if (menuLabels[i].equals(StringTable.getString(183))) {
                    selectedIndex = i;
                    scrollIndex = Math.min(selectedIndex, 2);
                    break;
                }
            }
        }

        selectButton(selectedIndex);
    }

    /**
     * index must be a valid button index; exactly that button is pressed and every other one
     * released.
     */
    private void selectButton(int index) {
        int count = buttons.length;
        buttons[index].setPressed(true);
        for (int i = 0; i < count; i++) {
            if (i != index) {
                buttons[i].setPressed(false);
            }
        }
    }

    public final boolean update() {
        int key = GameView.consumePressedKey();
        boolean exit = false;

        switch (key) {
        // enabled is set by draw while a button is still sliding; navigation is ignored until all
        // have arrived.
        case Canvas.KEY_NUM4: // LEFT / prev
            boolean anyMoving = false;
            for (int i = 0; i < this.buttons.length; i++) {
                if (this.buttons[i].enabled) {
                    anyMoving = true;
                    break;
                }
            }
            if (anyMoving) {
                break;
            }
            int prevIdx = this.selectedIndex;
            this.selectedIndex--;
            this.selectedIndex = Math.max(this.selectedIndex, 0);
            // Leaving slot 0 means the selection went left of the window. All buttons then target
            // one itemStep right, unless the selection was already the first entry. The targets
            // start from originX, which equals the previous target because navigation waits for
            // movement to finish.
            this.scrollIndex--;
            if (this.scrollIndex < 0) {
                this.scrollIndex = 0;
                if (prevIdx == 0) {
                    break;
                }
                for (int i = 0; i < this.buttons.length; i++) {
                    this.buttons[i].setOffset(
                            this.buttons[i].originX + this.itemStep,
                            this.buttons[i].originY);
                }
            }
            this.selectButton(this.selectedIndex);
            break;

        case -6:
        case Canvas.KEY_NUM5: // FIRE / select
            String selected = menuLabels[this.selectedIndex];

            if (selected.equals(StringTable.getString(182))) {
                // Images and buttons are released for the duration of the game loop and rebuilt
                // afterwards.
                World world = new World(1, 13, 16);
                world.reloadParty();
                this.releaseResources();
                world.runLoop();
                this.reloadResources();
            } else if (selected.equals(StringTable.getString(183))) {
                // The save is loaded again at selection time; if there is none, string 79 is shown
                // for 2000 ms.
                GameData save = GameResources.loadGame();
                if (save == null) {
                    TimedMessage msg = new TimedMessage(StringTable.getString(79), 2000L);
                    msg.runLoop();
                } else {
                    this.releaseResources();
                    World world = new World(1, 1, 1);
                    world.restoreState(save);
                    world.runLoop();
                    this.reloadResources();
                }
            } else if (selected.equals(StringTable.getString(188))) {
                exit = true;
            } else if (selected.equals(StringTable.getString(186))) {
                String aboutText = "#ff0000\u4e71\u4e16\u5bfb\u9f99(Example Games\u6b63\u7248)# \nExample Publisher\u4ee3\u7406\u53d1\u884c\n\u5ba2\u670d\u7535\u8bdd: 00000000(\u514d\u8d39)\n\u5ba2\u670d\u4fe1\u7bb1: support@publisher.example\n\nExample Games\u51fa\u54c1\n\u00a9 2009 ExampleSoft\n\n\u5236\u4f5c\u7fa4:\nExample Studio\n\u9879\u76ee\u8d1f\u8d23:Alex\n\u6e38\u620f\u7b56\u5212:Blake\n\u4e3b\u7a0b\u5e8f:Alex\n\u7a0b\u5e8f:Casey\n\u4eba\u7269\u52a8\u753b:Dana\n\u5730\u56fe\u5236\u4f5c:Eli\n\u6280\u80fd\u6548\u679c:Frankie\n\u6e38\u620f\u754c\u9762:Gray\n\u89d2\u8272\u5934\u50cf,\u63d2\u56fe:Harper\n\u8d28\u91cf\u76d1\u63a7:Ivy,Jordan,Kai,Lee";

                InfoBox aboutBox = new InfoBox(StringTable.getString(186),
                                                       aboutText);
                // The about text is shown in a full-screen popup.
                DialogPanel popup = new DialogPanel(aboutBox, 0, 0, GameView.screenWidth, GameView.screenHeight);
                popup.runLoop();
            } else if (selected.equals(StringTable.getString(184))) {
                String helpText = GraphicsUtil.readText("/help.dat");
                // Both help resources are joined with a blank line between them.
                String text = new StringBuffer().append(helpText).append("\n\n").append(GraphicsUtil.readText("/help2.dat")).toString();
                InfoBox helpBox = new InfoBox(StringTable.getString(184), text);
                DialogPanel popup = new DialogPanel(helpBox, 0, 0, GameView.screenWidth, GameView.screenHeight);
                popup.runLoop();
            } else if (selected.equals(StringTable.getString(187))) {
                // Settings open in a full-screen popup.
                SimpleMenuScreen settings = new SimpleMenuScreen();
                DialogPanel popup = new DialogPanel(settings, 0, 0, GameView.screenWidth, GameView.screenHeight);
                popup.runLoop();
            }
            break;

        case Canvas.KEY_NUM6: // RIGHT / next
            boolean anyActive = false;
            for (int i = 0; i < this.buttons.length; i++) {
                if (this.buttons[i].enabled) {
                    anyActive = true;
                    break;
                }
            }
            if (anyActive) {
                break;
            }
            int prevIdx2 = this.selectedIndex;
            this.selectedIndex++;
            this.selectedIndex = Math.min(this.selectedIndex, menuLabels.length - 1);
            // Mirrors the left case: passing slot 2 slides every button one itemStep left, unless
            // the selection was already the last entry. With six entries, moving from index 2 to 3
            // leaves entries 1 to 3 visible.
            this.scrollIndex++;
            if (this.scrollIndex > 2) {
                this.scrollIndex = 2;
                if (prevIdx2 == menuLabels.length - 1) {
                    break;
                }
                for (int i = 0; i < this.buttons.length; i++) {
                    this.buttons[i].setOffset(
                            this.buttons[i].originX - this.itemStep,
                            this.buttons[i].originY);
                }
            }
            this.selectButton(this.selectedIndex);
            break;
        }

        // Redraws on every call, whether or not a key arrived, so the slide animation keeps
        // running.
        draw(GameView.graphics, 0, 0);
        GameView.instance.flushGraphics();
        return exit;
    }

    public final void draw(Graphics g, int x, int y) {
        // The clip is reset to the whole screen first; the value saved below is then this
        // full-screen clip.
        g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        GameView.fillScreen(g, 0);

        int count;
        if (titleImage != null) {
            // Anchor 3 (HCENTER | VCENTER) centres the title image on the screen.
            g.drawImage(titleImage, GameView.halfWidth, GameView.halfHeight, 3);
        }
        if (this.buttons != null) {
            // Save clip and set button clip region
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();

            // Buttons are clipped to the strip, so a button sliding in or out is cut at the strip
            // edges.
            g.setClip(this.margin, 0, this.panelWidth, GameView.screenHeight);

            count = this.buttons.length;
            for (int i = 0; i < count; i++) {
                LetterBox btn = this.buttons[i];
                int vx = this.margin;
                int vw = this.panelWidth;
                int vh = GameView.screenHeight;

                // Check if button is visible in scroll area
                int visLeft = vx - btn.boxWidth;
                int visRight = vw + btn.boxWidth;
                int visTop = 0;
                int visBottom = vh + 0;

                // A button counts as visible when originX lies between margin - boxWidth and
                // margin + panelWidth; only such buttons are painted.
                if (btn.originX >= visLeft && btn.originX <= visLeft + visRight
                        && btn.originY >= visTop && btn.originY <= visTop + visBottom) {
                    btn.highlighted = true;
                } else {
                    btn.highlighted = false;
                }

                // Animate movement toward offset
                if (this.buttons[i].originX == this.buttons[i].offsetX
                        && this.buttons[i].originY == this.buttons[i].offsetY) {
                    this.buttons[i].enabled = false;
                } else {
                    this.buttons[i].enabled = true;
                    this.buttons[i].originX = GraphicsUtil.approach(
                            this.buttons[i].originX, this.buttons[i].offsetX);
                    this.buttons[i].originY = GraphicsUtil.approach(
                            this.buttons[i].originY, this.buttons[i].offsetY);
                }

                if (this.buttons[i].highlighted) {
                    this.buttons[i].paint(g);
                }
            }

            // Restore clip
            g.setClip(clipX, clipY, clipW, clipH);

            // Draw arrows
            if (this.cornerImage != null) {
                this.animFrame = (this.animFrame + 1) % 20;
                // The arrows are centred on the button row. animFrame / 5 runs 0 to 3, pushing
                // each arrow outward by up to 3 pixels.
                int cy = this.buttons[0].restY + this.itemWidth / 2 + this.cornerImage.getHeight() / 2;
                GraphicsUtil.drawImageAt(g, GameResources.arrowImage, 0,
                        this.margin - GameResources.arrowImage.getHeight() - this.animFrame / 5, cy, 20);
                GraphicsUtil.drawImageAt(g, GameResources.arrowImage, 2,
                        this.margin + this.panelWidth + this.animFrame / 5, cy, 20);
            }
        }

        Sprite.drawOutlinedText(g, GameConfig.colorAB, GameConfig.colorAC, "\u00A9 2009 Example Games", GameView.halfWidth, GameView.screenHeight, 33);
        Sprite.drawOutlinedText(g, GameConfig.colorAB, GameConfig.colorAC, appVersion, 0, 0, 20);
    }

    /**
     * Repeats the loading steps of show except reading the version, which keeps its earlier value.
     */
    private void reloadResources() {
        titleImage = GraphicsUtil.loadImage("/title.png");
        cornerImage = GraphicsUtil.loadImage("/corner.png");
        layoutButtons();
        GameResources.playMidi(0, -1, GameResources.volumeIndex);
    }

    /**
     * While buttons is null, draw skips the button strip and arrows.
     */
    private void releaseResources() {
        titleImage = null;
        cornerImage = null;
        buttons = null;
    }

    /**
     * Static accessor returning the given screen's glyphCode.
     */
    static int getGlyphCode(TitleScreen screen) {
        return screen.glyphCode;
    }
}
