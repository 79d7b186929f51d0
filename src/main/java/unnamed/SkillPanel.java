package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.GameView;

/**
 * Skill training panel that displays a party member's skills with their
 * cost, and allows the player to change individual skills using fatigue points.
 * Also shows the currently selected skill's description.
 */
public final class SkillPanel extends Element {
    // ---- Selection & Animation ----
    private int selectedIndex = 0;// Currently selected party member index

    private int blinkTick = 0;// Animation counter for the arrow blink effect

    // ---- Rendering Resources ----
    private int panelX = 0;// Cached panel X position (absolute screen coordinate)

    private int panelY = 0;// Cached panel Y position (absolute screen coordinate)

    private int padding = 2;// Internal padding offset from the outer border

    private Image skillIcon = null;// Skill point icon shown in the header row

    private Character selectedMember = null;// The currently selected party member object

    private AnimatedSprite memberView = null;// Animated sprite preview of the selected party member's character

    private int leftOffset = 0;// Left offset of the sprite preview

    private int rowHeight = 0;// Height of the header row

    // ---- Child Components ----
    private ListBox listBox = new ListBox();// Scrollable skill list showing costs

    private AutoScrollText detailBox = new AutoScrollText();// Description area for the currently selected skill
    private static int gap;

    // ---- Menu Items ----
    private static String[] fullMenu;

    private static String[] limitedMenu;

    static {
        // The description box is three font lines high.
        gap = 3 * GraphicsUtil.lineHeight;
        // handleInput compares the chosen text with these same StringTable entries, so labels and
        // checks must stay in step. Only fullMenu offers entry 43, the change option.
        fullMenu = new String[] { StringTable.getString(43), StringTable.getString(47),
                StringTable.getString(48) };
        limitedMenu = new String[] { StringTable.getString(47), StringTable.getString(48) };
    }

    // ---- Constructor ----
    public SkillPanel() {
        // Load panel background
        super(GraphicsUtil.loadImage("/m_1.png"),
                GraphicsUtil.loadImage("/mf_1.png"));
    }

    // ---- Layout Methods ----
    /**
     * Lays out the skill panel: the header row (sprite, skill points, navigation),
     * the skill list and the description text box, each preceded by a separator.
     */
    public final void layout() {
        leftOffset = 22;
        rowHeight = 35;
        // Header band: 2 + 35 = 37 before the first separator.
        int currentY = padding + rowHeight;

        // Separator below the header row
        addText(currentY);
        // ColorBar.COLOR_COUNT serves as the separator height.
        currentY += ColorBar.COLOR_COUNT;

        // Skill list area
        listBox.x = 3;
        listBox.y = currentY;
        listBox.width = width - 6;
        // The list takes whatever height is left after the header, two separators and the
        // description box.
        listBox.height = height - currentY - ColorBar.COLOR_COUNT - gap;

        // Loads the selected party member's data into the display
        showEntry(selectedIndex);
        refreshList();
        addChild(listBox);
        currentY += listBox.height;// Advance past list box

        // Separator above the description area
        addText(currentY);
        currentY += ColorBar.COLOR_COUNT;

        detailBox.x = 3;
        detailBox.y = currentY;
        detailBox.width = width - 6;
        detailBox.height = gap;
        addChild(detailBox);
        // Fills the box only after it is sized and added.
        updateDetail();
    }

    /**
     * Rebuilds the skill list from the current party member's skill data.
     * Each entry shows its cost, or a placeholder text when it is not available.
     */
    private void refreshList() {
        // Clear and repopulate with the selected party member's skills

        listBox.clear();
        // List rows follow getBuffs order one to one; getSelectedEntry relies on this to map the
        // list index back to a Skill.
        Vector v = selectedMember.getBuffs();
        for (int i = 0; i < v.size(); i++) {
            Skill u;
            // Skills that can change show their change cost; others show string 42.
            if ((u = (Skill)v.elementAt(i)).canChange())
                listBox.addItem(u.getTitle(), "" + u.getChangeCost());
            else listBox.addItem(u.getTitle(), StringTable.getString(42));
        }
    }

    /**
     * Loads a party member by index and sets up their display:
     * creates an animated sprite for their map character, updates the list,
     * and refreshes the description.
     *
     * @param index The party member index to display
     */
    private void showEntry(int index) {
        // Sets the selected party member and initializes the sprite preview
        selectedMember = World.instance.party[index];
        // A new preview sprite for each member; direction 0 with applyState(true) selects
        // animation 4, flipped.
        memberView = new AnimatedSprite(selectedMember.getSource());
        memberView.setDirection(0);
        memberView.applyState(true);
        refreshList();
        listBox.reset();
        updateDetail();
    }

    /**
     * Called when this panel becomes visible. Loads the selected party member
     * and the skill point icon from resources.
     */
    public final void show() {
        showEntry(selectedIndex);
        skillIcon = GraphicsUtil.loadImage("/skillpoint.png");
    }

    /**
     * Called when this panel is hidden. Releases all cached resources and references
     * to free memory (character reference, sprite, icon image).
     */
    public final void hide() {
        // draw skips the whole header while memberView is null.
        memberView = null;
        selectedMember = null;
        skillIcon = null;
    }

