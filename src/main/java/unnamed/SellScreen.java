/*
 * Lists the inventory's sellable slots with unit price and count, shows the player's gold as a
 * title and the selected item's description below. layout stacks titleLabel, itemList and
 * descriptionBox vertically and fills the list through refreshItems, which keeps row i of itemList
 * matched to element i of items. On fire, a ChoiceDialog offers actions. Selling opens a quantity
 * picker with its own frame loop drawn straight to GameView.graphics; on success it removes the
 * items, adds gold and rebuilds the list. Describing opens an InfoBox popup over this screen's
 * last drawn position.
 */
package unnamed;

import game.GameView;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Inventory screen with item list, description panel,
 * and an action menu for selling or describing items.
 */
public final class SellScreen extends Element {

    /**
     * Index 0 of actionLabels also serves as this screen's title. handleInput treats that label as
     * the sell action.
     */
    private static final String[] actionLabels;
    /**
     * Height of the description footer: three text lines.
     */
    private static int footerHeight;
    /**
     * Position from the most recent draw, reused to place the describe popup over this screen.
     */
    private int lastX;
    private int lastY;
    private int animFrame;
    private ListBox itemList;
    /**
     * Slots parallel to itemList rows; getSelectedItem indexes it with the list's selection.
     */
    private Vector items;
    private AutoScrollText titleLabel;
    private AutoScrollText descriptionBox;

    public SellScreen() {
        super(StringTable.getString(31));
        itemList = new ListBox();
        items = new Vector();
        titleLabel = new AutoScrollText();
        descriptionBox = new AutoScrollText();
        lastX = 0;
        lastY = 0;
        animFrame = 0;

        // This fills items with every non-null slot. layout's refreshItems later rebuilds it with
        // valid types only, keeping items index-aligned with the list rows.
        for (int i = 0; i < World.instance.inventory.length; i++) {
            Slot slot = World.instance.inventory[i];
            if (slot != null) {
                items.addElement(slot);
            }
        }
    }

    public final void draw(Graphics g, int x, int y) {
        lastX = x;
        lastY = y;
        animFrame = (animFrame + 1) % 20;

        // Description text background at bottom
        g.setColor(GameConfig.colorAf);
        // Fills a band descriptionBox.height tall that ends 3 pixels above the bottom and is inset
        // 3 pixels each side. It is drawn before the children so their text lands on top.
        g.fillRect(x + 3, y + height - descriptionBox.height - 3, width - 6, descriptionBox.height);

        super.drawChildren(g, x, y);
    }

    public final void layout() {
        // fixedY is the next free y, in this order: title row, a ColorBar.COLOR_COUNT-high
        // separator, the list, another separator, then the footer.
        int fixedY = 3;
        titleLabel.x = 3;
		titleLabel.y = 3;
        titleLabel.width = width - 6;
        titleLabel.height = GraphicsUtil.lineHeight;
        setTitle();
        addChild(titleLabel);
        fixedY += titleLabel.height;
        addText(fixedY);
        fixedY += ColorBar.COLOR_COUNT;

        itemList.x = 3;
        itemList.y = fixedY;
        itemList.width = width - 6;
        // The list takes whatever the other parts leave. For example, height 200, lineHeight 12
        // and a COLOR_COUNT of 2 give fixedY 17, footer 36 and list height 200 - 17 - 36 - 2 =
        // 145.
        itemList.height = height - fixedY - footerHeight - ColorBar.COLOR_COUNT;
        refreshItems();
        addChild(itemList);
        fixedY += itemList.height;
        addText(fixedY);
        fixedY += ColorBar.COLOR_COUNT;

        descriptionBox.x = 3;
        descriptionBox.y = fixedY;
        descriptionBox.width = width - 6;
        descriptionBox.height = footerHeight;
        // Runs after refreshItems so the description matches the freshly filled list.
        updateDescription();
        addChild(descriptionBox);
    }

