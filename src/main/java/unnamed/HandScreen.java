/*
 * Shows one party member at a time. Each attribute kind gets a row with its hand level and a
 * filled/total slot count, and the player can put template items into slots, take them out, level
 * a hand up by spending fatigue, or read its description. show selects the member and loads the
 * skill point icon. layout places the list and bottom text as children. handleInput switches the
 * member or row and runs nested choice dialogs, and hide drops the sprite, member and icon. After
 * a completed action the member's stats are recalculated and the list and hint are rebuilt from
 * the member's hands.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 手牌面板（菜单第5项，变量8为1时可打开）：角色每种属性的手牌等级和槽，
 * 模板物品放入槽／取下，手牌升级（消耗疲劳）
 */
public final class HandScreen extends Element
{
	/**当前的角色*/
	private int index = 0;
	
	/**最近一次绘制的横向坐标*/
	private int x = 0;
	
	/**最近一次绘制的纵向坐标*/
	private int y = 0;
	
	/**箭头闪动计数器*/
	private int arrowTick = 0;
	
	/**
	 * Gap in pixels around the skill point icon and the fatigue number.
	 */
	private int padding = 2;

	/**
	 * Member whose hands are shown. It is set by selectUnit and read by every list and action
	 * method.
	 */
	private Character unit = null;
	
	/**多方向动画*/
	private AnimatedSprite unitView = null;
	
	/**技能点图标*/
	private Image skillPointImage = null;
	/**动画的横向坐标*/
	private int contentX = 0;
	/**列表上方的高度*/
	private int contentY = 0;
	
	/**手牌列表，每种属性一行*/
	private ListBox handMenu = new ListBox();

	/**底部的文字*/
	private AutoScrollText infoBar = new AutoScrollText();
	
	/**底部文字显示的高度*/
	private static int bottomBarHeight = GraphicsUtil.lineHeight * 3; 

	public HandScreen()
	{
		super(GraphicsUtil.loadImage("/m_4.png"), GraphicsUtil.loadImage("/mf_4.png"));
	}

	public final void draw(Graphics g, int x, int y)
	{
		// 对话框在最近一次绘制的位置打开
		this.x = x;
		this.y = y;
		
		g.setColor(BorderedPanel.shadowColor);
		g.fillRect(x, y, width, height);

		if(BorderedPanel.frameBackground != null)
		{
			g.drawImage(BorderedPanel.frameBackground, 
				x + (width - BorderedPanel.frameBackground.getWidth()) / 2, 
				y + (height - BorderedPanel.frameBackground.getHeight()) / 2, 
				Graphics.TOP | Graphics.LEFT);
		}
		
		// 角色动画和疲劳值，同卡片界面
		if(unitView != null)
		{
			unitView.update();

			// The icon sits right of the 16 px sprite column and is centred vertically in the
			// contentY strip. draw depends on show having loaded skillPointImage whenever unitView
			// is set.
			int xx = x + contentX + 16 + 5 + padding;
			int yy = y + padding + (contentY - skillPointImage.getHeight()) / 2;
			g.drawImage(skillPointImage, xx, yy, Graphics.TOP | Graphics.LEFT);

			xx += skillPointImage.getWidth() + padding * 2;
			GraphicsUtil.drawNumber(g, GameResources.numBigImage, unit.fatigue, xx + (width - xx) / 2, yy, Graphics.TOP | Graphics.HCENTER);

			int ay = y + contentY;
			unitView.draw(g, x + contentX, ay);
			
			// 有多个角色时画切换箭头
			if(World.instance.party.length > 1)
			{
				// arrowTick cycles 0..19. For the first 10 frames both arrows are pushed 5 px
				// inward, which makes them bob.
				arrowTick = (arrowTick + 1) % 20;
				int iOffset = arrowTick < 10 ? 5 : 0;
				
				g.drawImage(GameResources.arrowImage, x + 3 + iOffset, ay, Graphics.BOTTOM | Graphics.LEFT);
				// The right arrow is the same image drawn with transform 2 (mirrored), anchored
				// 176 px from the left edge.
				GraphicsUtil.drawImageAt(g, GameResources.arrowImage, 2, x + 176 - 3 - iOffset, ay, (Graphics.BOTTOM | Graphics.RIGHT));
			}
		}

		// 底部的文字背景
		g.setColor(GameConfig.colorAf);
		// The backing rectangle uses the infoBar size from layout and is inset 3 px from the
		// bottom edge.
		g.fillRect(x + 3, y + height - 3 - infoBar.height, infoBar.width, infoBar.height);
		
		super.drawChildren(g, x, y);
		
		// The border is drawn after the children so it stays on top of them.
		BorderedPanel.drawBorderImages(g, BorderedPanel.frameCornerA, BorderedPanel.frameCornerC, BorderedPanel.borderColors, x, y, width, height);
	}