    // ---- Rendering ----
    /**
     * Renders the skill panel with: shadow fill, centered background, the header row
     * with sprite, skill points and navigation arrows, the description box background,
     * all child elements and the border.
     *
     * @param g Graphics context
     */
    public final void draw(Graphics g, int x, int y) {
        // Caches absolute position for the dialogs opened by handleInput()
        panelX = x;
        // Dialogs opened in handleInput are placed with these; before the first draw they are 0, 0.
        panelY = y;

        // Fill the panel shadow area
        g.setColor(BorderedPanel.shadowColor);
        g.fillRect(x, y, width, height);

        // Draw centered frame decoration
        if (BorderedPanel.frameBackground != null)
            g.drawImage(BorderedPanel.frameBackground, x + (width - BorderedPanel.frameBackground.getWidth()) / 2,
                    y + (height - BorderedPanel.frameBackground.getHeight()) / 2, 20);

        // Draw header row: skill point icon and value, sprite, navigation arrows
        if (memberView != null) {
            {
                // Advances the preview animation once per paint, so its speed follows the repaint
                // rate.
                memberView.update();
                // x + 22 + 16 + 5 + 2, i.e. x + 45 with the values set in layout().
                int iconX = x + leftOffset + 16 + 5 + padding;
                int iconY = 0;
                if (skillIcon != null) {
                    // Centers the icon in the 35-pixel header: a 15-pixel icon gives y + 2 + 10.
                    iconY = y + padding + (rowHeight - skillIcon.getHeight()) / 2;
                    g.drawImage(skillIcon, iconX, iconY, 20);
                }
                int rightStart = iconX + ((skillIcon != null ? skillIcon.getWidth() : 0) + 2 * padding);
                int textX = rightStart + (width - rightStart) / 2;
                // Anchor 17 is Graphics.HCENTER | Graphics.TOP; the number shown is the member's
                // fatigue.
                GraphicsUtil.drawNumber(g, GameResources.numBigImage,
                        this.selectedMember.fatigue, textX, iconY, 17);
                int spriteX = x + leftOffset;
                // The sprite is drawn at the bottom edge of the header row.
                int spriteY = y + rowHeight;
                memberView.draw(g, spriteX, spriteY);

                // If this is not the only party member, draw blinking navigation arrows
                if (World.instance.party.length > 1) {
                    // Cycles 0 to 19: arrows sit 5 pixels inward for 10 paints, then at rest for
                    // 10.
                    blinkTick = (blinkTick + 1) % 20;
                    int offset = blinkTick < 10 ? 5 : 0;
                    // Anchors 36 and 40 are BOTTOM | LEFT and BOTTOM | RIGHT, so both arrows rest
                    // on the header's bottom edge.
                    g.drawImage(GameResources.arrowImage, x + 3 + offset, spriteY, 36);
                    GraphicsUtil.drawImageAt(g, GameResources.arrowImage, 2, x + 176 - 3 - offset,
                            spriteY, 40);
                }
            }
        }

        // Draws the detail box background and children
        g.setColor(GameConfig.colorAf);
        // Fills the area detailBox occupies, before the children draw over it.
        g.fillRect(x + 3, y + height - 3 - detailBox.height, detailBox.width, detailBox.height);

        // Children draw after the backgrounds and before the border, so the border stays on top.
        super.drawChildren(g, x, y);

        // Draws border image elements for visual distinction
        BorderedPanel.drawBorderImages(g, BorderedPanel.frameCornerA, BorderedPanel.frameCornerA, BorderedPanel.borderColors, x,
                y, width, height);
    }

    // ---- Private Helper Methods ----
    /**
     * Gets the currently selected skill entry.
     *
     * @return The selected entry, or null if list is empty
     */
    private Skill getSelectedEntry() {
        // An empty list gives null; the '5' handler checks the size before calling.
        if (listBox.size() == 0) return null;
        int listIndex = listBox.getSelectedIndex();
        return (Skill)selectedMember.getBuffs().elementAt(listIndex);
    }

    /**
     * Updates the description text box with the currently selected skill's description.
     * Called when the selection changes within the list.
     */
    private void updateDetail() {
        Skill entry;
        if ((entry = getSelectedEntry()) != null) detailBox.setText(entry.getDescription());
    }

