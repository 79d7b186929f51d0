/*
 * Game menu screen listing dialogue review, save, load, game list, help and quit. layout fills a
 * ListBox once; handleInput moves its selection on keys 2 and 8 and, on key 5, runs the action
 * whose string-table label equals the selected text. Load and quit change World.instance and
 * return true; all other paths return false. Each action shows its dialogs through runLoop calls
 * before handleInput returns.
 */
package unnamed;

import game.GameView;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏菜单（对话回顾，存档，读档，游戏列表，游戏详解，退出）
 */
public final class GameDetailScreen extends Element
{
	/**列表框*/
	private ListBox menu = new ListBox();

	/**标题（"游戏详解"）*/
	private String title = "游戏详解";
	
	public GameDetailScreen()
    {
    	super(GraphicsUtil.loadImage("/m_7.png"), GraphicsUtil.loadImage("/mf_7.png"));
    }

	public final void show()
    {
    }

	public final void hide()
    {
    }

	/**
	 * The list is inset 3 px on every side, hence the minus 6. handleInput matches entries by label
	 * text, not position, so this order only sets what the player sees.
	 */
	public final void layout()
    {
		menu.x = 3;
		menu.y = 3;
		menu.width  = width - 6;
		menu.height = height - 6;
	
		menu.addItem(StringTable.getString(22), null);
		menu.addItem(StringTable.getString(27), null);
		menu.addItem(StringTable.getString(28), null);
		menu.addItem(StringTable.getString(29), null);
		// The help entry uses the title field as both label and match key, so its match does not
		// depend on the string table.
		menu.addItem(title, null);
		menu.addItem(StringTable.getString(192), null);
	
		addChild(menu);   
    }

	public final void draw(Graphics g, int x, int y)
    {	
		// The frame image, when loaded, is centered in the screen; the list is drawn over it and
		// the border last.
		if(BorderedPanel.frameBackground != null)
		{
			g.drawImage(BorderedPanel.frameBackground, 
				x + (width - BorderedPanel.frameBackground.getWidth()) / 2, 
				y + (height - BorderedPanel.frameBackground.getHeight()) / 2, 
				Graphics.TOP | Graphics.LEFT);
		}		
				
		drawChildren(g, x, y);
					
		BorderedPanel.drawBorderImages(g, BorderedPanel.frameCornerA, BorderedPanel.frameCornerC, BorderedPanel.borderColors, x, y, width,  height);
    }

	public final boolean handleInput(int key, int timeKey)
    {
	    String text = null;
	    switch(key)
	    {	        
	        case Canvas.KEY_NUM2: // 上
	        	menu.selectPrevious();
	        	break;	        
	        case Canvas.KEY_NUM8: // 下
	        	menu.selectNext();
	        	break;
	        case Canvas.KEY_NUM5:	        	
	        	if((text = menu.getSelectedLabel()) != null)
	        	{
	        		if (text.equals(StringTable.getString(27)))
	        		{
	        			//存档
	        			if(ChoiceDialog.confirm(true))
	        			{
	        				// Saving is refused with string 191 while the current level is not
	        				// ready; otherwise the whole world is saved and string 190 shown.
	        				if(World.instance.level.ready == false)
	        				{
	        					new TimedMessage(StringTable.getString(191), 2000).runLoop();
	        				}
	        				else
	        				{
	        					GameResources.saveGame(World.instance);
	        					
	        					new TimedMessage(StringTable.getString(190), 2000).runLoop();
	        				}
	        			}
	        		}
	        		else if(text.equals(StringTable.getString(28)))
	        		{
	        			//读档
	        			if(ChoiceDialog.confirm(true))
	        			{
	        				GameData data;
	        				
	        				// A null result means no save could be read and string 189 is shown;
	        				// otherwise the world state is replaced, rebuildPending set, and true
	        				// returned to the caller.
	        				data = GameResources.loadGame();
	        				
	        				if(data != null)
	        				{
	        					World.instance.restoreState(data);
	        					
	        					World.instance.rebuildPending = true;
	        					 
	        					return true;
	        				}
	        				else
	        				{
	        					new TimedMessage(StringTable.getString(189), 2000).runLoop();
	        				}
	        			}
	        		}
	        		else if(text.equals(StringTable.getString(22)))
	        		{
	        			//对话列表
	        			Script events[] = World.instance.events;
	        			
	        			// Replays every stored type-1 event in order as a message box; other event
	        			// types are skipped.
	        			if(events != null && events.length != 0)
	        			{
	        				Image image;
	        				Character unit = null;
	        				
	        				for(int i = 0; i < events.length; i++)
	        				{
	        					Script event = events[i];
	        					
	        					if(event.type == 1)
	        					{
        							// 如果名字或图形未初始化，就自动去当前角色中取
	        						unit = World.instance.level.findCharacter(event.unitId);

	        						// Flag bit 1 set keeps the event's own name and bit 2 keeps
	        						// its image id; when clear they are copied from the level's
	        						// character, or set to "" and -1 if none is found. These
	        						// values are written back onto the event.
	        						if((event.flags & 1) == 0)	
	        						{
	        							event.displayName = unit == null ? "" : unit.displayName;
	        						}

	        						if((event.flags & 2) == 0)	
	        						{
	        							event.imageId = unit == null ? -1 : (int) unit.slot;
	        						}

	        						image = GameResources.loadHeadImage(event.imageId);

	        						new MessageBox(event.displayName, event.posX, image, event.posY).runLoop();     							
	        					}
	        				}
	        			}
	        		}
	        		else if(text.equals(StringTable.getString(192)))
	        		{
	        			//退出游戏
	        			if(ChoiceDialog.confirm(true))
	        			{
	        				// finished is set on the shared world and true is returned to the
	        				// caller.
	        				World.instance.finished = true;
	        				 
	        				return true;
	        			}
	        		}
	        		else if(text.equals(StringTable.getString(29)))
	        		{
	        			//游戏列表
	        			SplashScreen.runSelectMenu();
	        		}
	        		else if(text.equals(title))
	        		{
	        			// The help text is read from /help2.dat and shown in a window covering the
	        			// whole screen.
	        			String text2 = GraphicsUtil.readText("/help2.dat");	        			

	        			InfoBox box = new InfoBox(title, text2);	        			
	        			DialogPanel panel = new DialogPanel(box, 0, 0, GameView.screenWidth, GameView.screenHeight);
	        			panel.runLoop();
	        		}
	        	}
	            break;
	    }
	    return false;
    }
}
