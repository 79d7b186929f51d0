/*
 * Runs a shop screen: a money line, a list of items with their prices and a scrolling description
 * of the selected item, stacked with colour bars between them. The constructor loads the items,
 * layout places the children, and handleInput moves the selection and refreshes the description.
 * Key 5 opens an option menu whose buy option runs its own blocking quantity loop that draws
 * straight to the screen, checks gold, adds the item through World and deducts the price.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import game.GameView;

public final class ItemShopScreen extends Element {
	private ListBox itemList = new ListBox();
	private Vector items = new Vector();
	private AutoScrollText infoPanel = new AutoScrollText();
	private AutoScrollText statsPanel = new AutoScrollText();
	private static int panelHeight = GraphicsUtil.lineHeight * 3;

	private int drawX = 0;
	private int drawY = 0;
	/**
	 * handleInput matches the chosen option by its text against entries 32 and 47. Entry 48 has no
	 * branch, so choosing it just closes the menu.
	 */
	private static final String[] optionLabels = {
		StringTable.getString(32),
		StringTable.getString(47),
		StringTable.getString(48)
	};
	private int frame = 0;
	
	/**
	 * Ids whose object fails to load are skipped, so list positions follow items, not itemIds.
	 */
	public ItemShopScreen(int[] itemIds) {
		super(StringTable.getString(32));
		
		if (itemIds != null) {
		for (int i = 0; i < itemIds.length; i++) {
			RecordBase item = null;
			if ((item = GameResources.loadObject(itemIds[i])) == null) {
				continue;
			}
			Slot s = new Slot();
			s.item = item;
			s.count = 0;
			items.addElement(s);
		}
		}
	}

	public final void draw(Graphics g, int x, int y) {
		// The last draw position is kept so the info dialog can cover the same area.
		drawX = x;
		drawY = y;
		
		g.setColor(GameConfig.colorAo);
		g.fillRect(x + 3, y + height - 3 - statsPanel.height,
				statsPanel.width, statsPanel.height);

		frame = (frame + 1) % 20;
		super.drawChildren(g, x, y);
	}
	
	public final void layout() {
		int contentY = 0;
		// money panel
		infoPanel.x = 3;
		infoPanel.y = 3;
		infoPanel.width = width - 6;
		infoPanel.height = GraphicsUtil.lineHeight;
		showMoney();
		addChild(infoPanel);
		contentY = 3 + infoPanel.height;
		
		// Each addText call is followed by a gap of ColorBar.COLOR_COUNT pixels, which the list
		// height also subtracts.
		addText(contentY);
		contentY = contentY + ColorBar.COLOR_COUNT;
		
		// item list
		itemList.x = 3;
		itemList.y = contentY;
		itemList.width = width - 6;
		// The list takes whatever height remains after the money line, two gaps, the description
		// panel and a 3-pixel margin.
		itemList.height = height - contentY - panelHeight - ColorBar.COLOR_COUNT - 3;
		
		for (int i = 0; i < items.size(); i++) {
			Slot s = (Slot) items.elementAt(i);
			// The second column shows sortOrder, which the buy loop also uses as the unit price.
			itemList.addItem(s.item.getName(), "" + s.item.sortOrder);
		}
		
		addChild(itemList);
		contentY = contentY + itemList.height;
		
		addText(contentY);
		contentY = contentY + ColorBar.COLOR_COUNT;
		
		// description of the selected item
		statsPanel.x = 3;
		statsPanel.y = contentY;
		statsPanel.width = width - 6;
		statsPanel.height = panelHeight;
		refreshStats();
		addChild(statsPanel);
	}
	
	private Slot getSelectedItem() {
		int index = itemList.getSelectedIndex();
		
		if (items.size() == 0 || index < 0 || index >= items.size()) {
			return null;
		}
		
		return (Slot) items.elementAt(index);
	}
	
	private void refreshStats() {
		Slot item = getSelectedItem();
		if (item == null) {
			statsPanel.setText(null);
			return;
		}
		
		statsPanel.setText(item.item.getDescription());
	}
	
	public final boolean handleInput(int key, int expected) {
		boolean quit = false;
		// The description scrolls one step on every input call, including calls that change
		// nothing else.
		statsPanel.scroll();
		switch (key) {
		case Canvas.KEY_NUM2: // 2
			itemList.selectPrevious();
			refreshStats();
			break;
		case Canvas.KEY_NUM5: // 5
			
			
			ChoiceDialog choice = new ChoiceDialog(optionLabels, 
					4, 1, true);
			choice.runLoop();
			
			// ChoiceDialog sets result to 1 when cancelled with the soft key; only 0 means an
			// option was confirmed.
			if (choice.getResult() != 0) {
				break;
			}
			
			String selected = choice.getSelectedText();
			if (selected.equals(StringTable.getString(32))) {
				Slot it = getSelectedItem();
				if (it == null) {
					break;
				}
				
				int goldPiecesEang = 0;
				int count = 0;
				
				int boxWidth = 100;
				// Three rows of a line plus 2 pixels between 3-pixel margins; with 16-pixel lines
				// this is 3 + 54 + 3 = 60.
				int boxHeight = 3 + (
						GraphicsUtil.lineHeight + 2) + (GraphicsUtil.lineHeight + 2) + (GraphicsUtil.lineHeight + 2) + 3;
				int boxX = this.animation.x + (this.animation.width - boxWidth) / 2;
				int boxY = this.animation.y + (this.animation.height - boxHeight) / 2;
				
				Graphics g = GameView.graphics;
				
				int frame = 0;
				
				// quantity dialog: 4/6 change the count, 5 buys, the soft key closes
				while (true) {
					frame = (frame + 1) % 20;
					
					long startTime = System.currentTimeMillis();
					
					// Keys are read straight from GameView because this loop replaces the normal
					// input path; the soft key leaves without buying.
					switch (GameView.consumePressedKey()) {
					case -7:
						return false;
					case Canvas.KEY_NUM4: // 4
						// The count stays within 0 to 99 and the price is recomputed on each
						// change; 3 of an item with sortOrder 15 cost 45.
						--count;
						if (count < 0) {
							count = 0;
						}
						goldPiecesEang = count * it.item.sortOrder;
						break;
					case Canvas.KEY_NUM5: // 5
						// A count of 0 does nothing; too little gold shows string 74 for two
						// seconds and stays in the loop.
						if (count == 0) {
							// nothing to buy
						}
						else if (goldPiecesEang > World.instance.gold) {
							new TimedMessage(
									StringTable.getString(74),
									2000L).runLoop();
						}
						else {
							RecordBase shopItem = it.item;
							
							int result = 0;
							// A negative result from addItem is an error code shown through
							// describeError, and nothing is charged; otherwise gold is deducted,
							// the money line refreshed and the loop left.
							if ((result = World.instance.addItem
									(shopItem, count)) < 0) {
								new TimedMessage(
										World.describeError(result),
										2000L).runLoop();
							}
							else {
								World.instance.addGold(-goldPiecesEang);
								new TimedMessage(
										StringTable.getString(102),
										2000L).runLoop();
								this.showMoney();
								return false;
							}
						}
						break;
					case Canvas.KEY_NUM6: // 6
						++count;
						if (count > 99) {
							count = 99;
						}
						goldPiecesEang = count * it.item.sortOrder;
						break;
					}
					
					int cx = boxX;
					int cy = boxY + 3;
					
					g.setColor(0x938161);
					g.fillRect(cx, cy, boxWidth, (GraphicsUtil.lineHeight << 1) + 4);
					
					int nameColor = 0x0;
					int nameBorder = 0xFFFFFF;
					Sprite.drawOutlinedText(g,
							nameColor, nameBorder, it.item.getName(),
							cx + boxWidth / 2, cy,
							Graphics.TOP | Graphics.HCENTER);
					
					cy += GraphicsUtil.lineHeight + 2;
					
					int priceColor = 0x311B06;
					int priceBorder = 0xFFE06B;
					Sprite.drawOutlinedText(g,
							priceColor, priceBorder,
							goldPiecesEang + " " + StringTable.getString(12),
							cx + boxWidth / 2, cy,
							Graphics.TOP | Graphics.HCENTER);
					
					cy += GraphicsUtil.lineHeight + 2;
					
					int counterColor = 0xC5B096;
					g.setColor(counterColor);
					g.fillRect(cx, cy, boxWidth, GraphicsUtil.lineHeight + 2);
					
					int counterY = cy + (GraphicsUtil.lineHeight / 2 + 1);
					GraphicsUtil.drawNumber(g, GameResources.numImage, count,
							cx + boxWidth / 2, counterY,
							Graphics.HCENTER | Graphics.VCENTER);
					// frame / 4 runs from 0 to 4, pushing the left arrow left and the right arrow
					// right by up to 4 pixels.
					GraphicsUtil.drawImageAt(g, GameResources.arrowImage,
							0, cx + 3 + 5 - frame / 4,
							counterY, Graphics.RIGHT | Graphics.VCENTER);
					GraphicsUtil.drawImageAt(g, GameResources.arrowImage,
							2, cx + boxWidth - 3 - 5 + frame / 4,
							counterY, Graphics.LEFT | Graphics.VCENTER);
					
					BorderedPanel.drawBorder(g, BorderedPanel.borderColors,
							boxX, boxY, boxWidth, boxHeight);
					
					GameView.instance.flushGraphics();
					long endTime = System.currentTimeMillis();
					long duration = endTime - startTime;
					// Aims at about 33 ms per frame but sleeps at least 5 ms; a frame that took 10
					// ms sleeps 23, one that took 40 ms sleeps 5.
					long sleepTime = 33 - duration;
					if (sleepTime < 5) {
						sleepTime = 5;
					}
					GraphicsUtil.sleep(sleepTime);
				}
			}
			else if (selected.equals(StringTable.getString(47))) {
					
				Slot it = getSelectedItem();
				if (it == null) {
					break;
				}
				RecordBase item = it.item;
				
				DialogPanel msg = new DialogPanel(new InfoBox(item.getName(), item.getDescription()),
						this.drawX, this.drawY,
						this.width, this.height);
				msg.runLoop();
			}
			break;
		case Canvas.KEY_NUM8: // 8
			itemList.selectNext();
			refreshStats();
			break;
		}
		// quit is never set, so this returns false on every path.
		return quit;
	}
	
	public final void show() {
	}
	
	public final void hide() {
	}
	
	private void showMoney() {
		infoPanel.setText(StringTable.getString(101) +
				World.instance.gold);
	}
}