    private void refreshItems() {
        // Both collections are cleared and refilled together; adding to one without the other
        // would shift every selection onto the wrong slot.
        itemList.clear();
        items.removeAllElements();
        for (int i = 0; i < World.instance.inventory.length; i++) {
            Slot slot = World.instance.inventory[i];
            if (slot != null && slot.item.hasValidType()) {
                items.addElement(slot);
                // The unit price is sortOrder / 2 using integer division, followed by the count;
                // sortOrder 25 with count 3 gives "12(3)".
                String price = new StringBuffer().append(slot.item.sortOrder / 2).append("(").append(slot.count).append(")").toString();
                itemList.addItem(slot.item.getName(), price);
            }
        }
        itemList.clampSelection();
    }

    private Slot getSelectedItem() {
        int sel = itemList.getSelectedIndex();
        // Returns null on an empty list or out-of-range selection; every caller treats null as
        // nothing to act on.
        if (items.size() == 0 || sel < 0 || sel >= items.size()) {
            return null;
        }
        return (Slot) items.elementAt(sel);
    }

    private void updateDescription() {
        Slot slot = getSelectedItem();
        if (slot == null) {
            descriptionBox.setText(null);
        } else {
            descriptionBox.setText(slot.item.getDescription());
        }
    }

    public final boolean handleInput(int key, int message) {
        // The description advances one scroll step on every key event, before the key is handled.
        descriptionBox.scroll();
        int actionIndex;

        switch (key) {
        case Canvas.KEY_NUM8: // DOWN / scroll down
            itemList.selectNext();
            updateDescription();
            break;

        case Canvas.KEY_NUM5: // FIRE / select action
            ChoiceDialog menu;
            (menu = new ChoiceDialog(actionLabels, 4, 1, true)).runLoop();
            actionIndex = menu.getResult();

            // Only result 0 proceeds. The action is then found by matching the chosen label's
            // text, so string 31 sells, string 47 describes and string 48 takes neither branch.
            if (actionIndex == 0) {
                String action = menu.getSelectedText();

                if (action.equals(StringTable.getString(31))) {
                    // Sell item
                    Slot slot = this.getSelectedItem();
                    if (slot == null) {
                        break;
                    }

                    // The picker is 100 pixels wide and three padded text rows tall, centred in
                    // this.animation's bounds; lineHeight 12 gives a height of 14 * 3 + 6 = 48.
                    int quantityLabelY = (GraphicsUtil.lineHeight + 2) * 3 + 6;
                    int dialogX = this.animation.x + (this.animation.width - 100) / 2;
                    int dialogY = this.animation.y + (this.animation.height - quantityLabelY) / 2;
                    Graphics g = GameView.graphics;
                    int selectedQuantity = 0;
                    int cardValue = 0;
                    boolean selling = false;
                    int blinkAnim = 0;

                    // Each pass handles one key, redraws the picker and flushes. The loop exits
                    // only through a successful sale or key code -7. A confirm at quantity 0, or a
                    // failed removeItem, stays in the loop.
                    do {
                        blinkAnim = (blinkAnim + 1) % 20;
                        long frameStart = System.currentTimeMillis();
                        switch (GameView.consumePressedKey()) {
                        case Canvas.KEY_NUM5: // FIRE/confirm
                            // Perform sale
                            if (selectedQuantity == 0) {
                                selling = false;
                            } else {
                                // A negative result is an error code, shown as text from
                                // World.describeError; gold is added only when removal succeeds.
                                int result = World.instance.removeItem(slot.item, selectedQuantity);
                                if (result < 0) {
                                    TimedMessage msg = new TimedMessage(World.describeError(result), 2000L);
                                    msg.runLoop();
                                    selling = false;
                                } else {
                                    World.instance.addGold(cardValue);
                                    TimedMessage msg2 = new TimedMessage(StringTable.getString(73), 2000L);
                                    msg2.runLoop();
                                    // Title, list and description are rebuilt so the new gold
                                    // amount, reduced counts and emptied slots show immediately.
                                    this.setTitle();
                                    this.refreshItems();
                                    this.updateDescription();
                                    selling = true;
                                }
                            }
                            if (selling) {
                                return false;
                            }
                            break;
                        case Canvas.KEY_NUM4: // left / decrease qty
                            selectedQuantity--;
                            if (selectedQuantity < 0) {
                                selectedQuantity = 0;
                            }
                            // The total is computed on the whole product, so 3 items with
                            // sortOrder 25 give 75 / 2 = 37, while the list's unit price shows 12.
                            cardValue = selectedQuantity * slot.item.sortOrder / 2;
                            break;
                        case Canvas.KEY_NUM6: // right / increase qty
                            selectedQuantity++;
                            // The quantity is capped at the slot's count, so the sale never
                            // requests more than the slot holds.
                            if (selectedQuantity > slot.count) {
                                selectedQuantity = slot.count;
                            }
                            cardValue = selectedQuantity * slot.item.sortOrder / 2;
                            break;
                        // Key code -7 closes the picker without selling.
                        case -7:
                            return false;
                        default:
                            break;
                        }

                        int ddy = dialogY + 3;
                        // Background
                        g.setColor(0x938161);
                        // Two lines plus padding: the item name row and the total value row.
                        g.fillRect(dialogX, ddy, 100, (GraphicsUtil.lineHeight << 1) + 4);

                        // Item name
                        Sprite.drawOutlinedText(g, 0, 0xFFFFFF, slot.item.getName(), dialogX + 50, ddy, 17);
                        ddy += GraphicsUtil.lineHeight + 2;

                        // Total value
                        String countLine = new StringBuffer().append(cardValue).append(" ").append(StringTable.getString(12)).toString();
                        Sprite.drawOutlinedText(g, 3218182, 16769131, countLine, dialogX + 50, ddy, 17);
                        ddy += GraphicsUtil.lineHeight + 2;

                        // Quantity row background
                        g.setColor(0xC5B096);
                        g.fillRect(dialogX, ddy, 100, GraphicsUtil.lineHeight + 2);
                        // Moves down half a line so the number and arrows, which are vertically
                        // centred on ddy, sit in the middle of the quantity row.
                        ddy += GraphicsUtil.lineHeight / 2 + 1;

                        // Selected quantity
                        GraphicsUtil.drawNumber(g, GameResources.numImage, selectedQuantity, dialogX + 50, ddy, 3);

                        // Arrows
                        GraphicsUtil.drawImageAt(g, GameResources.arrowImage, 0,
                                dialogX + 3 + 5 - blinkAnim / 4, ddy, 6);
                        GraphicsUtil.drawImageAt(g, GameResources.arrowImage, 2,
                                dialogX + 100 - 3 - 5 + blinkAnim / 4, ddy, 10);

                        // Border
                        BorderedPanel.drawBorder(g, BorderedPanel.borderColors, dialogX, dialogY, 100, quantityLabelY);
						
                        GameView.instance.flushGraphics();

                        long elapsed = System.currentTimeMillis() - frameStart;
                        // Paces frames to about 33 ms with at least a 5 ms sleep. For example, a
                        // 20 ms frame sleeps 13 ms, and a 40 ms frame still sleeps 5 ms.
                        GraphicsUtil.sleep(Math.max(5L, 33L - elapsed));

                    } while (true);

                } else if (action.equals(StringTable.getString(47))) {
                    // Show item description
                    Slot slot = this.getSelectedItem();
                    if (slot == null) {
                        break;
                    }

                    // The popup reuses the bounds from the last draw so it covers this screen
                    // exactly.
                    RecordBase item = slot.item;
                    InfoBox descBox = new InfoBox(item.getName(),
                                                         item.getDescription());
                    DialogPanel popup = new DialogPanel(descBox, this.lastX, this.lastY,
                            this.width, this.height);
                    popup.runLoop();
                }
            }
            break;

        case Canvas.KEY_NUM2: // UP / scroll up
            itemList.selectPrevious();
            updateDescription();
            break;
        }
        return false;
    }

    public final void show() {
    }

    public final void hide() {
    }

    /**
     * The title is string 101 followed by the current gold; called from layout and after each
     * sale.
     */
    private void setTitle() {
        String title = new StringBuffer().append(StringTable.getString(101)).append(World.instance.gold).toString();
        titleLabel.setText(title);
    }

    static {
        // Built when the class loads, so StringTable must already return text by then.
        actionLabels = new String[] {
            StringTable.getString(31),
            StringTable.getString(47),
            StringTable.getString(48)
        };
        footerHeight = GraphicsUtil.lineHeight * 3;
    }
}