	public final void layout()
	{
		contentX = 22;
		contentY = 35;
		
		int yFlag = contentY + padding;
		
		addText(yFlag);

		yFlag += GraphicsUtil.lineHeight;
		
		handMenu.x = 3; 
		handMenu.y = yFlag;
		handMenu.width = width - handMenu.x * 2;				
		// The list leaves one line for the second text row and bottomBarHeight for the info bar.
		// Example: lineHeight 15 gives yFlag 52 and bottomBarHeight 45, so a 200 px high screen
		// gives a list 88 px high.
		handMenu.height = height - yFlag - GraphicsUtil.lineHeight - bottomBarHeight;

		// selectUnit must come before refreshHands, because refreshHands reads unit.skills.
		selectUnit(index);
		refreshHands();
		addChild(handMenu);		
				
		addText(handMenu.y + handMenu.height);

		infoBar.x = 3;
		infoBar.y = height - bottomBarHeight;
		infoBar.width = width - infoBar.x * 2;
		infoBar.height = bottomBarHeight;
		addChild(infoBar);
		
		updateHint();
	}

	/**
	 * 刷新手牌列表：属性名和等级，右边是已放入／全部的槽数
	 */
	private void refreshHands()
	{
		handMenu.clear();

		for(int i = 0; i < GameConfig.kindCount; i++)
		{
			Hand hand = unit.skills[i];
			handMenu.addItem(Hand.getKindName(i) + " Lv" + hand.getLevel(), countFilled(hand) + "/" + hand.slots.length);
		}

		handMenu.clampSelection();
	}

	public final boolean handleInput(int key, int timeKey)
	{
		// Scrolls the bottom text on every input call, whatever the key.
		infoBar.scroll();
		
		switch(key)
		{
			case Canvas.KEY_NUM2: // 上
				handMenu.selectPrevious();
				updateHint();
				break;
			case Canvas.KEY_NUM8: // 下
				handMenu.selectNext();
				updateHint();
				break;
			case Canvas.KEY_NUM4: // 左
				// Wraps backwards: with 3 members, index 0 becomes (0 - 1 + 3) % 3 = 2.
				index = (index - 1 + World.instance.party.length) % World.instance.party.length;
				selectUnit(index);
				refreshHands();
				updateHint();
				break;
			case Canvas.KEY_NUM6: // 右
				// Wraps forwards: with 3 members, index 2 becomes 0.
				index = (index + 1) % World.instance.party.length;
				selectUnit(index);
				refreshHands();
				updateHint();
				break;
			case Canvas.KEY_NUM5:
			{
				int kind = handMenu.getSelectedIndex();
				Hand hand = unit.skills[kind];
				
				// 没有槽不能放入，没有放入的不能取下，满级不能升级
				Vector options = new Vector();
				// Options are added only when they apply, so their positions vary. The chosen
				// action is therefore found by comparing its text with string table entries, not
				// by its index.
				if(hand.slots.length > 0) options.addElement(StringTable.getString(44));
				if(countFilled(hand) > 0) options.addElement(StringTable.getString(46));
				if(!hand.isMaxLevel()) options.addElement(StringTable.getString(43));
				options.addElement(StringTable.getString(47));
				options.addElement(StringTable.getString(48));
				String[] texts = new String[options.size()];
				options.copyInto(texts);
				
				ChoiceDialog menu = new ChoiceDialog(texts, 4, 1, true);
				menu.runLoop();
				
				// Any non-zero result counts as cancel and leaves without recalculating.
				if(menu.getResult() != 0) break;
				
				String action = menu.getSelectedText();
				
				if(action.equals(StringTable.getString(44)))
				{
					// 放入：背包里等级不超过手牌的模板
					Vector list = hand.removeOverLevel(World.instance.findItemsOfType(4));
					if(list == null || list.isEmpty())
					{
						new TimedMessage(StringTable.getString(98), 2000).runLoop();
						break;
					}
					
					// The slot is picked before the template, and cancelling either dialog changes
					// nothing.
					int slot = pickSlot(hand, false);
					if(slot < 0) break;
					
					texts = new String[list.size()];
					for(int i = 0; i < texts.length; i++)
					{
						texts[i] = ((Slot)list.elementAt(i)).item.getName();
					}
					menu = new ChoiceDialog(texts, 4, 1, true);
					menu.runLoop();
					
					if(menu.getResult() == 0)
					{
						Slot s = (Slot)list.elementAt(menu.getSelectedIndex());
						// setSlot returns 0 on success. Any other code is shown through
						// World.describeError.
						showError(hand.setSlot((TemplateEntry)s.item, slot));
					}
				}
				else if(action.equals(StringTable.getString(46)))
				{
					// 取下：放回背包，背包满时不行
					int slot = pickSlot(hand, true);
					if(slot < 0) break;
					
					showError(hand.clearSlot(slot));
				}
				else if(action.equals(StringTable.getString(43)))
				{
					// 升级：消耗新等级的疲劳值，多一个槽
					int cost = hand.getLevel() + 1;
					StringBuffer sb = new StringBuffer();
					sb.append(StringTable.getString(90)).append(unit.fatigue).append("\n");
					sb.append(StringTable.getString(43)).append(StringTable.getString(91)).append(cost).append("\n");
					// The warning is wrapped in a red colour code, and the lone '#' ends the
					// colour.
					sb.append("#ff0000").append(StringTable.getString(92)).append("#");
					new TimedMessage(sb.toString(), -1).runLoop();
					
					if(ChoiceDialog.confirm(true))
					{
						// Fatigue is checked only after the player confirms. A shortfall shows
						// message 95 and changes nothing.
						if(unit.fatigue < cost)
						{
							new TimedMessage(StringTable.getString(95), 2000).runLoop();
						}
						else
						{
							unit.adjustFatigue(-cost);
							hand.levelUp();
						}
					}
				}
				else if(action.equals(StringTable.getString(47)))
				{
					InfoBox hintBox = new InfoBox(Hand.getKindName(kind), describe(kind));
					new DialogPanel(hintBox, x, y, width, height).runLoop();
				}
				
				// 槽里模板的数值计入属性
				unit.recalculateStats();
				refreshHands();
				updateHint();
				break;
			}
		}

		// Returns false for every key.
		return false;
	}

