package unnamed;

import game.GameView;
import game.MainMIDlet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class ExtendTorpedoMidlet extends MainMIDlet {
	AdvertTorpedoLi advSlip = AdvertTorpedoLi.Instance(this);	//广告
	/**
	 * Captured while the MIDlet is being constructed, before startApp has set any screen.
	 */
	Displayable originCanvas = Display.getDisplay(this).getCurrent();	//原来要显示的窗体

	public void destroyApp(boolean unconditional) {
		super.destroyApp(unconditional);
	}
	public void pauseApp() {
		super.pauseApp();
	}

	//重写startApp
	public void startApp() {
		Displayable current = Display.getDisplay(this).getCurrent();
		
		// If the advert was recorded as the original screen, it is skipped and the game starts at
		// once.
		if (originCanvas == advSlip) {	//如果原窗体就是广告，则直接启动游戏
			super.startApp();
			return ;
		}
		if ((current != null) && (originCanvas == null)) {
			originCanvas = current;
		}
		if (advSlip.isStartScreen()) {
			Display.getDisplay(this).setCurrent(advSlip);
		}else{
			super.startApp();	//不是启动画面的情况不显示广告
		}
	}
	
	public void startOriginApp() {	//开启原来的游戏正式界面逻辑
		// If the game has not started yet, start it and take its view. The display shows the view
		// later on its own event thread, which may be the one running this, so the current screen
		// still is the advert here.
		if (originCanvas == null) {
			super.startApp();
			originCanvas = GameView.instance;
			
			while (originCanvas == advSlip) {   // 等待当前窗体不再是广告
				originCanvas = Display.getDisplay(this).getCurrent();
			}
		} else if (Display.getDisplay(this).getCurrent() != originCanvas) {
			// Not when startApp has just asked for the view: setting the game screen again, while
			// it is shown or about to be, would hide and pause it.
			Display.getDisplay(this).setCurrent(originCanvas);
		}
		// If the game screen is still not shown, startApp runs again. Its null check keeps the
		// view from being created twice.
		if(!originCanvas.isShown()){
			super.startApp();
		}
	}
	
	public void destroyOriginApp() {
		destroyApp(true);
	}
	
}
