/*
 * Lets the player choose which members of World.instance.party are active, showing up to three
 * 50-pixel rows at a time with a sprite, a battle icon and a rest icon. show must run before the
 * first draw, because draw uses the sprite array and icon images that show creates. handleInput
 * moves cursor and pageStart and flips the cursor member's enabled flag. It refuses a change that
 * would push the enabled count above maxParty or below one. draw reads the same fields each frame
 * to place the marker, the icon highlights and the scroll arrows.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Party management screen for adding/removing characters from the active party.
 */
public final class PartyScreen extends Element {

    private int topMargin;
    private int leftMargin;
    /**
     * Index into World.instance.party of the highlighted member; handleInput keeps it between 0
     * and the last index.
     */
    private int cursor;
    /**
     * Mirror of the cursor member's enabled flag, re-read on every cursor move and set directly on
     * add or remove; draw uses it to choose the marker position.
     */
    private boolean selectedInParty;
    /**
     * First party index drawn; handleInput sets it only to 0 or 1, so the list scrolls by at most
     * one row.
     */
    private int pageStart;
    /**
     * Frame counter cycling 0 to 19; the arrows sit 5 pixels lower during ticks 0 to 9, which
     * makes them bounce.
     */
    private int animTick;
    /**
     * One sprite per party index, indexed like World.instance.party; null until show builds it.
     */
    private AnimatedSprite[] partyMembers;
    private int spriteOffsetX;
    private int spriteOffsetY;
    /**
     * Cap checked when adding a member; removal is separately limited to keep at least one member
     * enabled.
     */
    private static int maxParty = 3;
    private Image selectIcon;
    private Image battleIcon;
    private Image restIcon;

    public PartyScreen() {
        super(GraphicsUtil.loadImage("/m_6.png"), GraphicsUtil.loadImage("/mf_6.png"));
        topMargin = 5;
        leftMargin = 5;
        cursor = 0;
        // Reads party[0], so the party must be non-empty before this screen is constructed.
        selectedInParty = World.instance.party[cursor].isEnabled();
        pageStart = 0;
        partyMembers = null;
        spriteOffsetX = 0;
        spriteOffsetY = 0;

        // Icons stay null until show loads them; draw dereferences them without a check.
        selectIcon = null;
        battleIcon = null;
        restIcon = null;
    }

    public final void draw(Graphics g, int x, int y) {
        // Background
        g.setColor(BorderedPanel.shadowColor);
        g.fillRect(x, y, width, height);
        if (BorderedPanel.frameBackground != null) {
            g.drawImage(BorderedPanel.frameBackground,
                    x + (width - BorderedPanel.frameBackground.getWidth()) / 2,
                    y + (height - BorderedPanel.frameBackground.getHeight()) / 2, 20);
        }

        // Selection indicator
        int iconX = x + leftMargin - 2;
        int iconY = y + topMargin;
        // The marker row is the cursor clamped to the third visible row. For example, cursor 3
        // with pageStart 1 shows members 1 to 3 and marks row 2.
        int iconRow = cursor > 2 ? 2 : cursor;

        // An active member's marker sits just left of the battle icon, otherwise just left of the
        // rest icon. The + 25 is half a row, so the marker is vertically centred on its row.
        if (selectedInParty) {
            GraphicsUtil.drawImageAt(g, selectIcon, 0,
                    iconX + 5 + 50,
                    iconY + 1 + 25 + iconRow * 50 - selectIcon.getHeight() / 2, 20);
        } else {
            GraphicsUtil.drawImageAt(g, selectIcon, 0,
                    iconX + 8 + 50 + selectIcon.getWidth() + battleIcon.getWidth(),
                    iconY + 1 + 25 + iconRow * 50 - selectIcon.getHeight() / 2, 20);
        }

        // Draw party member entries
        int showCount = World.instance.party.length >= 3 ? 3 : World.instance.party.length;
        for (int i = pageStart; i < pageStart + showCount; i++) {
            Character member = World.instance.party[i];
            AnimatedSprite spr = partyMembers[i];

            if (spr != null) {
                spr.update();
                spr.draw(g, iconX + spriteOffsetX, iconY + spriteOffsetY);
            }

            // The icon for the member's current state gets a colorAf box behind it, starting one
            // pixel up and left and one pixel larger. Enabled highlights the battle icon; disabled
            // highlights the rest icon.
            if (member.isEnabled()) {
                g.setColor(GameConfig.colorAf);
                g.fillRect(iconX + 7 + 50 + selectIcon.getWidth() - 1,
                        iconY + (50 - battleIcon.getHeight()) / 2 - 1,
                        battleIcon.getWidth() + 1, battleIcon.getHeight() + 1);
                GraphicsUtil.drawImageAt(g, battleIcon, 0,
                        iconX + 7 + 50 + selectIcon.getWidth(),
                        iconY + (50 - battleIcon.getHeight()) / 2, 20);
                GraphicsUtil.drawImageAt(g, restIcon, 0,
                        iconX + 9 + battleIcon.getWidth() + 50 + 2 * selectIcon.getWidth(),
                        iconY + (50 - battleIcon.getHeight()) / 2, 20);
            } else {
                GraphicsUtil.drawImageAt(g, battleIcon, 0,
                        iconX + 7 + 50 + selectIcon.getWidth(),
                        iconY + (50 - battleIcon.getHeight()) / 2, 20);
                g.setColor(GameConfig.colorAf);
                g.fillRect(iconX + 9 + battleIcon.getWidth() + 50 + 2 * selectIcon.getWidth() - 1,
                        iconY + (50 - battleIcon.getHeight()) / 2 - 1,
                        battleIcon.getWidth() + 1, battleIcon.getHeight() + 1);
                GraphicsUtil.drawImageAt(g, restIcon, 0,
                        iconX + 9 + battleIcon.getWidth() + 50 + 2 * selectIcon.getWidth(),
                        iconY + (50 - battleIcon.getHeight()) / 2, 20);
            }
            iconY += 50;
        }

        // Children, including the addText separators from layout, are drawn over the rows.
        super.drawChildren(g, x, y);
        animTick = (animTick + 1) % 20;
        int bounce = animTick < 10 ? 5 : 0;

        // Bottom arrow - can scroll down
        if (World.instance.party.length >= 4 && pageStart == 0) {
            int arrowY = y + topMargin + 50 * 3 + 6;
            GraphicsUtil.drawImageAt(g, GameResources.arrowImage, 7, x + 18 * 5 + 3, arrowY + bounce, 40);
        }
        // Top arrow - can scroll up
        if (World.instance.party.length >= 4 && pageStart == 1) {
            GraphicsUtil.drawImageAt(g, GameResources.arrowImage, 4, x + 18 * 5 + 3, y + 12 + bounce, 40);
        }

        // The frame border is drawn last so it overlays any row content reaching the edges.
        BorderedPanel.drawBorderImages(g, BorderedPanel.frameCornerA, BorderedPanel.frameCornerC, BorderedPanel.borderColors, x, y, width, height);
    }

