/*
 * Shows one party member's equipment screen: animated sprite, three stat values, a column of
 * resistance values and a list of equipment slots with a cursor. show() must run first, because it
 * selects the member, loads slot icons and sets lineHeight, then loadLayout derives every size
 * that draw and handleInput use. Keys 2 and 8 move the slot cursor, 4 and 6 switch members, and 5
 * opens a menu whose chosen text is matched against StringTable entries. Equipping runs a blocking
 * loop that draws its own frames with a candidate list and stat differences.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.GameView;

public final class EquipScreen extends Element {

	/** Currently selected party member. */
	private Character selectedUnit = null;
	/** Animated sprite for the selected party member. */
	private AnimatedSprite unitSprite = null;
	/**
	 * Set to 22, 35 by loadLayout; the stats row starts right of spriteX, and the slot and talent
	 * columns start below spriteY.
	 */
	private int spriteX = 0;
	private int spriteY = 0;

	private int sectionGap = 3; ///< Y gap between stats, talents, and equipment rows.
	// Proficiency (stat) icons.
	private Image[] proIcons = null;
	/**
	 * Both icon size pairs are read from entry 0 of their arrays; if that image is missing, the
	 * previous value is kept, which is zero at first.
	 */
	private int proIconWidth = 0;
	private int proIconHeight = 0;
	// Talent icons.
	private Image[] talentIcons = null;
	private int talentIconWidth = 0;
	private int talentIconHeight = 0;

	private int statsPanelWidth = 0; ///< Width of the talent column block.
	private int talentRowHeight = 0; ///< Max(icon, value line) — pitch of a talent row.
	private int talentGap = 0; ///< Y gap between the talent rows.
	private int listHeight = 0; ///< Height of the slotted-items list.
	private int padding = 2;

	// Slot layout geometry (derived from screen height / slot count).
	private int slotPitch = 0; ///< Y distance between successive slot rows.
	private int slotGap = 0; ///< Pitch minus row height (row spacing).
	private int slotWidth = 0; ///< Full width of the selected-slot highlight box.
	private int lineHeight = GraphicsUtil.lineHeight; ///< Row height = max(equip icon, text line).

	private Image[] equipIcons = null;

	/**
	 * unitIndex indexes World.instance.party and slotIndex indexes Character.slotIndices;
	 * handleInput wraps both at each end.
	 */
	private int unitIndex = 0;
	private int slotIndex = 0;

	/**
	 * Built once at class load from StringTable, so loadStrings must run before this class is
	 * first used. Otherwise every entry is the same fallback text, and handleInput's text match
	 * always takes the entry-44 branch.
	 */
	private static String[] menuFilledSlot = {
		StringTable.getString(44),
		StringTable.getString(46),
		StringTable.getString(47),
		StringTable.getString(48)};

	/**
	 * The Pro variants add entry 45 and are offered only when the member hasMount. Entry 48
	 * matches no branch in handleInput, so picking it just closes the menu.
	 */
	private static String[] menuFilledSlotPro = {
		StringTable.getString(44),
		StringTable.getString(46),
		StringTable.getString(45),
		StringTable.getString(47),
		StringTable.getString(48)};

	/**
	 * Empty-slot menus lack entries 46 and 47, so they offer nothing to unequip or inspect.
	 */
	private static String[] menuEmptySlot = {
		StringTable.getString(44),
		StringTable.getString(48)};
	private static String[] menuEmptySlotPro = {
		StringTable.getString(44),
		StringTable.getString(45),
		StringTable.getString(48)};
	/** Width of a stat-icon cell. */
	private int iconColumnWidth = 0;
	/** Height of a stat-icon cell. */
	private int iconRowHeight = 0;
	/**
	 * Derived in loadLayout as a share minus the cell size, so these come out negative when icons
	 * are larger than their share.
	 */
	private int columnSpacing = 0;
	private int rowSpacing = 0;
	private int panelX = 0;
	private int panelY = 0;

	public EquipScreen() {
		super(GraphicsUtil.loadImage("/m_3.png"), GraphicsUtil.loadImage("/mf_3.png"));
	}

	public final void update() {}

	public final void draw(Graphics g, int x, int y) {
		// Nothing is drawn until show() has selected a unit, or after hide().
		if (selectedUnit == null) return;
		
		// Remembered so handleInput can place the item list and dialogs over this panel.
		panelX = x;
		panelY = y;
		
		if (BorderedPanel.frameBackground != null) {
			g.drawImage(BorderedPanel.frameBackground, x + (width - BorderedPanel.frameBackground.getWidth()) / 2, y + (height - BorderedPanel.frameBackground.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		}
		
		drawUnitSprite(g, unitSprite, x, y);
		drawUnitStats(g, selectedUnit, x, y, null);
		drawEquipSlots(g, selectedUnit, x, y, null);
		drawTalents(g, selectedUnit, x, y, null);
		drawChildren(g, x, y);
		drawFrame(g, x, y);
	}

	private void drawUnitSprite(Graphics g, AnimatedSprite anim, int x, int y) {
		if (anim == null) return;
		anim.update();
		int sx = x+spriteX;
		int sy = y+spriteY;
		anim.draw(g, sx, sy);
		// Arrows appear only when there is another member to switch to. offset counts 0 to 19, and
		// while it is below 10 both arrows sit 5 pixels further inward.
		if (World.instance.party.length>1) {
			offset = (++offset)%20;
			int idx = (offset<10) ? 5: 0;
			g.drawImage(GameResources.arrowImage, x+3+idx, sy, Graphics.LEFT | Graphics.BOTTOM);
			GraphicsUtil.drawImageAt(g, GameResources.arrowImage, 2, x+176-3-idx, sy, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}
	/**
	 * Shared by draw and the equip-list loop, since both call drawUnitSprite.
	 */
	private int offset=0;

	private void drawUnitStats(Graphics g, Character unit, int x, int y, int[] d) {
		// With spriteX 22 and padding 2, the first icon is at x + 45, and each value sits below
		// its icon at y + 7 + iconRowHeight + rowSpacing.
		x = x + spriteX + 16;
		x = x + 5 + padding;
		y = y + padding+3;
		for (int i = 0; i < proIcons.length; i++) {
			g.drawImage(proIcons[i], x, y, Graphics.TOP | Graphics.LEFT);

			int vx = x + padding;
			int vy = y + (iconRowHeight+rowSpacing + padding);
			// Only columns 0 to 2 get a value; any further proIcons column shows its icon alone.
			switch (i) {
			case 0:
				GraphicsUtil.drawNumber(g, GameResources.numImage, unit.getAttack(), vx, vy, Graphics.TOP | Graphics.LEFT); break;
			case 1:
				GraphicsUtil.drawNumber(g, GameResources.numImage, unit.getDefense(), vx, vy, Graphics.TOP | Graphics.LEFT); break;
			case 2:
				GraphicsUtil.drawNumber(g, GameResources.numImage, unit.getSpeed(), vx, vy, Graphics.TOP | Graphics.LEFT); break;
			}

			// A non-null d needs one entry per proIcons column. A zero difference is skipped, a
			// positive one uses the add digits and a negative one the decrease digits, one more
			// row down.
			if (d != null && d[i] != 0) {
				int dy = vy + GameResources.digitHeight+rowSpacing + padding;
				if (d[i] > 0) {
					GraphicsUtil.drawSignedNumber(g, GameResources.numAddImage, d[i], vx, dy, Graphics.TOP | Graphics.LEFT, true);
				} else {
					GraphicsUtil.drawSignedNumber(g, GameResources.numDecImage, d[i], vx, dy, Graphics.TOP | Graphics.LEFT, true);
				}
			}

			x = x + iconColumnWidth + columnSpacing;
		}
	}

	/**
	 * A non-null d needs GameConfig.kindCount entries. The column is right-aligned and starts at
	 * the same top as the equipment list.
	 */
	private void drawTalents(Graphics g, Character unit, int x, int y, int[] d) {
		// The column ends 3 + padding pixels inside the right edge, and its top matches the slot
		// list at y + 2*padding + spriteY + sectionGap.
		x = x + width - statsPanelWidth-3 - padding;
		y = y + padding + padding+spriteY+sectionGap;
		int rh = this.talentGap;
		for (int i = 0; i < GameConfig.kindCount; i++) {
			int ix = x + padding;
			g.drawImage(talentIcons[i], ix, y, Graphics.TOP | Graphics.LEFT);

			int vx = ix + (talentIconWidth + padding);
			GraphicsUtil.drawNumber(g, GameResources.numImage, unit.getResistance(i), vx, y + 2, Graphics.TOP | Graphics.LEFT);

			if (d != null && d[i] != 0) {
				int dx = vx + 2* GameResources.digitWidth + padding;
				if (d[i] > 0) {
					GraphicsUtil.drawSignedNumber(g, GameResources.numAddImage, d[i], dx, y + 2, Graphics.TOP | Graphics.LEFT, true);
				} else {
					GraphicsUtil.drawSignedNumber(g, GameResources.numDecImage, d[i], dx, y + 2, Graphics.TOP | Graphics.LEFT, true);
				}
			}
			
			// Row pitch talentRowHeight + talentGap spreads the kindCount rows over listHeight.
			y = y +  talentRowHeight+rh;
		}
	}

	public final boolean handleInput(int keycode, int action) {
		switch (keycode) {
		case Canvas.KEY_NUM2: // up
			// Adding the length before % keeps the result non-negative, so up from slot 0 goes to
			// the last slot.
			slotIndex = (slotIndex - 1 + Character.slotIndices.length) % Character.slotIndices.length;
			break;
		case Canvas.KEY_NUM8: // down
			slotIndex = (slotIndex + 1 + Character.slotIndices.length) % Character.slotIndices.length;
			break;
		case Canvas.KEY_NUM4: // left
			// Switching needs more than one member; selectUnit rebuilds the sprite while slotIndex
			// stays.
			if (World.instance.party.length>1) {
				unitIndex = (unitIndex -1+ World.instance.party.length) % World.instance.party.length;
				selectUnit(unitIndex);
			}
			break;
		case Canvas.KEY_NUM6: // right
			if (World.instance.party.length>1) {
				unitIndex = (unitIndex +1+ World.instance.party.length) % World.instance.party.length;
				selectUnit(unitIndex);
			}
			break;
		case Canvas.KEY_NUM5: // open slot menu
			ChoiceDialog dialog;
			// The menu depends on whether the slot is empty and on hasMount, which adds entry 45.
			ObjectRecord item = selectedUnit.getItem((byte) slotIndex);
			if (item == null) {
				if (selectedUnit.hasMount())
					dialog = new ChoiceDialog(menuEmptySlotPro, 4, 1, true);
				else
					dialog = new ChoiceDialog(menuEmptySlot, 4, 1, true);
			} else {
				if (selectedUnit.hasMount())
					dialog = new ChoiceDialog(menuFilledSlotPro, 4, 1, true);
				else
					dialog = new ChoiceDialog(menuFilledSlot, 4, 1, true);
			}
			dialog.runLoop();

			// Only result 0 is acted on. The branch is chosen by the entry's text, not its
			// position, because the four menus order entries differently.
			if (dialog.getResult() == 0) {
				String choice = dialog.getSelectedText();

				if (choice.equals(StringTable.getString(44))) {
					byte type;
					// Tier 1 members use typesGroupA and all others use typesGroupB, indexed by
					// the cursor slot.
					if (selectedUnit.getTier() == 1)
						type = RecordBase.typesGroupA[slotIndex];
					else
						type = RecordBase.typesGroupB[slotIndex];

					Vector list = World.instance.findItemsOfType(type);
					if (type == 5)
						list = World.instance.party[unitIndex].filterVector(list);
					
					if (list == null || list.isEmpty()) {
						// With no candidates, a 2000 ms message shows, then break leaves the key
						// switch and handleInput returns false.
						TimedMessage msgBox = new TimedMessage(StringTable.getString(98), 2000l);
						msgBox.runLoop();
						break;
					}
					ListBox body = new ListBox();
					for (int i = 0; i < list.size(); ++i) {
						Slot slot = (Slot) list.elementAt(i);
						ObjectRecord r = (ObjectRecord) slot.item;
						StringBuffer s = new StringBuffer();
						s.append(slot.item.getName());
						s.append("(");
						s.append("Lv");
						s.append(r.getLevel());
						s.append(")");
						body.addItem(s.toString(), null);
					}

					// The list takes the slot column's place, with the same left edge and top as
					// drawEquipSlots, so the talent column stays visible beside it.
					body.x = panelX + 3 + padding;
					body.y = panelY + padding + padding+spriteY+sectionGap;
					body.width = slotWidth;
					body.height = listHeight - padding;
					
					// Differences for entry 0 are computed before the loop so the first frame
					// shows them; each cursor move recomputes both against the highlighted slot's
					// item.
					Slot slot = (Slot) list.elementAt(body.getSelectedIndex());
					int[] d = ((ObjectRecord) slot.item).statDiff(getSelectedEntry());
					int[] wd = ((ObjectRecord) slot.item).posDiff(getSelectedEntry());
					
					Graphics gg = GameView.graphics;
					int x = animation.x;
					int y = animation.y + 20;
					// Blocks here; only key -7 or an equip with rc >= 0 leaves, and both return
					// false. A failed equip shows its message and keeps the list open.
					while (true) {
						int key = GameView.consumePressedKey();
						long time = System.currentTimeMillis();
						switch (key) {
						case -7: // close
							return false;
						case Canvas.KEY_NUM2: // up
							body.selectPrevious();
							slot = (Slot) list.elementAt(body.getSelectedIndex());
							d = ((ObjectRecord) slot.item).statDiff(getSelectedEntry());
							wd = ((ObjectRecord) slot.item).posDiff(getSelectedEntry());
							break;
						case Canvas.KEY_NUM8: // down
							body.selectNext();
							slot = (Slot) list.elementAt(body.getSelectedIndex());
							d = ((ObjectRecord) slot.item).statDiff(getSelectedEntry());
							wd = ((ObjectRecord) slot.item).posDiff(getSelectedEntry());
							break;
						case Canvas.KEY_NUM5: // enter triggers equip
							int rc = selectedUnit.equip(slot);
							if (rc >= 0) {
								// When the member hasMount and the new item's type is not 5, 10 or
								// 15, a message naming the mount between "#ff0000" and "#" is
								// followed by the mount's info panel.
								if (selectedUnit.hasMount()) {
									if (slot.item.type != 5 && 
											slot.item.type != 10 && 
											slot.item.type != 15) {
										
										StringBuffer s = new StringBuffer();
										s.append(StringTable.getString(57));
										s.append("#ff0000");
										s.append(selectedUnit.getMount().getName());
										s.append("#");
										s.append(StringTable.getString(81));
										TimedMessage msg = new TimedMessage(s.toString(), 2000l);
										msg.runLoop();
										
										InfoBox msgBox = new InfoBox(selectedUnit.getMount().getName(), selectedUnit.getMount().getDescription());
										DialogPanel panel = new DialogPanel(msgBox, panelX, panelY, width, height);
										panel.runLoop();
									}
								}
								return false;
							}
							
							String msg;
							// Codes -5 and -6 have their own texts; any other negative code is
							// appended to entry 99, so -3 shows entry 99 followed by -3.
							switch (rc) {
							case -5:
								msg = StringTable.getString(78);
								break;
							case -6:
								msg = StringTable.getString(75);
								break;
							default:
								msg = StringTable.getString(99) + rc;
								break;
							}
							TimedMessage msgBox = new TimedMessage(msg, 2000l);
							msgBox.runLoop();
							break;
						default:
							break;
						}

						// The frame is drawn here rather than through draw(): the loop clears and
						// shades the panel, draws stats with wd, talents with d and the list, then
						// flushes.
						GameView.fillRect(gg, 0, x, y, width, height);
						gg.setColor(BorderedPanel.shadowColor);
						gg.fillRect(x, y, width, height);
						if (BorderedPanel.frameBackground != null)
							gg.drawImage(BorderedPanel.frameBackground, x + (width - BorderedPanel.frameBackground.getWidth()) / 2, y + (height - BorderedPanel.frameBackground.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
						
						drawUnitSprite(gg, unitSprite, x, y);
						drawUnitStats(gg, selectedUnit, x, y, wd);
						drawTalents(gg, selectedUnit, x, y, d);
						body.draw(gg, body.x, body.y);
						drawChildren(gg, x, y);
						drawFrame(gg, x, y);
						
						GameView.instance.flushGraphics();
						// Paces frames near 33 ms: a 10 ms frame sleeps 23 ms, while a 40 ms frame
						// still sleeps the 5 ms minimum.
						GraphicsUtil.sleep(Math.max(5L, 33L-(System.currentTimeMillis()-time)));
					}
				} else if (choice.equals(StringTable.getString(45))) {
					if (selectedUnit.hasMount()) {
						InfoBox msgBox = new InfoBox(selectedUnit.getMount().getName(), selectedUnit.getMount().getDescription());
						DialogPanel panel = new DialogPanel(msgBox, panelX, panelY, width, height);
						panel.runLoop();
					}
				} else if (choice.equals(StringTable.getString(46))) {
					World.instance.party[unitIndex].removeItem(slotIndex);
					return false;
				} else if (choice.equals(StringTable.getString(47))) {
					// Shows the item read when the menu opened; an empty slot shows nothing.
					if (item != null) {
						InfoBox msgBox = new InfoBox(item.getName(), item.getDescription());
						DialogPanel panel = new DialogPanel(msgBox, panelX, panelY, width, height);
						panel.runLoop();
					}
					break;
				}
			}
			break;
		default:
			break;
		}
		return false;
	}

	private void selectUnit(int index) {
		// Out-of-range indexes are ignored and the previous member stays selected.
		if (index < 0 || index >= World.instance.party.length)
			return;
		selectedUnit = World.instance.party[index];
		unitSprite = new AnimatedSprite(selectedUnit.getSource());
		unitSprite.setDirection(0);
		unitSprite.applyState(true);
	}

	private void loadLayout() {
		if (proIcons == null)
			proIcons = new Image[GameConfig.proCount];
		ResourceArchive a = ResourceArchive.open("/i.pak");
		for (int i = 0; i < proIcons.length; ++i)
			proIcons[i] = a.getImage("pro_" + i + ".png");
		if (proIcons != null && proIcons[0] != null) {
			proIconWidth = proIcons[0].getWidth();
			proIconHeight = proIcons[0].getHeight();
		}
		if (talentIcons == null)
			talentIcons = new Image[GameConfig.kindCount];
		for (int i = 0; i < talentIcons.length; ++i)
			talentIcons[i] = a.getImage("talent_" + i + ".png");
		if (talentIcons != null && talentIcons[0] != null) {
			talentIconWidth = talentIcons[0].getWidth();
			talentIconHeight = talentIcons[0].getHeight();
		}

		spriteX = 22;
		spriteY = 35;
		addText(spriteY+padding);
		// stats
		iconColumnWidth = Math.max(4* GameResources.digitWidth, proIconWidth);
		iconRowHeight = Math.max(GameResources.digitHeight, proIconHeight);
		// Splits the width right of the sprite into three shares: for width 176, (176 - 46) / 3 =
		// 43, so 24-pixel cells leave 19 pixels between columns.
		columnSpacing = (width-spriteX-5-16-3) / 3 - iconColumnWidth;
		rowSpacing = (32+padding) / 3 - iconRowHeight;
		statsPanelWidth = talentIconWidth+5* GameResources.digitWidth+2*padding+2*padding;
		talentRowHeight = Math.max(talentIconHeight, GameResources.digitHeight);
		// With the default values, the list area is height - 43 tall and runs to the bottom.
		listHeight = height - (spriteY + padding + sectionGap + 3);
		talentGap = listHeight/GameConfig.kindCount - talentRowHeight;
		// For listHeight 120 and 6 slots the pitch is 20, and with a 16-pixel lineHeight slotGap
		// is 4, the spacing drawEquipSlots adds per row.
		slotPitch = listHeight / Character.slotIndices.length;
		slotGap = slotPitch - lineHeight;
		// Stops padding pixels short of the talent column's left edge.
		slotWidth = width - (3+padding+padding) - statsPanelWidth - padding-3;
	}
	public final void show() {
		selectUnit(unitIndex);
		
		ResourceArchive a = ResourceArchive.open("/i.pak");
		equipIcons = new Image[Character.slotIndices.length];
		for (int i = 0; i < equipIcons.length; ++i)
			equipIcons[i] = a.getImage("equ" + i + ".png");
		
		// Must be set before loadLayout, which derives slotGap from it; a row is as tall as the
		// text line or icon 0, whichever is larger.
		lineHeight = equipIcons[0] == null ? GraphicsUtil.lineHeight : Math.max(equipIcons[0].getHeight(), GraphicsUtil.lineHeight);
		
		loadLayout();
	}
	/**
	 * unitIndex and slotIndex are kept, so the next show() reopens the same member and slot.
	 */
	public final void hide() {
		selectedUnit = null;
		unitSprite = null;
		// Clearing the arrays makes the next loadLayout allocate new ones.
		proIcons = null;
		talentIcons = null;
		equipIcons = null;
	}
	
	/**
	 * Returns the item in the highlighted slot of the current member, mapped through slotIndices;
	 * candidate diffs are measured against it.
	 */
	private ObjectRecord getSelectedEntry() {
		Character unit = World.instance.party[unitIndex];
		return unit.getItem(Character.slotIndices[slotIndex]);
	}

	private void drawEquipSlots(Graphics g, Character unit, int x, int y, int[] d) {
		// getItems() must have at least slotIndices.length entries, one per drawn row.
		ObjectRecord[] list2 = unit.getItems();
		// Draw equipment list.
		x = x + 3 + padding;
		int gap = slotGap;
		y = y + padding + padding+spriteY+sectionGap;
		for (int i = 0; i < Character.slotIndices.length; ++i) {
			if (slotIndex == i) {
				g.setColor(GameConfig.colorAE);
				g.drawRect(x, y, slotWidth, lineHeight);
				g.setColor(GameConfig.colorAF);
				g.drawRect(x + 1, y + 1, slotWidth - 2, lineHeight - 2);
			}
			if (list2[i] != null) {
				if (slotIndex == i) {
					// Names are centred in slotWidth using the font's measured width.
					Sprite.drawOutlinedText(g
							, GameConfig.colorG, GameConfig.colorF
							, list2[i].getName(), x + slotWidth / 2 - GraphicsUtil.font.stringWidth(list2[i].getName()) / 2, y+1, Graphics.TOP | Graphics.LEFT);
				} else {
					Sprite.drawOutlinedText(g
							, GameConfig.colorI, GameConfig.colorH
							, list2[i].getName(), x + slotWidth / 2 - GraphicsUtil.font.stringWidth(list2[i].getName()) / 2, y+1, Graphics.TOP | Graphics.LEFT);
				}
			} else {
				if (equipIcons != null && equipIcons[i] != null) {
					// Every slot icon is centred vertically using icon 0's height.
					g.drawImage(equipIcons[i], x, y + (lineHeight-equipIcons[0].getHeight())/2, Graphics.TOP | Graphics.LEFT);
				}
			}
			y = y + lineHeight + gap;
		}
	}
}
