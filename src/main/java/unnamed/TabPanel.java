/*
 * A panel with a 20 px tab bar on top and a content area below. While no tab is open it shows the
 * root element and passes keys 2 and 8 to it; keys 4 and 6 move the tab selection and key 5 opens
 * the selected tab, gated by world variables for two screen types. An open tab gets every key
 * except -7, which closes it and shows the root again; -7 with no tab open, or any key with no
 * tabs, returns true to the caller.
 */
package unnamed;

import game.GameView;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 带Tab的面板
 */
public final class TabPanel extends Panel
{
	// NOTE tabbar必须设定为20
	
	/**标签宽度*/
	private static int tabWidth = GameView.gameWidth / 7; 

	/**第一个图标*/
	private Image tabIcon = null;
	
	/**当前的Tab*/
	private int selectedIndex = 0;
	/**标签的间隔*/
	private int tabSpacing = 0;
	
	/**Tab组*/
	private Vector tabs = new Vector();
	
	/**没有Tab时，第一个画的元素*/
	private Element rootTab = null;
	
	/**是否在选择Tab*/
	private boolean tabOpen = false;
	
	/**
	 * The root element's x is set to 20 and its height to the panel height minus 20, matching the
	 * bar; draw places content at y + 20. Its animation field points back to this panel before
	 * layout runs.
	 */
	public TabPanel(Element element, int x, int y, int width, int height)
	{
		super();
		
	    this.x = x;
		this.y = y;
	    this.width = width;
	    this.height = height;
	    
	    rootTab = element;
	    rootTab.x = 20;
	    rootTab.width = this.width;
	    rootTab.height = this.height - rootTab.x;
	    rootTab.animation = this;
	    rootTab.layout();
	    
	    rightKeyIcon = 2;
	}
   
	/**
	 * 添加Tab项目
	 * @param tab
	 */
	public final void addTab(Element tab)
    {
		if(tab == null) return;
		
	    tab.x = 20;
	    tab.width = this.width;
	    tab.height = this.height - tab.x;
	    tab.animation = this;
	    tab.layout();
	    
	    tabs.addElement(tab);
	    
	    // One tab gets the full width as spacing; otherwise the width left after one tab is split
	    // between the gaps. Example: width 176, tabWidth 25, 5 tabs give (176 - 25) / 4 = 37; 9
	    // tabs give 18, below tabWidth, so draw overlaps them.
	    if(tabs.size() == 1)
	    {
	    	tabSpacing = this.width;
	    }
	    else
	    {
	    	tabSpacing = (this.width - tabWidth) / (tabs.size() - 1);
	    }	    
    }

	/**
	 * 绘制Tab
	 * @param g 图形
	 * @param tab 需要画的标签
	 * @param x 画的横向坐标
	 * @param y 画的纵向坐标
	 * @param width 当前标签宽度
	 * @param height 当前标签高度
	 * @param selected 是否是已选择的标签
	 */
	private static void drawTab(Graphics g, Element tab, int x, int y, int width, int height, boolean selected)
	{
		// Content is centered at xx - 1 across and at y + 10 down, the middle of the 20 px bar;
		// text starts half a line above that middle.
		int xx = x + width / 2 + 1;
		
		// NOTE 画小标签的里面
		if(tab != null)
		{
			if(selected == true)
			{
				if(tab.selectedImage != null)
				{
					g.setColor(GameConfig.colorAf);
					// The selected image gets a highlight rectangle of its own size behind it,
					// starting at (x + 1, y + 4).
					g.fillRect(x + 1, y + 4, tab.selectedImage.getWidth(), tab.selectedImage.getHeight());

					g.drawImage(tab.selectedImage, xx - 1, y + 10, Graphics.HCENTER | Graphics.VCENTER);
				}
				else
				{
					Sprite.drawOutlinedText(g, 0, GameConfig.colorO, tab.name, xx, 
						(y + 10) - GraphicsUtil.lineHeight / 2, 
						Graphics.HCENTER | Graphics.TOP);
				}
			}
			else
			{
				// 居中风格的
				if(tab.image != null)
				{
					g.drawImage(tab.image, xx - 1, y + 10, Graphics.HCENTER | Graphics.VCENTER);
				}
				else
				{
					Sprite.drawOutlinedText(g, 0, GameConfig.colorQ, tab.name, xx, 
						(y + 10) - GraphicsUtil.lineHeight / 2, 
						Graphics.HCENTER | Graphics.TOP);
				}
			}
		}
	}

