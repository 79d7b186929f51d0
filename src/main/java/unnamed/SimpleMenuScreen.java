/*
 * Minimal menu with only the game list and quit entries, drawn without background or border. Key 5
 * on the game list runs SplashScreen.runSelectMenu, on quit it returns true, and every other case
 * returns false.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 游戏名选择 
 */

public final class SimpleMenuScreen extends Element
{
	/**选择菜单*/
	private ListBox menu = new ListBox();
	
	public SimpleMenuScreen()
	{
		super(StringTable.getString(19));
	}

	public final void show()
    {
	    
    }

	public final void hide()
    {
	    
    }

	/**
	 * Only two entries, inset 3 px on each side, matched by label text in handleInput.
	 */
	public final void layout()
    {
		menu.x = 3;
		menu.y = 3;
		menu.width  = width - 6;
		menu.height = height - 6;
	
		menu.addItem(StringTable.getString(29), null);
		menu.addItem(StringTable.getString(192), null);
	
		addChild(menu);   
    }

	public final void draw(Graphics g, int x, int y)
    {	
		super.drawChildren(g, x, y);
        	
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
	        	// Entries are matched by label text, so the string-table ids here must match those
	        	// added in layout.
	        	if((text = menu.getSelectedLabel()) != null)
	        	{
	        		if (text.equals(StringTable.getString(29)))
	        		{
	        			//游戏列表
	        			SplashScreen.runSelectMenu();
	        		}
	        		else if(text.equals(StringTable.getString(192)))
	        		{
	        			//退出游戏
	        			return true;
	        		}
	        	}
	            break;
	    }
	    return false;
    }
}