    // ---- Input Handling ----
    /**
     * Handles key input for the skill panel:
     * '2'/'8' navigate the skill list, '4'/'6' switch between party members,
     * '5' opens a menu for the selected skill.
     *
     * When the change option is chosen, a dialog describes the change and a
     * confirmation follows. If confirmed and enough fatigue is available, the
     * skill is replaced and the cost is spent; otherwise an error message is shown.
     *
     * @param key Key code
     * @return always false
     */
    public final boolean handleInput(int key, int underFlow) {
        // Runs on every key, before the key is handled.
        detailBox.scroll();
        switch (key) {
            case Canvas.KEY_NUM2: // '2' -> previous skill in list
                listBox.selectPrevious();
                updateDetail();
                break;

            case Canvas.KEY_NUM4: // '4' -> previous party member
                if (World.instance.party.length > 0) {
                    // Adding the length keeps the result non-negative: with 3 members, 0 goes to
                    // 2.
                    selectedIndex = (selectedIndex - 1 + World.instance.party.length)
                            % World.instance.party.length;
                    showEntry(selectedIndex);
                }
                break;

            case Canvas.KEY_NUM5: // '5' -> pop-up menu (dependent on status)
                if (listBox.size() > 0) {
                    ChoiceDialog panel;
                    Skill entry;
                    // Skills that cannot change get the menu without the change option.
                    if (!(entry = getSelectedEntry()).canChange())
                        panel = new ChoiceDialog(limitedMenu, 4, 1, true);
                    else
                        panel = new ChoiceDialog(fullMenu, 4, 1, true);
                    panel.runLoop();
                    String answer;
                    if (panel.getResult() == 0) // an item was selected
                    {
                        answer = panel.getSelectedText();
                        Skill skill = getSelectedEntry();
                        if (answer.equals(StringTable.getString(43))) {
                            if (!skill.canChange()) {
                                new TimedMessage(StringTable.getString(97), 2000L)
                                        .runLoop();
                                break;
                            }
                            // The replacement is looked up from the selected skill's next id; no
                            // match ends the action.
                            Skill replacement = GameResources.getBuff(skill.getNextId());
                            if (skill == null || replacement == null) break;
                            String changeText = skill.describeChange(replacement);
                            Graphics g = GameView.graphics;
                            InfoBox msg = new InfoBox(StringTable.getString(94), changeText);
                            DialogPanel pane = new DialogPanel(msg, panelX, panelY, width, height);
                            pane.show();
                            Character member = World.instance.party[selectedIndex];
                            // Captured before the dialog for the confirmation text; cost is also
                            // the amount deducted.
                            short available = selectedMember.fatigue;
                            short cost = skill.getChangeCost();
                            StringBuffer sb = new StringBuffer();
                            sb.append(StringTable.getString(90));
                            sb.append(available);
                            sb.append("\n");
                            sb.append(StringTable.getString(43));
                            sb.append(StringTable.getString(91));
                            sb.append(cost);
                            sb.append("\n");
                            // The same color string as GameConfig.redHex, closed by a lone '#'.
                            sb.append("#ff0000");
                            sb.append(StringTable.getString(92));
                            sb.append("#");
                            // Modal loop for the change dialog
                            while (true) {
                                long startTime = System.currentTimeMillis();
                                int pressed = GameView.consumePressedKey();
                                switch (pressed) {
                                    case -7:
                                        pane.hide();
                                        return false;
                                    case -6:
                                    case Canvas.KEY_NUM5:
                                        TimedMessage message = new TimedMessage(sb
                                                .toString(), -1L);
                                        message.runLoop();
                                        if (ChoiceDialog.confirm(true) == true) {
                                            // Fatigue is checked only after confirmation, against
                                            // the current fatigue and change cost.
                                            if (selectedMember.fatigue < skill.getChangeCost())
                                            { // there is not enough fatigue
                                                TimedMessage err = new TimedMessage(StringTable.getString(95),
                                                        2000L);
                                                err.runLoop();
                                                pane.hide();
                                                return false;
                                            }
                                            // Fatigue is deducted before the swap. The list and
                                            // description are rebuilt after it so they show the
                                            // new skill.
                                            selectedMember.adjustFatigue(-cost);
                                            member.replaceBuff(replacement, skill);
                                            refreshList();
                                            updateDetail();
                                        }
                                        pane.hide();
                                        return false;
                                    case Canvas.KEY_NUM2:
                                        // '2' and '8' scroll the message box here, not the skill
                                        // list.
                                        msg.handleInput(pressed, pressed);
                                        break;
                                    case Canvas.KEY_NUM8:
                                        msg.handleInput(pressed, pressed);
                                        break;
                                    default:
                                        break;
                                }
                                pane.paint(g);
                                GameView.instance.flushGraphics();
                                long endTime = System.currentTimeMillis();
                                // Frame pacing: about 33 ms per frame, at least 5 ms sleep
                                GraphicsUtil.sleep(Math.max(5L, 33L - (endTime - startTime)));
                            }
                        }

                        // The describe option opens its dialog at the position cached by draw.
                        if (answer.equals(StringTable.getString(47))) {
                            InfoBox msg = new InfoBox(skill.getTitle(),
                                    skill.getDescription());
                            DialogPanel pane = new DialogPanel(msg, panelX, panelY, width,
                                    height);
                            pane.runLoop();
                        }
                    }
                }
                break;

            case Canvas.KEY_NUM6: // '6' -> next party member
                if (World.instance.party.length > 0) {
                    // With 3 members, 2 goes to 0; the added length has no effect here.
                    selectedIndex = (selectedIndex + 1 + World.instance.party.length)
                            % World.instance.party.length;
                    showEntry(selectedIndex);
                }
                break;

            case Canvas.KEY_NUM8: // '8' -> next skill in list
                listBox.selectNext();
                updateDetail();
                break;

            default:
                break;
        }
        // Always false, whichever key was handled.
        return false;
    }
}
