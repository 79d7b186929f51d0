/*
 * Shows a message panel along the bottom of the screen, with wrapped text that scrolls up one line
 * per accepted key, an optional icon, and an optional title tab above the panel. handleInput and
 * draw share the scroll positions currentY and targetY. draw also sets textDone from the
 * wrapped-text call, and handleInput reads it. So draw has to run between input calls, or the box
 * never learns that its text has all been shown and cannot close.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.GameView;

/**
 * 消息框 <br>
 * 职责：<br>
 * 1.显示消息框  <br> 
 */
public final class MessageBox extends BorderedPanel {
    
    //消息框显示的文本行数
    private static int padding=4;
    
    //标题
    private String title=null;
    //图标
    private Image icon=null;
    //消息属性
    private int flags=0;
    
    //当前Y值
    private int currentY=0;
    //目标Y值
    private int targetY=0;
    //标题宽度
    private int titleWidth=0;
    //标题高度
    private static int titleHeight=GraphicsUtil.lineHeight+12;
    //消息文本内容
    private String text=null;
    //文本是否已全部显示
    private boolean textDone=false;

    /**
     * 构造一个消息框 <br>
     * @param title 消息框标题
     * @param text  消息框内容
     * @param icon  消息框图标
     * @param flags 消息框属性
     */
    public MessageBox(String title,String text,Image icon,int flags) {
        // The box is sized so its bottom edge meets the screen bottom. With padding 4 and a
        // 16-pixel lineHeight, y is screenHeight-70 and height is 70. currentY and targetY start
        // equal, so the text begins at rest.
        super();
        
        //设置标题
        if(title!=null) {
            this.title=title;
            // Adds 18 pixels of padding to the text width. A title 40 pixels wide gives a 58-pixel
            // tab.
            titleWidth=GraphicsUtil.font.stringWidth(title)+18;
        }
        //设置内容
        this.text=text;
        //设置图标
        this.icon=icon;
        //设置属性
        this.flags=flags;
        //初始化Y坐标
        this.y=GameView.screenHeight-6-GraphicsUtil.lineHeight*padding;
        //初始化文本当前Y坐标
        currentY=this.y+3;
        //初始化文本目标Y坐标
        targetY=currentY;
        //初始化宽度
        this.width=GameView.screenWidth;
        //初始化高度
        this.height=GraphicsUtil.lineHeight*padding+6;
    }

    /**
     * Returns true only when the scroll is at rest, one of the listed key values arrived, and the
     * last draw reported all text shown. While currentY is still moving, each call only steps it
     * toward targetY and ignores keys.
     */
    public final boolean handleInput(int repeat,int down) {
        //滚动未结束时继续向目标位置移动
        if(targetY!=currentY) {
            currentY=GraphicsUtil.approach(currentY,targetY);
            return false;
        }
        // Two of the values are checked against repeat and one against down.
        if(repeat!=53&&down!=48&&repeat!=56) {
            return false;
        }
        //文本未显示完则向上滚动一行
        if(!textDone) {
            // Raising the target by one lineHeight scrolls the text up one line; the following
            // calls animate the move.
            targetY=currentY-GraphicsUtil.lineHeight;
            return false;
        } 
        return true;
        
    }

    public final void draw(Graphics g,int x,int y) {
        //保存整个Graphics的Clip范围
        int saved_X=g.getClipX();
        int saved_Y=g.getClipY();
        int saved_W=g.getClipWidth();
        int saved_H=g.getClipHeight();
        //将Clip范围设为MessageBox的范围
        g.clipRect(this.x,this.y,this.width,this.height);
        //绘制背景
        fillBackground(g);
        //绘制背景上的装饰物
        if(frameBackground!=null) {
            g.drawImage(frameBackground,x+(width-frameBackground.getWidth())/2,y+(height-frameBackground.getHeight())/2,Graphics.TOP|Graphics.LEFT);
        }
        //绘制文本
        int textX=this.x+3;
        // When bit 8 is clear, the text starts past the icon plus a 5-pixel gap. An icon 24 pixels
        // wide gives textX = x+32.
        if((flags&8)==0) {
            textX=this.x+3+(this.icon==null?0:this.icon.getWidth())+5;
        }
        int textY=currentY;
        int w=(this.width-6)-(this.icon==null?0:this.icon.getWidth())-5;
        int h=(this.height-6);
        // The text is drawn from the scrolled currentY but limited to the box interior starting at
        // y+3. The returned flag becomes textDone.
        textDone=GraphicsUtil.drawWrappedText(g,this.text,GameConfig.colorD,textY,textX,this.y+3,w,h);
        //绘制边框
        paintSelf(g);
        //将Clip范围恢复成整个Graphics的Clip范围
        g.setClip(saved_X,saved_Y,saved_W,saved_H);
        //绘制图标
        if(icon!=null) {
            // Bit 4 places the icon bottom-left and the title at the right edge. Otherwise the
            // icon goes bottom-right and the title sits at the left.
            if((flags&4)!=0) {
                GraphicsUtil.drawImageAt(g,icon,2,this.x+3,this.y+this.height-3,Graphics.BOTTOM|Graphics.LEFT);
            }else {
                g.drawImage(icon,this.x+this.width-3,this.y+this.height-3,Graphics.BOTTOM|Graphics.RIGHT);
            }
        }
        //绘制标题
        if(title!=null) {
            if((flags&4)!=0) {
                drawTitle(g,this.x+this.width-titleWidth,this.y-titleHeight);
            }else {
                drawTitle(g,this.x,this.y-titleHeight);
            }
        }
    }

    //绘制标题
    private void drawTitle(Graphics g,int x,int y) {
        //初始化宽度和高度
        int w=titleWidth;
        // The tab is filled, outlined, labelled and then decorated. The label's top is
        // y+h/2-lineHeight/2, which is y+6 because h is lineHeight+12.
        int h=titleHeight;
        //画标题内部背景
        g.setColor(GameConfig.colorC);
        g.fillRect(x,y,w,h);
        g.setColor(colors[0]);
        //画标题边框
        g.drawRect(x,y,w,h);
        //画标题文字
        g.setColor(GameConfig.colorD);
        g.drawString(title,x+(w)/2,y+h/2-GraphicsUtil.lineHeight/2,Graphics.TOP|Graphics.HCENTER);
        //画标题边框装饰
        BorderedPanel.drawBorder(g,borderColors,x,y,w,h);
    }

    public final void hide() {
        super.hide();
        // Drops the icon reference once the base hide has run.
        icon=null;
    }

    public final void show() {
        super.show();
        // Clears pending keys after showing, so key presses from before the box appeared are not
        // read by handleInput.
        GameView.clearKeys();
    }

}