	public final void draw(Graphics g, int x, int y)
	{
		// NOTE 大背景框
		g.setColor(fillColor);
		// The body below the bar is filled first; the bar is drawn over its own strip afterwards.
		g.fillRect(x, y + 20, width, height - 20);

		// NOTE tabbar
		// 范围只有高度20

		int currentX = x;
		int currentY = y;
		int selected = selectedIndex;
		
		// 画到界面中
		do 
		{
			// NOTE 看看是否有ＴＡＢ
			if(tabs.size() == 0)
			{
				// do ... while(false) lets this break skip all tab drawing when there are no tabs.
				break;
			}
			
			int size = tabs.size();

			if(tabSpacing < tabWidth)
			{
				// 超过窗口就重叠排列，从右边开始

				// NOTE 重画灰色背景
				g.setColor(GameConfig.colorUa);
				// 范围是TABBAR
				g.fillRect(currentX, currentY, width, 20);
				 				
				// 画未选择的标签
				for(int i = size - 1; i >= 0; i--)
				{
					if(selected == i) continue;
					
					// Overlapped layout is anchored at the right: the last tab ends 1 px inside
					// the right edge and each earlier one starts tabSpacing further left. Tabs are
					// drawn from last to first, so lower indexes land on top, and the selected one
					// is drawn after all of them.
					int xx = currentX + width - (size - 1 - i) * tabSpacing - tabWidth - 1;
					int yy = currentY;
					
					Element tab = (Element)tabs.elementAt(i);
					
					drawTab(g, tab, xx, yy, tabWidth, 20, false);
				}

				// NOTE 画已选择的
				int xx = currentX + width - (size - 1 - selected) * tabSpacing - tabWidth - 1;
				int yy = currentY;
				
				Element selectedTab = (Element)tabs.elementAt(selected); 					
				drawTab(g, selectedTab, xx, yy, tabWidth, 20, true);
			}
			else
			{	
				// 正常排列
				for(int i = 0; i < size; i++)
				{
					Element tab = (Element) tabs.elementAt(i);

					// Normal layout steps by tabWidth - 1 from a 3 px inset, so neighbouring tabs
					// share one pixel column.
					int xx = currentX + i * (tabWidth - 1) + 3;
					int yy = currentY;

					if(selected == i)
					{
						// 选中
						drawTab(g, tab, xx, yy, tabWidth, 20, true);
					}
					else
					{
						drawTab(g, tab, xx, yy, tabWidth, 20, false);
					}
				}
			}
		}
		while(false);
		
		// NOTE 画选择项目的内容
		if(tabOpen == true)
		{
			// An open tab replaces the root element in the content area; either one is drawn from
			// y + 20.
			Element element = (Element)tabs.elementAt(selectedIndex);
			element.draw(g, x, y + 20);
		}
		else // NOTE 画默认的选择
		{
			if(rootTab != null)
			{
				rootTab.draw(g, x, y + 20);
			}
		}

		// Only the 20 px tab bar gets a border here.
		drawBorderImage(g, null, borderColors, x, y, width, 20);
	}

	/**
	 * 切换面板前调用的方法
	 */
	public final void show()
    {
	    // Only the root element is shown here; a tab is shown when key 5 opens it.
	    super.show();
	    
	    rootTab.show();
    }

	/**
	 * 按键处理
	 */
	public final boolean handleInput(int key, int timeKey)
	{
		if(tabs.size() == 0)
		{
			// With no tabs any key returns true, since there is nothing to select or open.
			return true;
		}
		
		// 得到当前的Tab项目
		Element tab = (Element) tabs.elementAt(selectedIndex);

		// 放在前面，否则无法退出
		if(key == -7)
		{
			if(tabOpen == false)
			{
				// NOTE 退出
		        return true;
			}
		}
		
		if(tabOpen == true)
		{
			if(key == -7)
			{
				// Closing reverses the open step: the tab is hidden and the root shown again.
				tabOpen = false;
				tab.hide();
				rootTab.show();
					
				return false;
			}
			
			// 处理项目按键
			return tab.handleInput(key, timeKey);
		}
		else // 空白時
		{
			switch(key)
			{
				case Canvas.KEY_NUM4:			
					// Wraps left: with 4 tabs, index 0 becomes (0 - 1 + 4) % 4 = 3.
					selectedIndex = (selectedIndex - 1 + tabs.size()) % tabs.size();

					Element selected = (Element) tabs.elementAt(selectedIndex);
				break;				
				case Canvas.KEY_NUM6:
					selectedIndex = (selectedIndex + 1) % tabs.size();					

					selected = (Element) tabs.elementAt(selectedIndex);
				break;
				case Canvas.KEY_NUM2:
				case Canvas.KEY_NUM8:
					rootTab.handleInput(key, timeKey);		
			        break;
			    case Canvas.KEY_NUM5:
			    {
			    	// HandScreen opens only when variables[8] is 1 and CardScreen only when
			    	// variables[9] is 1; otherwise a TimedMessage with string 104 runs and the tab
			    	// stays closed.
			    	if(tab instanceof HandScreen && World.instance.variables[8] != 1)
			    	{
			    		TimedMessage message = new TimedMessage(StringTable.getString(104), 2000);
						message.runLoop();
			    	}
			    	else if(tab instanceof CardScreen && World.instance.variables[9] != 1)
			        {
			    		TimedMessage message = new TimedMessage(StringTable.getString(104), 2000);
						message.runLoop();
			        }
			        else
			        {
			        	tabOpen = true;
			        	rootTab.hide();
			        	tab.show();
			        	
			        	colors = innerBorderColors;
			        }
				break;
			    }
			    default:
			    break;
			}
		}
		
		return false;
	}
}
