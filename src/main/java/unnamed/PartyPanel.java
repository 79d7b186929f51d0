/*
 * Draws the party screen: up to three member cards at a time, each with a per-member animated
 * sprite, plus the party's gold in a strip below. show must run before draw, because draw indexes
 * members in step with World.instance.party and reads moneyIcon. hide releases only the icons and
 * leaves the sprite array in place. With four or more members, handleInput moves firstIndex
 * between 0 and 1, and draw bobs an arrow to show which page is displayed.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 队伍面板 <br>
 * 职责：
 * 1.显示队伍的人物信息 <br>
 * 2.显示队伍的金钱信息 <br>
 */
public final class PartyPanel extends Element {

    //等级图片
    private Image levelIcon=null;
    //货币图片
    private Image moneyIcon=null;
    //经验值图片
    private Image expIcon=null;
    //生命值图片
    private Image hpIcon=null;
    //魔法值图片
    private Image mpIcon=null;
    //成员图片数组
    private AnimatedSprite[] members=null;
    //成员偏移量X坐标
    private int iconOffsetX=0;
    //成员偏移量Y坐标
    private int iconOffsetY=0;
    //成员的Y坐标
    private int rowY=5;
    //成员的起始X坐标
    private int startX=5;
    //从第几个武将面板开始显示
    private int firstIndex=0;
    //当前帧数
    private int frame=0;
    /**
     * 构造队伍面板 <br>
     */
    public PartyPanel() {
        // The panel is created with an empty string.
        super("");
    }
    /**
     * PartyPanel布局 <br>
     * 设置PartyPanel的布局 <br>
     */
    public final void layout() {
        // Centers a 170-pixel-wide column. A width of 240 gives startX 35.
        startX=(width-170)/2;
    }

    /**
     *释放PartyPanel 的图片 <br>
     */
    public final void hide() {
        // Only the icon images are released; the members array stays. show must be called again
        // before the next draw.
        levelIcon=null;
        moneyIcon=null;
        expIcon=null;
        hpIcon=null;
        mpIcon=null;
    }
    /**
     * 初始化图片 <br>
     * 初始化PartyPanel的图片 <br>
     */
    public final void show() {
        //初始化成员动画数组
        members=new AnimatedSprite[World.instance.party.length];
        //初始化成员动画数组元素
        for(int i=0;i<members.length;i++) {
            // Each member gets its own sprite, built from that character's source and set to
            // direction 0.
            Character h=World.instance.party[i];
            members[i]=new AnimatedSprite(h.getSource());
            members[i].setDirection(0);
            members[i].applyState(true);
        }
        // All five icons come from one archive.
        ResourceArchive a=ResourceArchive.open("/i.pak");
        levelIcon=a.getImage("level.png");
        moneyIcon=a.getImage("money.png");
        expIcon=a.getImage("exp.png");
        hpIcon=a.getImage("hp.png");
        mpIcon=a.getImage("mp.png");
        // Offset of the sprite inside each card.
        iconOffsetX=19;
        iconOffsetY=35;
    }

    public final void draw(Graphics g,int x,int y) {
        //绘制阴影背景
        g.setColor(BorderedPanel.shadowColor);
        g.fillRect(x,y,width,height);
        //绘制人物头像，等级，货币，体力等
        //人物头像X坐标
        int spriteX=x+startX;
        //人物头像Y坐标
        int spriteY=y+rowY;
        //显示人物个数
        int displayCount=(World.instance.party.length>=3?3:World.instance.party.length);
        // Draws at most three rows, starting at firstIndex, each 51 pixels below the last. A party
        // of 4 with firstIndex 1 shows indices 1, 2 and 3.
        for(int i=firstIndex;i<displayCount+firstIndex;i++)  {
            Character h=World.instance.party[i];
            //绘制头像附近文字描述
            AnimatedSprite s=members[i];
            if(s!=null) {
                // The sprite animation advances once per draw call.
                s.update();
                h.paintCard(g,spriteX,spriteY,expIcon,hpIcon,mpIcon,levelIcon);
                //绘制头像
                s.draw(g,spriteX+iconOffsetX,spriteY+iconOffsetY);
            }
            //下一个头像
            spriteY+=51;
        }
        //绘制武将面板切换标志
        frame=(frame+1)%20;
        // frame runs from 0 to 19, so the arrow sits 5 pixels lower for 10 draws and then rests
        // for 10.
        int dy=(frame<10)?5:0;
        // On the first page the arrow is placed below the third row at rowY+156. On the shifted
        // page it is placed near the top.
        if(World.instance.party.length>=4&&firstIndex==0) {
            int iy=y+rowY+150+6;
            GraphicsUtil.drawImageAt(g,GameResources.arrowImage,7,x+90+3,iy+dy,Graphics.BOTTOM|Graphics.RIGHT);
        }
        if(World.instance.party.length>=4&&firstIndex ==1) {
            GraphicsUtil.drawImageAt(g,GameResources.arrowImage,4,x+90+3,y+12+dy,Graphics.BOTTOM|Graphics.RIGHT);
        }

        //绘制金钱
        int moneyY=y+height-(height-3*(rowY+50));
        // The gold strip starts below three rows of rowY+50 pixels. With rowY 5 that is y+165.
        g.setColor(BorderedPanel.shadowColor);
        g.fillRect(spriteX,moneyY-6,width-6,height-3*(rowY+50)+3);
        // The icon starts at the horizontal center and is vertically centered in the leftover
        // strip.
        g.drawImage(moneyIcon,x+width/2,y+height-(height-3*(rowY+50))/2,Graphics.VCENTER|Graphics.LEFT);
        // The amount is drawn 2 pixels to the right of the icon.
        GraphicsUtil.drawNumber(g,GameResources.numImage,World.instance.gold,x+width/2+moneyIcon.getWidth()+2,y+height-(height-3*(rowY+50))/2,Graphics.VCENTER|Graphics.LEFT);
        //绘制边框
        BorderedPanel.drawBorderImages(g,BorderedPanel.frameCornerA,BorderedPanel.frameCornerC,BorderedPanel.borderColors,x,y,width,height);
       
    }

    /**
     * 响应键值 <br>
     * @param keyCode 键值 <br>
     * @param repeat 附加键值 <br>
     */
    public final boolean handleInput(int keyCode,int repeat) {
        // Key 2 returns to the first page. Key 8 shifts down by one only when there are at least
        // four members. The method returns false in every case.
        switch(keyCode) {
        case Canvas.KEY_NUM2:
            if(World.instance.party.length>1) {
                this.firstIndex=0;
            }
            break;
        case Canvas.KEY_NUM8:
            if(World.instance.party.length>1&&
               World.instance.party.length>=4) {
                this.firstIndex=1;
            }
            break;
        }
        return false;
    }
}