	/**
	 * 选择手牌的槽，只有一个可选时直接用它
	 * @param filled 为true时只列出已放入的槽
	 * @return 槽的序号，取消时返回-1
	 */
	private static int pickSlot(Hand hand, boolean filled)
	{
		Vector rows = new Vector();
		Vector texts = new Vector();
		for(int i = 0; i < hand.slots.length; i++)
		{
			// In filled mode empty slots are skipped. rows keeps the real slot index so a dialog
			// row can be mapped back to it.
			if(filled && hand.slots[i] == null) continue;
			rows.addElement(new Integer(i));
			texts.addElement((i + 1) + ":" + (hand.slots[i] == null ? "" : hand.slots[i].getName()));
		}
		
		int row = 0;
		// With a single candidate no dialog is shown. handleInput only calls this when at least
		// one slot (or filled slot) exists, so rows is never empty here.
		if(rows.size() > 1)
		{
			String[] options = new String[texts.size()];
			texts.copyInto(options);
			ChoiceDialog menu = new ChoiceDialog(options, 4, 1, true);
			menu.runLoop();
			if(menu.getResult() != 0) return -1;
			row = menu.getSelectedIndex();
		}
		return ((Integer)rows.elementAt(row)).intValue();
	}

	private static void showError(int code)
	{
		// A code of 0 means success and shows nothing.
		if(code != 0)
		{
			new TimedMessage(World.describeError(code), 2000).runLoop();
		}
	}

	private static int countFilled(Hand hand)
	{
		int count = 0;
		for(int i = 0; i < hand.slots.length; i++)
		{
			if(hand.slots[i] != null) count++;
		}
		return count;
	}

	/**
	 * 属性的说明，后面列出各槽里的模板
	 */
	private String describe(int kind)
	{
		Hand hand = unit.skills[kind];
		StringBuffer sb = new StringBuffer(Hand.getKindDescription(kind));
		for(int i = 0; i < hand.slots.length; i++)
		{
			// Slots are numbered from 1, matching the labels in pickSlot.
			sb.append("\n").append(i + 1).append(":");
			if(hand.slots[i] != null) sb.append(hand.slots[i].getName());
		}
		return sb.toString();
	}

	private void updateHint()
	{
		infoBar.setText(describe(handMenu.getSelectedIndex()));
	}

	private void selectUnit(int index)
	{
		unit = World.instance.party[index];
		// Each switch builds a fresh sprite from the member's source, facing direction 0.
		unitView = new AnimatedSprite(unit.getSource());
		unitView.setDirection(0);
		unitView.applyState(true);
	}

	public final void show()
	{
		selectUnit(index);
		refreshHands();
		updateHint();
		skillPointImage = GraphicsUtil.loadImage("/skillpoint.png");
	}

	public final void hide()
	{
		// Dropping these lets them be collected while the screen is closed. show rebuilds them.
		unitView = null;
		unit = null;
		skillPointImage = null;
	}
}
