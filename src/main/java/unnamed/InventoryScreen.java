/*
 * Shows the party's inventory as a row of tabs above a scrolling item list and a fixed-height
 * description box. layout() places the list and the description box as children. show() and tab
 * changes rebuild the list from World.instance, and keypad input moves the selection, switches
 * tabs or opens action dialogs. The items vector and the list box rows stay index-aligned, so one
 * selection index is used for both and each removal is applied to both, as well as to the World's
 * slots. draw() records the screen position so later dialogs open over the same area.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class InventoryScreen extends Element {

   /**
    * Screen position from the last draw() call, reused to place the item-info DialogPanel over
    * this screen.
    */
   private int viewX = 0;
   private int viewY = 0;
   private ListBox itemMenu;
   /**
    * Slots for the current tab, in the same order as the rows of itemMenu.
    */
   private Vector items;
   private AutoScrollText descriptionBox;
   /**
    * Room for three text lines, subtracted from the list height in layout().
    */
   private static int descriptionHeight = GraphicsUtil.lineHeight * 3;
   private int selectedTab;
   private int tabWidth;
   /**
    * Tab captions. refreshItems() and handleInput() choose their behaviour by comparing the
    * selected caption to string-table entries, so the order here only sets the left-to-right order
    * of the tabs.
    */
   private static final String[] tabNames = new String[]{StringTable.getString(7), StringTable.getString(44), StringTable.getString(37), StringTable.getString(35), StringTable.getString(36)};
   private static String[] itemOptions = new String[]{StringTable.getString(38), StringTable.getString(47), StringTable.getString(40), StringTable.getString(48)};
   /**
    * The itemOptions entries without the first one, offered on the tabs after the first that allow
    * actions.
    */
   private static String[] otherOptions = new String[]{StringTable.getString(47), StringTable.getString(40), StringTable.getString(48)};


   public InventoryScreen() {
      super(GraphicsUtil.loadImage("/m_2.png"), GraphicsUtil.loadImage("/mf_2.png"));
      this.viewX = 0;
      this.viewY = 0;
      this.itemMenu = new ListBox();
      this.items = new Vector();
      this.descriptionBox = new AutoScrollText();
      this.selectedTab = 0;
      this.tabWidth = 0;
   }

   /**
    * Stacks, from top to bottom, the tab row, a separator, the list, another separator and the
    * description box, with a 3-pixel margin. The list takes whatever height is left. With
    * lineHeight 12, COLOR_COUNT 2 and height 200, top becomes 17 and the list gets 200-17-3-36-2 =
    * 142. The second separator then sits at 159 and the description box spans 161 to 197.
    */
   public final void layout() {
      int top = GraphicsUtil.lineHeight + 3;
      super.addText(top);
      top += ColorBar.COLOR_COUNT;
      this.refreshItems();
      this.itemMenu.x = 3;
      this.itemMenu.y = top;
      this.itemMenu.width = this.width - 6;
      this.itemMenu.height = this.height - top - 3 - descriptionHeight - ColorBar.COLOR_COUNT;
      super.addChild(this.itemMenu);
      top += this.itemMenu.height;
      super.addText(top);
      top += ColorBar.COLOR_COUNT;
      this.descriptionBox.x = 3;
      this.descriptionBox.y = top;
      this.descriptionBox.width = this.width - 6;
      this.descriptionBox.height = descriptionHeight;
      super.addChild(this.descriptionBox);
      this.refreshDescription();
      // Gives the five tabs equal widths across the inner width. With width 176 each tab is
      // (176-6)/5 = 34 pixels, and any remainder of the division is left unused at the right.
      this.tabWidth = (this.width - 6) / tabNames.length;
   }

   /**
    * Rebuilds the list for the selected tab. It clears the old rows and selection, asks the World
    * for the slots matching the tab's type set, adds one row per slot and then refreshes the
    * description. If no caption matches, the list stays empty.
    */
   private void refreshItems() {
      this.items.removeAllElements();
      this.itemMenu.clear();
      this.itemMenu.reset();
      if(tabNames[this.selectedTab].equals(StringTable.getString(7))) {
         this.items = World.instance.findItemsMatching(RecordBase.typesOne);
      } else if(tabNames[this.selectedTab].equals(StringTable.getString(44))) {
         this.items = World.instance.findItemsMatching(RecordBase.typesAll);
      } else if(tabNames[this.selectedTab].equals(StringTable.getString(35))) {
         this.items = World.instance.findItemsMatching(RecordBase.typesTwo);
      } else if(tabNames[this.selectedTab].equals(StringTable.getString(37))) {
         this.items = World.instance.findItemsMatching(RecordBase.typesSeventeen);
      } else if(tabNames[this.selectedTab].equals(StringTable.getString(36))) {
         this.items = World.instance.findItemsMatching(RecordBase.typesFour);
      }

      for(int i = 0; i < this.items.size(); ++i) {
         Slot slot = (Slot)this.items.elementAt(i);
         // The slot count becomes the row's second string, beside the item name.
         this.itemMenu.addItem(slot.item.getName(), String.valueOf(slot.count));
      }

      this.refreshDescription();
   }

   /**
    * Draws from back to front: the background fill and centred frame image, the unselected tabs,
    * the highlighted selected tab, the description background, the children and last the border.
    */
   public final void draw(Graphics graphics, int x, int y) {
      this.viewX = x;
      this.viewY = y;
      graphics.setColor(BorderedPanel.shadowColor);
      graphics.fillRect(x, y, this.width, this.height);
      if(BorderedPanel.frameBackground != null) {
         // Anchor 20 is Graphics.TOP | Graphics.LEFT, so these offsets centre the image in the
         // screen.
         graphics.drawImage(BorderedPanel.frameBackground, x + (this.width - BorderedPanel.frameBackground.getWidth()) / 2, y + (this.height - BorderedPanel.frameBackground.getHeight()) / 2, 20);
      }

      int tabX = x + 3;

      for(int tab = 0; tab < tabNames.length; ++tab) {
         if(tab != this.selectedTab) {
            graphics.setColor(BorderedPanel.shadowColor);
            graphics.fillRect(tabX, y + 3, this.tabWidth + 2, GraphicsUtil.lineHeight);
            // Anchor 17 is Graphics.TOP | Graphics.HCENTER, which centres the caption in its tab.
            Sprite.drawOutlinedText(graphics, GameConfig.colorI, GameConfig.colorH, tabNames[tab], tabX + this.tabWidth / 2, y + 3, 17);
         }

         tabX += this.tabWidth;
      }

      // The selected tab is drawn after the loop. Its highlight is two pixels wider than a tab
      // step, so it overlaps the neighbour on its right instead of being covered by it.
      graphics.setColor(GameConfig.colorAf);
      graphics.fillRect(x + 3 + this.tabWidth * this.selectedTab, y + 3, this.tabWidth + 2, GraphicsUtil.lineHeight);
      Sprite.drawOutlinedText(graphics, GameConfig.colorG, GameConfig.colorF, tabNames[this.selectedTab], x + 3 + this.tabWidth * this.selectedTab + this.tabWidth / 2, y + 3, 17);
      graphics.setColor(GameConfig.colorAf);
      // Filled before drawChildren so the description box's text is drawn over this background.
      graphics.fillRect(x + 3, y + this.height - this.descriptionBox.height - 3, this.width - 6, this.descriptionBox.height);
      super.drawChildren(graphics, x, y);
      BorderedPanel.drawBorderImages(graphics, BorderedPanel.frameCornerA, BorderedPanel.frameCornerA, BorderedPanel.borderColors, x, y, this.width, this.height);
   }

   public final boolean handleInput(int keyCode, int keyState) {
      // Every key press advances the description's auto-scroll, whatever the key is. Every path
      // through the switch returns false.
      this.descriptionBox.scroll();
      // Keypad 2/8 move the selection, 4/6 switch tabs, 5 opens the item actions
      switch(keyCode) {
      case Canvas.KEY_NUM2:
         this.itemMenu.selectPrevious();
         this.refreshDescription();
         return false;
      case Canvas.KEY_NUM4:
         // Adding the length before the modulo keeps the index non-negative, so tab 0 wraps to tab
         // 4.
         this.selectedTab = (this.selectedTab - 1 + tabNames.length) % tabNames.length;
         this.refreshItems();
         return false;
      case Canvas.KEY_NUM5:
         // There is nothing to act on in an empty tab.
         if(this.items.size() == 0) {
            return false;
         }

         Slot slot = null;
         int index;
         // The first tab offers the four itemOptions. Of these, only the string-38 entry consumes
         // items.
         if(tabNames[this.selectedTab].equals(StringTable.getString(7))) {
            ChoiceDialog dialog;
            dialog = new ChoiceDialog(itemOptions, 4, 1, true);
            dialog.runLoop();
            // Any result other than 0 closes the dialog without acting.
            if(dialog.getResult() != 0) {
               return false;
            }

            String choice;
            if((choice = dialog.getSelectedText()).equals(StringTable.getString(38))) {
               slot = null;
               if((index = this.itemMenu.getSelectedIndex()) >= 0 && index < this.items.size()) {
                  slot = (Slot)this.items.elementAt(index);
               }

               // At enhance level 127 a single-entry dialog is shown, and confirming it applies
               // the item to every party member. Otherwise the dialog has one entry per member
               // listing name, HP and MP. The entries are built in party order, so the dialog's
               // selected index is also the party index.
               if(((Equipment)slot.item).getEnhanceLevel() == 127) {
                  dialog = new ChoiceDialog(new String[]{StringTable.getString(50)}, 4, 1, true);
               } else {
                  String[] memberLines = new String[World.instance.party.length];

                  for(int i = 0; i < memberLines.length; ++i) {
                     Character member = World.instance.party[i];
                     memberLines[i] = member.displayName + "\n";
                     memberLines[i] = memberLines[i] + StringTable.getString(52) + ":" + member.getHp() + "/" + member.getMaxHp() + "\n";
                     memberLines[i] = memberLines[i] + StringTable.getString(53) + ":" + member.getMp() + "/" + member.getMaxMp();
                  }

                  dialog = new ChoiceDialog(memberLines, 4, 1, true);
               }

               dialog.runLoop();
               if(dialog.getResult() == 0) {
                  // The count is reduced before the bonuses are applied. When it reaches zero (for
                  // example, count 1 becomes 0), the slot leaves the list, the items vector and
                  // the World, but the local slot reference is still used below. Otherwise only
                  // the row's count text is updated.
                  --slot.count;
                  if(slot.count <= 0) {
                     this.itemMenu.removeItem(index);
                     this.items.removeElement(slot);
                     World.instance.removeSlot(slot);
                  } else {
                     this.itemMenu.setItem(index, slot.item.getName(), String.valueOf(slot.count));
                  }

                  Character member;
                  if(dialog.getSelectedText().equals(StringTable.getString(50))) {
                     for(int i = 0; i < World.instance.party.length; ++i) {
                        member = World.instance.party[i];
                        ((Equipment)slot.item).applyBonuses(member);
                     }
                  } else {
                     member = World.instance.party[dialog.getSelectedIndex()];
                     ((Equipment)slot.item).applyBonuses(member);
                  }
               }

               return false;
            }

            if(choice.equals(StringTable.getString(47))) {
               slot = null;
               if((index = this.itemMenu.getSelectedIndex()) >= 0 && index < this.items.size()) {
                  slot = (Slot)this.items.elementAt(index);
               }

               // Shows the item's name and description in a panel the size of this screen, at its
               // last drawn position.
               InfoBox message = new InfoBox(slot.item.getName(), slot.item.getDescription());
               DialogPanel panel;
               (panel = new DialogPanel(message, this.viewX, this.viewY, this.width, this.height)).runLoop();
               return false;
            }

            if(choice.equals(StringTable.getString(40))) {
               // Discards the whole slot whatever its count. It is removed from the items vector,
               // the World and the list row at the same index.
               if((index = this.itemMenu.getSelectedIndex()) >= 0 && index < this.items.size()) {
                  Slot removed = (Slot)this.items.elementAt(index);
                  this.items.removeElement(removed);
                  World.instance.removeSlot(removed);
                  this.itemMenu.removeItem(index);
               }

               return false;
            }
         } else {
            // This tab allows no actions.
            if(tabNames[this.selectedTab].equals(StringTable.getString(35))) {
               return false;
            }

            ChoiceDialog dialog;
            dialog = new ChoiceDialog(otherOptions, 4, 1, true);
            dialog.runLoop();
            if(dialog.getResult() != 0) {
               return false;
            }

            String choice;
            if((choice = dialog.getSelectedText()).equals(StringTable.getString(47))) {
               slot = null;
               if((index = this.itemMenu.getSelectedIndex()) >= 0 && index < this.items.size()) {
                  slot = (Slot)this.items.elementAt(index);
               }

               InfoBox message = new InfoBox(slot.item.getName(), slot.item.getDescription());
               DialogPanel panel;
               (panel = new DialogPanel(message, this.viewX, this.viewY, this.width, this.height)).runLoop();
               return false;
            }

            if(choice.equals(StringTable.getString(40))) {
               if((index = this.itemMenu.getSelectedIndex()) >= 0 && index < this.items.size()) {
                  Slot removed = (Slot)this.items.elementAt(index);
                  this.items.removeElement(removed);
                  World.instance.removeSlot(removed);
                  this.itemMenu.removeItem(index);
               }

               return false;
            }
         }
         break;
      case Canvas.KEY_NUM6:
         // Wraps from the last tab back to the first: (4 + 1 + 5) % 5 = 0.
         this.selectedTab = (this.selectedTab + 1 + tabNames.length) % tabNames.length;
         this.refreshItems();
         return false;
      case Canvas.KEY_NUM8:
         this.itemMenu.selectNext();
         this.refreshDescription();
         return false;
      }

      return false;
   }

   /**
    * Shows the selected slot's description, or empty text when there is no valid selection, such
    * as on an empty tab.
    */
   private void refreshDescription() {
      int index;
      Slot slot = ((index = this.itemMenu.getSelectedIndex()) < 0 || index >= this.items.size()?null:(Slot)this.items.elementAt(index));
      if(slot != null) {
         this.descriptionBox.setText(slot.item.getDescription());
      } else {
         this.descriptionBox.setText("");
      }
   }

   /**
    * Reloads the list each time the screen is shown, so slot changes made elsewhere appear.
    */
   public final void show() {
      this.refreshItems();
   }

   public final void hide() {}

}