    /**
     * Places three addText separators 50 pixels apart, matching the row height used in draw; the
     * base is taken from x.
     */
    public final void layout() {
        int descY = x - 20 + 3;
        descY += 50;
        addText(descY);
        descY += 50;
        addText(descY);
        descY += 50;
        addText(descY);
    }

    /**
     * Returns false for every key; only the four keys below change state.
     */
    public final boolean handleInput(int key, int message) {
        switch (key) {
        case Canvas.KEY_NUM2: // UP
            // With a single member the cursor never moves and pageStart stays 0.
            if (World.instance.party.length > 1) {
                cursor--;
                if (cursor <= 0) {
                    cursor = 0;
                }
                if (cursor < 3) {
                    pageStart = 0;
                }
                selectedInParty = World.instance.party[cursor].isEnabled();
            }
            break;
        case Canvas.KEY_NUM4: // LEFT - add to party
            // Only a disabled member can be added; the enabled count is recounted on each press
            // rather than stored.
            if (!World.instance.party[cursor].isEnabled()) {
                int count = 0;
                for (int i = 0; i < World.instance.party.length; i++) {
                    if (World.instance.party[i].isEnabled()) {
                        count++;
                    }
                }
                if (count < maxParty) {
                    selectedInParty = true;
                    World.instance.party[cursor].setEnabled(selectedInParty);
                } else {
                    // At the maxParty limit, string 105 is shown for 2000 ms and nothing changes.
                    TimedMessage msg = new TimedMessage(StringTable.getString(105), 2000L);
                    msg.runLoop();
                }
            }
            break;
        case Canvas.KEY_NUM8: // DOWN
            if (World.instance.party.length > 1) {
                cursor++;
                // Clamps to the last index. For example, with four members the cursor stops at 3,
                // which sets pageStart 1 so members 1 to 3 are shown.
                if (cursor >= World.instance.party.length - 1) {
                    cursor = World.instance.party.length - 1;
                }
                if (cursor >= 3) {
                    pageStart = 1;
                }
                selectedInParty = World.instance.party[cursor].isEnabled();
            }
            break;
        case Canvas.KEY_NUM6: // RIGHT - remove from party
            if (World.instance.party[cursor].isEnabled()) {
                int count = 0;
                for (int i = 0; i < World.instance.party.length; i++) {
                    if (World.instance.party[i].isEnabled()) {
                        count++;
                    }
                }
                // Removing is allowed only while another member stays enabled; otherwise string
                // 106 is shown for 2000 ms.
                if (count > 1) {
                    selectedInParty = false;
                    World.instance.party[cursor].setEnabled(selectedInParty);
                } else {
                    TimedMessage msg = new TimedMessage(StringTable.getString(106), 2000L);
                    msg.runLoop();
                }
            }
            break;
        }
        return false;
    }

    public final void hide() {
    }

    /**
     * Builds the sprites and loads the icons that draw relies on, so this must run before the
     * first draw. Each member gets its own sprite facing direction 0.
     */
    public final void show() {
        partyMembers = new AnimatedSprite[World.instance.party.length];
        for (int i = 0; i < partyMembers.length; i++) {
            AnimatedSprite member = World.instance.party[i];
            partyMembers[i] = new AnimatedSprite(member.getSource());
            partyMembers[i].setDirection(0);
            partyMembers[i].applyState(true);
        }
        selectIcon = GraphicsUtil.loadImage("/sel.png");
        battleIcon = GraphicsUtil.loadImage("/inbattle.png");
        restIcon = GraphicsUtil.loadImage("/rest.png");
        // Places each sprite 22 pixels right of and 35 pixels below its row's top-left corner.
        spriteOffsetX = 22;
        spriteOffsetY = 35;
    }
}
