package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Graphics;

import game.GameView;

/*
 * 桌面 <br>
 * 职责:<br>
 * 1.通过栈保存当前所有正在显示的部件 <br>
 * 2.保存当前部件的显示模式  <br>
 * 3.保存当前部件的卷轴位置  <br>
 * 4.保存当前窗体的位置 <br>
 * 5.提供显示、刷新、隐藏、循环显示等方法<br>
 */
public abstract class Screen {

    //模型栈，保存所有当前显示的部件
    private static Stack stack=new Stack();
    //当前部件的显示模式
    private int mode=-1;
    //卷轴X，Y
    public int leftKeyIcon=0;
    public int rightKeyIcon=0;
    //实际窗体位置X，Y
    public int x=0;
    public int y=0;
    
    /*
     * 构造
     * @param mode 窗体显示模式
     */
    public Screen(int mode) {
        this.mode=mode;
    }

    /**
     * 显示 <br>
     * 将该部件压入当前栈顶并清空用户输入数组 <br>
     */
    public void show() {
        //压入当前栈顶
        stack.push(this);
        //清空用户输入数组
        GameView.clearKeys();
    }

    /**
     * 隐藏 <br>
     * 将该部件从当前栈中移除并重绘剩余部件<br>
     */
    public void hide() {
        //从栈中把该部件移除
        stack.removeElement(this);
        //重绘剩余部件
        Screen.drawAll(GameView.graphics);
        //然后刷新屏幕
        GameView.instance.flushGraphics();
    }

    /**
     * 更新 <br>
     */
    public abstract boolean update();

    /**
     * 绘图 <br>
     * @param g 画笔 <br>
     * @param x X坐标值 <br>
     * @param y Y坐标值 <br>
     */
    public abstract  void draw(Graphics g,int x,int y);

    /**
     * 绘图 <br>
     * @param g 画笔 <br>
     */
    public final void paint(Graphics g) {
        draw(g,x,y);
    }

    /**
     * 循环显示 <br>
     */
    public final void runLoop() {
        // Blocks until update returns true, aiming at about 33 ms per frame with at least 5 ms of
        // sleep. An update taking 10 ms sleeps 23 ms; one taking 40 ms sleeps 5 ms.
        show();
        while(true){
            long start=System.currentTimeMillis();
            if(update()) {
                break;
            }
            long range=Math.max(5L,33L-(System.currentTimeMillis()-start));
            GraphicsUtil.sleep(range);
        }
        hide();
    }

    /**
     * 刷新 <br>
     */
    public final void redraw() {
        paint(GameView.graphics);
        GameView.instance.flushGraphics();
    }

    /**
     * 从最上层的对话框类部件开始，向上绘制栈中所有部件 <br>
     * @param g 画笔
     */
    public static void drawAll(Graphics g) {
        // Finds the topmost screen with mode 1–4 and paints from it up to the top, leaving lower
        // screens unpainted. If no screen has such a mode, nothing is drawn.
        if(stack.isEmpty()) {
            return;
        }
        int i;
        for(i=stack.size()-1;i>=0;i--) {
            Screen top_i=(Screen)stack.elementAt(i);
            Screen top=top_i;
            boolean needReset=top_i.mode==3||top.mode==1||top.mode==4||top.mode==2;
            if(needReset) {
                break;
            }
        }
        if(i<0) {
            return;
        }
        for(;i<stack.size();i++) {
            Screen top_i=(Screen)stack.elementAt(i);
            top_i.paint(g);
        }
    }

    /**
     * 画图标
     * @param g 画笔
     * @param icon 图标类型
     * @param x X坐标
     * @param y Y坐标
     * @param anchor 锚点
     */
    public static void drawIcon(Graphics g,int icon,int x,int y,int anchor) {
        // Icons 1 and 2 share one image; any other value draws nothing.
        switch(icon) {
        case 3: g.drawImage(GameResources.meImage,x,y,anchor);
        break;
        case 4: g.drawImage(GameResources.oImage,x,y,anchor);
        break;
        case 1: case 2: g.drawImage(GameResources.rImage,x,y,anchor);
        break;
        }
    }

    /**
     * 获取当前的部件 <br>
     * @return 栈顶部件，栈为空时返回null
     */
    public static Screen top() {
        // Returns null on an empty stack, so callers must check for it.
        return stack.isEmpty()?null:(Screen)stack.peek();
    }

    /**
     * 重置卷轴 <br>
     */
    public final void resetScroll() {
        leftKeyIcon=0;
        rightKeyIcon=0;
    }
}
