/*
 * Shows one party member's animated sprite, fatigue number and card list, and lets the player
 * switch member, read a card's description, merge a card or discard it. show picks the member and
 * loads the skill-point icon, layout sizes the list and the bottom text bar, and hide drops them
 * again, so unit must be set by show or layout before draw or handleInput run. refreshCards
 * rebuilds cardMenu and cards from unit.effects after every change, keeping list row 0 as a fixed
 * entry and row i+1 for effect i. Merging and discarding change unit.effects and the world's item
 * slots, then recalculate the member's stats.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 卡片界面（角色动画，可切换角色，卡片合成／描述／丢弃）
 */

public final class CardScreen extends Element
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
	 * Gap in pixels used around the skill-point icon and the fatigue number, and added to the
	 * list's top offset in layout.
	 */
	private int padding = 2;

	/**
	 * Party member shown now; set by selectUnit from World.instance.party[index] and cleared by
	 * hide.
	 */
	private Character unit = null;
	
	/**多方向动画*/
	private AnimatedSprite unitView = null;
	
	/**技能点图标*/
	private Image skillPointImage = null;
	/**卡片的横向坐标开始*/
	private int contentX = 0;
	/**卡片的纵向坐标开始*/
	private int contentY = 0;
	
	/**cardBar（卡片列表）*/
	private ListBox cardMenu = new ListBox();

	/**cardText（底部的文字）*/
	private AutoScrollText infoBar = new AutoScrollText();
	
	/**卡片实例*/
	private Vector cards = new Vector();
	
	/**底部文字显示的高度*/
	private static int bottomBarHeight = GraphicsUtil.lineHeight * 3; 

	public CardScreen()
    {
	    super(GraphicsUtil.loadImage("/m_5.png"), GraphicsUtil.loadImage("/mf_5.png"));
    }

	public final void draw(Graphics g, int x, int y)
    {
		// The last draw origin is kept so the description window can open over the same area.
		this.x = x;
		this.y = y;
		
		// 画背景
		g.setColor(BorderedPanel.shadowColor);
		g.fillRect(x, y, width, height);

		// 画背景图
		if(BorderedPanel.frameBackground != null)
		{
			g.drawImage(BorderedPanel.frameBackground, 
				x + (width - BorderedPanel.frameBackground.getWidth()) / 2, 
				y + (height - BorderedPanel.frameBackground.getHeight()) / 2, 
				Graphics.TOP | Graphics.LEFT);
		}
		
		// 角色动画
		if(unitView != null)
		{
			// 移动下一帧，如果是动态图
			unitView.update();

			// Left edge of the skill-point icon, 16 + 5 + padding past contentX; with contentX 22
			// and padding 2 that is x + 45.
			int xx = x + contentX + 16 + 5 + padding;
			
			int yy = 0;

			// 如果有技能点的ICON
			if(skillPointImage != null)
			{
				// Centers the icon vertically in the contentY band under the top padding; a 15 px
				// icon with contentY 35 lands at y + 2 + 10. yy stays 0 when there is no icon.
				yy = y + padding + (contentY - skillPointImage.getHeight()) / 2;
				g.drawImage(skillPointImage, xx, yy, Graphics.TOP | Graphics.LEFT);
			}

			// The fatigue number starts two paddings right of the icon and is centered in the
			// width that remains.
			xx += skillPointImage.getWidth() + padding * 2;

			// 技能点的数字（疲劳值）随着队伍变化而变化
			int width2 = width - xx;
			
			// unit.fatigue is read on every frame, so a merge that spends fatigue shows on the
			// next draw.
			GraphicsUtil.drawNumber(g, GameResources.numBigImage, unit.fatigue, xx + width2 / 2, yy, Graphics.TOP | Graphics.HCENTER);

			// 动画的坐标
			int ax = x + contentX;
			// The sprite is drawn at the content origin, and the switch arrows use the same y as
			// their bottom edge.
			int ay = y + contentY;

			unitView.draw(g, ax, ay);
			
			// 有多个角色时画切换箭头
			if(World.instance.party.length > 1)
			{
				// 箭头闪动的偏移
				int iOffset = 0;

				// arrowTick runs 0..19, one step per frame; for the first 10 steps both arrows
				// move 5 px inward, which makes them blink.
				arrowTick = (arrowTick + 1) % 20;
				
				if(arrowTick < 10)
				{
					iOffset = 5;
				}
				
				// 左边的箭头
				int yLeft = 3;
				
				g.drawImage(GameResources.arrowImage, x + yLeft + iOffset, ay, Graphics.BOTTOM | Graphics.LEFT);

				yLeft = 3;
				
				// 右边的箭头
				int yRight = 176;
	
				// The right arrow is anchored by its right edge at x + 176 - 3 - iOffset, so x +
				// 173 or x + 168.
				GraphicsUtil.drawImageAt(g, GameResources.arrowImage, 2, x + yRight - yLeft - iOffset, ay, (Graphics.BOTTOM | Graphics.RIGHT));
			}
		}

		// 底部的文字背景
	    g.setColor(GameConfig.colorAf);
		// The bottom text background is filled before drawChildren so the infoBar text is drawn
		// over it, inset 3 px from the left and bottom.
		int x2 = x + 3;
		int y2 = y + height - 3 - infoBar.height;
		g.fillRect(x2, y2, infoBar.width, infoBar.height);
		
		// 画菜单
 		super.drawChildren(g, x, y);   	 		
		
		// 画边边
		BorderedPanel.drawBorderImages(g, BorderedPanel.frameCornerA, BorderedPanel.frameCornerC, BorderedPanel.borderColors, x, y, width, height);
    }

	/**
	 * Fixes the content origin at (22, 35), puts the card list one text line under it and the
	 * infoBar in the bottom three lines. Example: with lineHeight 14 the list starts at 37 + 14 =
	 * 51 and its final height is height - 51 - 14 - 42.
	 */
	public final void layout()
    {
		// 选初始坐标
		contentX = 22;
		contentY = 35;
		
		int yFlag = contentY + padding;
		
	    addText(yFlag);

	    yFlag += GraphicsUtil.lineHeight;
	    
		cardMenu.x = 3; 
		cardMenu.y = yFlag;
		cardMenu.width = width  - cardMenu.x * 2;				
		cardMenu.height = height - cardMenu.x * 2 - bottomBarHeight;				
		cardMenu.height = height - yFlag - GraphicsUtil.lineHeight - bottomBarHeight;

		// The member must be chosen before refreshCards, which reads unit.effects.
		selectUnit(index); // 选角色动画		 
		refreshCards(); // 所有的卡片列表	
		addChild(cardMenu);		
				
	    yFlag = cardMenu.y + cardMenu.height;
	    addText(yFlag); // 文本

		infoBar.x = 3;
		infoBar.y = height - bottomBarHeight;
		infoBar.width = width - infoBar.x * 2;
		infoBar.height = bottomBarHeight;
		// Default text until updateHint replaces it with the text for the selected row.
		infoBar.setText(StringTable.getString(37));
		addChild(infoBar);
		
		updateHint();
    }

	/**
	 * 刷新卡片
	 */
	private void refreshCards()
    {
	    // Both collections are emptied and refilled together so row i+1 of cardMenu stays aligned
	    // with effect i; row 0 is the fixed entry from string 39.
	    cardMenu.clear();
	    cards.removeAllElements();

		// 基本
		cardMenu.addItem(StringTable.getString(39), null);
		
		// 卡片列表
		for(int i = 0; i < unit.effects.size(); i++)
		{
			// Every element of unit.effects must be a Card, or this cast throws
			// ClassCastException.
			Card stats = (Card)unit.effects.elementAt(i);

			RecordBase effect = stats;

			// Cards that can merge show an empty suffix. The others show string 42.
			if(stats.canMerge() == true)
			{
				// can merge
				cardMenu.addItem(effect.getName(), "");
			}
			else
			{
				// nobonus
				cardMenu.addItem(effect.getName(), StringTable.getString(42));
			}

			cards.addElement(effect);
		}

		// Keeps the selection inside the rebuilt list, which may be shorter after a discard or
		// merge.
		cardMenu.clampSelection();
    }

	/**
	 * Returns false on every path, so this screen never asks its container to close it; TabPanel
	 * handles key -7 itself before delegating.
	 */
	public final boolean handleInput(int key, int timeKey)
    {
		// The bottom text advances one scroll step on any key, handled or not.
		infoBar.scroll();
		
	    switch(key)
	    {
	        case Canvas.KEY_NUM2: // 上

	        	// After moving the selection the list is rebuilt and the bottom text updated for
	        	// the new row.
	        	cardMenu.selectPrevious();
	        	
	        	refreshCards();
	        	updateHint();
	        	
	        	break;
	        case Canvas.KEY_NUM8: // 下
	        	cardMenu.selectNext();
	        	
	        	refreshCards();
	        	updateHint();
	        	
	        	break;
	        case Canvas.KEY_NUM4: // 左

	        	if(World.instance.party.length > 0)
	        	{
	        		// Wraps to the last member: with 3 members, index 0 becomes (0 - 1 + 3) % 3 =
	        		// 2.
	        		index = (index - 1 + World.instance.party.length) % World.instance.party.length;
	            
	        		selectUnit(index);

	        		refreshCards();
	        		updateHint();
	        	}
	        	
	        	break;
	        case Canvas.KEY_NUM6: // 右

	        	if(World.instance.party.length > 0)
	        	{
	        		// Wraps forward: with 3 members, index 2 becomes (2 + 1 + 3) % 3 = 0.
	        		index = (index + 1 + World.instance.party.length) % World.instance.party.length;
	      
	        		selectUnit(index);

	        		refreshCards();
	        		updateHint();
	        	}
	        	
	        	break;
	        case Canvas.KEY_NUM5: // 卡片执行

	        	// An empty list, no cards, or row 0 selected (getSelectedCard gives null) ends the
	        	// key-5 case with no dialog.
	        	if(cardMenu.size() <= 0)
        		{
        			// 一条都没有
        			break;
        		}

	        	if(cards.size() == 0) break;

	        	// 获取当前卡片
	        	Card card = getSelectedCard();
	        	
	        	// 当前是基本面
	        	if(card == null) break;

	        	// Only cards that can merge offer the merge option (43) first. A result of 0 means an
	        	// option was picked.
	        	ChoiceDialog menu = new ChoiceDialog((card.canMerge() == true) ? fullOptions : shortOptions, 4, 1, true);

	        	// runLoop returns once the dialog closes; the picked label is then compared with
	        	// string-table entries, not matched by position.
	        	menu.runLoop();

	        	if(menu.getResult() == 0)
	        	{
	        		// 选择项目
	        		String action = menu.getSelectedText();

	        		if(action.equals(StringTable.getString(43)))
	        		{
	        			// 合卡
	        			Card baseCard = (Card) card;
	        			
	        			Card merged = (Card) GameResources.loadObject(baseCard.mergeResultId);

	        			StringBuffer sb = new StringBuffer();

	        			// The merge notice wraps the card name, string 82 and the fatigue cost in
	        			// "#ff0000" … "#" pairs, a red color code for the message text.
	        			sb.append("#ff0000").append(baseCard.getName()).append("#").append(StringTable
						        .getString(43)).append(StringTable.getString(49)).append("#ff0000").append(StringTable
						        .getString(82)).append("#").append(StringTable.getString(3)).append("#ff0000").append(
						        baseCard.fatigueCost).append(StringTable.getString(83)).append("#");
	        			RecordBase.appendSeparator(sb);

	        			TimedMessage message = new TimedMessage(sb.toString(), -1);
	        			message.runLoop();

	        			// 确定
	        			menu = new ChoiceDialog(confirmOptions, 4, 1, true);
	        			menu.runLoop();
	        			
	        			if(menu.getResult() == 0)
	        			{
	        				action = menu.getSelectedText();

	        				// Only the first confirm option, string 4, goes ahead; any other
	        				// choice falls through to the refresh below.
	        				if(action.equals(StringTable.getString(4)))
	        				{
	        					// 判断疲劳值
	        					if(baseCard.fatigueCost > unit.fatigue)
	        					{
	        						// 不足
	        						message = new TimedMessage(StringTable.getString(95), 2000);
	        						message.runLoop();
	        					}
	        					else
	        					{
	        						// Candidate stacks are the world's items of type 17; findStack
	        						// picks the first whose card has the same kind and
	        						// mergeResultId as its id.
	        						Vector items = World.instance.findItemsOfType(17);
	        						Slot slot = findStack(items, baseCard);
		        					// 是否有合卡材料
		        					if(slot == null)
		        					{
		        						// 不足
		        						sb.delete(0, sb.length());
		        						
		        						sb.append(StringTable.getString(85)).append("#ff0000").append(baseCard.getName()).append("#").append(StringTable.getString(82));
		        						RecordBase.appendSeparator(sb);		        						
		        						message = new TimedMessage(sb.toString(), 2000);
		        						message.runLoop();
		        					}
		        					else
		        					{
		        						// 有材料
		        						merged = (Card) slot.item;		        						

		        						// 扣除疲劳值
		        						unit.adjustFatigue(-baseCard.fatigueCost);
		        						
		        						// 合卡了，扣除物品
		        						slot.count--;

		        						// 用完了就移除
		        						if(slot.count <= 0)
		        						{	
		        							cards.removeElement(slot);
		        							
		        							// A stack that reaches zero is taken out of the
		        							// world's item slots.
		        							World.instance.removeSlot(slot);
		        						}

		        						// 合卡
			        					unit.replaceEffect(merged, baseCard);

			        					// Stats are recomputed only after the swap so they count
			        					// the stack's card in place of baseCard.
			        					unit.recalculateStats();

			        					refreshCards();

			        					updateHint();
		        					}
	        					}
	        				}
	        			}

	        			// 结束合卡
	        			refreshCards();
	        			
	        			break;
	        		}
	        		else if(action.equals(StringTable.getString(47)))
	        		{
	        			// 卡片描述
	        			InfoBox hintBox = new InfoBox(card.getName(), card.getDescription());	        			

	        			// The description window opens at the last draw origin with this screen's
	        			// size, so it covers the screen.
	        			DialogPanel window = new DialogPanel(hintBox, x, y, width, height);

	        			window.runLoop();
	        		}
	        		else if(action.equals(StringTable.getString(41)))
	        		{
	        			// 卡片删除
	        			if(card != null)
	        			{
		        			StringBuffer sb = new StringBuffer();

		        			sb.append(StringTable.getString(86)).append("#ff0000").append(card.getName()).append("#").append("!?");
		        			
		        			TimedMessage message = new TimedMessage(sb.toString(), 2000);
		        			message.runLoop();
	        			}
	        			
	        			// Discard asks for confirmation; only string 4 removes the card from
	        			// unit.effects, after which stats and the list are rebuilt.
	        			menu = new ChoiceDialog(confirmOptions, 4, 1, true);
	        			menu.runLoop();
	        			
	        			if(menu.getResult() == 0)
	        			{
	        				action = menu.getSelectedText();

	        				if(action.equals(StringTable.getString(4)))
	        				{
	        					// 确认丢弃
	        					unit.effects.removeElement(card);

	        					unit.recalculateStats();

	        					refreshCards();

	        					updateHint();
	        				}
	        			}

	        			break;
	        		}
	        	}

	            break;
	    }

	    return false;
    }

	/**
	 * 选中角色
	 * @param index
	 */
	private void selectUnit(int index)
    {
		// index must lie within the party. The sprite is rebuilt facing direction 0 on each switch.
		unit = World.instance.party[index];
    	unitView = new AnimatedSprite(unit.getSource());

    	unitView.setDirection(0);
    	unitView.applyState(true);
    }

	/**
	 * Must run before draw: it sets unit and the card list for the remembered index and loads the
	 * icon whose size draw reads.
	 */
	public final void show()
    {
		// 选中角色
		selectUnit(index);
 
		refreshCards(); // 所有的卡片列表

		// 技能点图标
		skillPointImage = GraphicsUtil.loadImage("/skillpoint.png");
    }

	public final void hide()
    {
		// Everything is released on exit. draw skips the animation while unitView is null.
		unitView = null;
		unit = null;
		skillPointImage = null;
    }
	
    /**
     * Option lists built once from the string table when the class loads: fullOptions puts merge
     * (43) ahead of describe (47), discard (41) and string 48; shortOptions is the same without
     * merge; confirmOptions holds the accept label (4) and string 5.
     */
    private static final String[] fullOptions;
    
    private static final String[] shortOptions;

    private static String[] confirmOptions;
    
	static
	{
		fullOptions = new String[]{StringTable.getString(43), StringTable.getString(47), StringTable.getString(41), StringTable.getString(48)};
		shortOptions = new String[]{StringTable.getString(47), StringTable.getString(41), StringTable.getString(48)};
		
		confirmOptions = new String[]{StringTable.getString(4), StringTable.getString(5)};		
	}

	/**
	 * 获取当前的卡片
	 * @return 如果列表为空或选中基本面，返回null
	 */
	private Card getSelectedCard()
	{
		if(cardMenu.size() == 0) return null;
		
		// 得到选择的位置
		int index = cardMenu.getSelectedIndex();
		// Row 0 is the fixed entry, so row r maps to effect r - 1: row 3 gives unit.effects[2] and
		// row 0 gives null.
		index--;
		if(index < 0) return null;
		Card card = (Card)unit.effects.elementAt(index);
		return card;
	}

	/**
	 * 更新描述
	 */
	private void updateHint()
	{
		// Row 0 shows string 89; a card row shows its description; any other case clears the text.
		if(cardMenu.getSelectedIndex() == 0)
		{
			// 基本面
			infoBar.setText(StringTable.getString(89));
		}
		else
		{
	    	Card card = getSelectedCard();

	    	if(card != null)
	    	{
	    		// 卡片类
	    		infoBar.setText(card.getDescription());
	    	}			
	    	else
	    	{
	    		infoBar.setText("");
	    	}
		}
	}

	/**
	 * Returns the first stack whose item has the same kind and whose id equals card.mergeResultId,
	 * or null.
	 */
	private static Slot findStack(Vector stack, Card card)
    {
		// 找到属性列表项目
		int count = stack.size();			

		// Every slot in stack must hold a Card, since each item is cast before comparing; the
		// first match wins.
		for(int i = 0; i < count; i ++)
		{
			Slot slot = (Slot)stack.elementAt(i);
		
			Card stackCard = (Card)slot.item;

			// 找到了
			if(card.kind == stackCard.kind && card.mergeResultId == stackCard.getId())
			{
				return slot;
			}
		}
		
		return null;
    }
}
