/*
 * Shows one party member at a time: portrait, name, level, EXP/HP/MP bars and attack, defense and
 * speed values, with keys 4 and 6 stepping through the party. show must run before draw, because
 * it loads the current member's images (through loadMonster) and the icon images from /i.pak into
 * fields that draw reads. hide nulls those fields again. selectedIndex is the one piece of state
 * shared by draw, handleInput and loadMonster, and handleInput reloads the images whenever it
 * changes the index.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 角色状态面板：显示队伍中角色的头像、名字、属性和状态栏。
 * 支持左右切换显示不同角色。
 */
public final class CharacterPanel extends Element {
    /**
     * Index into World.instance.party; handleInput keeps it in range by wrapping with modulo the
     * party length.
     */
    private int selectedIndex = 0;  // 当前选中角色索引

    // 各种图标资源
    private Image portrait = null;     // 角色头像
    private Image nameImage = null;     // 角色名字图片
    /**
     * 功能类型图片，显示在属性数值前面的小图标
     */
    private Image proIcon0 = null;
    private Image proIcon1 = null;
    private Image proIcon2 = null;
    /**
     * 元素属性图片
     */
    private Image[] elementIcons = null;

    private Image levelIcon = null;   // 等级图标
    private Image hpIcon = null;      // HP图标
    private Image mpIcon = null;      // MP图标
    private Image expIcon = null;     // EXP图标
    /**
     * 切换箭头动画计数器
     */
    private int frameCounter = 0;

    /** HP 进度条颜色 */
    public static final int[] hpColors = {0xfea0a6, 0xff5ccb, 0xff01de};

    /** MP 进度条颜色 */
    public static final int[] mpColors = {0x4e0ec, 0xa2d1, 0x160ba};

    /** EXP 进度条颜色 */
    public static final int[] expColors = {0xfeff01, 0xff8700, 0xa65600};

    private static int[] defaultColors = {0xffff00, 0xffff00, 0xffff00, 0xffff00};

    /**
     * Hands two images to Element and sets the tab name; no other resources are loaded until show.
     */
    public CharacterPanel() {
        super(GraphicsUtil.loadImage("/m_0.png"), GraphicsUtil.loadImage("/mf_0.png"));
        this.name = "状态";
    }

    public final void update() {
        // 角色状态面板无需定时更新
    }

    /**
     * 渲染角色状态面板：
     * 1. 绘制背景框
     * 2. 绘制角色头像和左右切换箭头
     * 3. 绘制角色名字
     * 4. 绘制等级和三条状态栏（EXP/HP/MP）
     * 5. 绘制三项属性数值
     * 6. 绘制面板边框
     */
    public final void draw(Graphics g, int x, int y) {
        // An empty party slot ends the draw before anything is painted, including the border.
        Character character = World.instance.party[selectedIndex];
        if (character == null) {
            return;
        }
        // Centred by half the size difference, so a background larger than the panel starts at a
        // negative offset.
        if (BorderedPanel.frameBackground != null) {
            // 居中绘制背景框
            g.drawImage(BorderedPanel.frameBackground,
                x + (width - BorderedPanel.frameBackground.getWidth()) / 2,
                y + (height - BorderedPanel.frameBackground.getHeight()) / 2,
                20);
        }
        if (this.portrait != null) {
            g.drawImage(this.portrait, x + 3, y + 3, 20);
            // Arrows appear only with more than one member, matching handleInput, which ignores 4
            // and 6 for a single-member party.
            if (World.instance.party.length > 1) {
                // 20帧一个周期，箭头在前后10帧之间来回偏移5像素
                this.frameCounter = (this.frameCounter + 1) % 20;
                // After the increment the counter runs 1..19 and then 0; values under 10 give an
                // offset of 5 and the rest give 0, so the arrows jump every 10 frames.
                int switchIndex = this.frameCounter < 10 ? 5 : 0;
                // Anchor 36 is BOTTOM|LEFT and the right arrow uses 40, BOTTOM|RIGHT, both with
                // their bottom at y+113. The left arrow moves right and the right arrow moves
                // left, so they pulse inward together.
                g.drawImage(GameResources.arrowImage, x + 3 + switchIndex, y + 3 + 110, 36);
                GraphicsUtil.drawImageAt(g, GameResources.arrowImage, 2, x + 176 - 3 - switchIndex, y + 3 + 110, 40);
            }
        }
        if (this.nameImage != null) {
            //名字坐标
            g.drawImage(this.nameImage, this.portrait.getWidth() + x, y + (this.portrait.getHeight() / 2), 20);
        }

        // 状态区域的起始Y坐标
        int barY = y + 114;
        // 状态区域的起始X坐标
        int labelX = x + 4;
        Character ch = World.instance.party[selectedIndex];
        int barWidth = width - 8;
        // 状态栏背景
        g.setColor(GameConfig.colorAD);
        // A 70-pixel-high strip from y+114, inset 4 pixels on each side, holds the level, the bars
        // and the attribute values.
        g.fillRect(labelX, barY, barWidth, 70);
        // 等级和状态栏区域（X偏移 +88）
        int dataX = labelX + 88;
        int dataY = barY;
        if (ch != null) {
            // 绘制等级图标
            g.drawImage(levelIcon, dataX - 10, dataY + 9, 6);
            // 绘制等级数值
            GraphicsUtil.drawNumber(g, GameResources.numBigImage, ch.getLevel(),
                (dataX - 10) + expIcon.getWidth() + 31,
                dataY + 9, 3);

            // Each bar row is the digit height plus the 3-pixel bar (one pixel per colour) plus 3.
            // For an 8-pixel digit image, itemW is 14 and gap is (50-42)/4 = 2, so the EXP, HP and
            // MP rows start at dataY+21, +37 and +53. Taller digits make gap negative and pull the
            // rows closer together.
            int itemH = GameResources.numImage.getHeight();
            // 单栏高度和三栏间距
            int itemW = itemH + hpColors.length + 3;
            int gap = (50 - (itemW * 3)) / 4;

            // EXP栏
            int expBarY = dataY + gap + 19;
            g.drawImage(expIcon, dataX - 10, expBarY + (itemW / 2), 6);
            // The EXP bar is filled as getExp against getStamina. Each bar starts just right of
            // its own icon and is 63 pixels wide.
            drawStatBar(g, GameResources.numImage, (dataX - 10) + expIcon.getWidth(), expBarY, 63, expColors, GameConfig.colorAg, ch.getExp(), ch.getStamina());

            // HP栏（向下偏移 gap + itemW）
            int hpBarY = expBarY + gap + itemW;
            // 绘制HP图标
            g.drawImage(hpIcon, dataX - 10, hpBarY + (itemW / 2), 6);
            drawStatBar(g, GameResources.numImage, (dataX - 10) + hpIcon.getWidth(), hpBarY, 63, hpColors, GameConfig.colorAg, ch.getHp(), ch.getMaxHp());

            // MP栏（向下偏移 gap + itemW）
            int mpBarY = hpBarY + gap + itemW;
            // 绘制MP图标
            g.drawImage(mpIcon, dataX - 10, mpBarY + (itemW / 2), 6);
            drawStatBar(g, GameResources.numImage, (dataX - 10) + mpIcon.getWidth(), mpBarY, 63, mpColors, GameConfig.colorAg, ch.getMp(), ch.getMaxMp());
        }

        // 功能类型图标X坐标
        int nx = labelX + 6;
        // 功能类型图标Y坐标
        int ny = barY + 1;
        // Attribute icons start at barY+7 and sit 20 pixels apart. Each value is drawn at nx+32,
        // left-aligned and vertically centred on its icon.
        ny += 6;
        //attack
        g.drawImage(proIcon0, nx, ny, 20);
        // 绘制攻击力数值
        GraphicsUtil.drawNumber(g, GameResources.numImage, ch.getAttack(),
                nx + 32,
                ny + (proIcon0.getHeight() / 2),
                6);

        //defense
        ny += 20;
        g.drawImage(proIcon1, nx, ny, 20);
        // 绘制防御数值
        GraphicsUtil.drawNumber(g, GameResources.numImage, ch.getDefense(),
                nx + 32,
                ny + (proIcon1.getHeight() / 2),
                6);

        //speed
        ny += 20;
        g.drawImage(proIcon2, nx, ny, 20);
        // 绘制速度数值
        GraphicsUtil.drawNumber(g, GameResources.numImage, ch.getSpeed(),
                nx + 32,
                ny + (proIcon2.getHeight() / 2),
                6);

        // 绘制面板边框
        BorderedPanel.drawBorderImages(g, BorderedPanel.frameCornerA, BorderedPanel.frameCornerC, BorderedPanel.borderColors, x, y, width, height);
    }

    /**
     * 绘制单条状态栏：背景框 + 渐变色进度条 + "当前值/最大值"文本。
     * 进度条按 current/max 的百分比填充。
     *
     * @param g       图形对象。
     * @param img     数字图片资源。
     * @param x       X坐标。
     * @param y       Y坐标。
     * @param width   状态栏宽度。
     * @param cols    进度条颜色。
     * @param bgColor 背景颜色。
     * @param current 当前值。
     * @param max     最大值。
     */
    public static void drawStatBar(Graphics g, Image img, int x, int y, int width, int[] cols, int bgColor, int current, int max) {
        // The layout depends on cols.length: the background is cols.length+2 pixels high, the bar
        // starts one pixel down, and the numbers go below the background.
        int py = y;
        g.setColor(bgColor);
        // With three colours the background is 5 pixels high and the numbers start at y+6.
        g.fillRect(x, y, width, cols.length + 2);
        py++;
        // 绘制渐变进度条
        GraphicsUtil.drawBar(g, width - 2, x + 1, py, (current * 100) / max, cols);
        // The fill percentage is current*100/max, truncated; 45 of 60 gives 75. The texts are
        // centred (anchor 17, TOP|HCENTER) at one quarter, one half and three quarters of the
        // width; for width 63 that is x+15, x+31 and x+47.
        int tx = x;
        py += cols.length + 2;
        // 绘制"当前值/最大值"文本
        GraphicsUtil.drawNumber(g, img, current, tx + (width / 4), py, 17);
        GraphicsUtil.drawSlash(g, img, tx + (width / 2), py, 17);
        GraphicsUtil.drawNumber(g, img, max, tx + ((width * 3) / 4), py, 17);
    }

    /**
     * 处理按键：4键切换到上一个角色，6键切换到下一个角色。
     */
    public final boolean handleInput(int key, int action) {
        // Adding the party length before the modulo keeps the index from going negative: with 3
        // members, index 0 minus one gives (0-1+3)%3 = 2.
        switch (key) {
            case Canvas.KEY_NUM4:
                if (World.instance.party.length > 1) {
                    selectedIndex = (selectedIndex - 1 + World.instance.party.length) % World.instance.party.length;
                    loadMonster(selectedIndex);
                }
                break;
            case Canvas.KEY_NUM6:
                if (World.instance.party.length > 1) {
                    selectedIndex = (selectedIndex + 1) % World.instance.party.length;
                    loadMonster(selectedIndex);
                }
                break;
            default:
                break;
        }
        // Returns false for every key, including the two it handles.
        return false;
    }

    /**
     * 加载指定索引角色的头像和名字图片。
     */
    private void loadMonster(int monsterIndex) {
        // Out-of-range indices and null slots change nothing, so the images from the previous
        // member stay in place.
        if (monsterIndex >= 0 && monsterIndex < World.instance.party.length) {
            TileSprite ch;
            if ((ch = World.instance.party[monsterIndex]) != null) {
                portrait = GameResources.loadHeadImage(ch.index);
                nameImage = GraphicsUtil.loadImage("/name" + ch.index + ".png");
                portrait = GameResources.loadHeadImage(ch.index);
            }
        }
    }

    /**
     * 加载面板资源：加载当前角色头像，并从 i.pak 加载各种图标。
     */
    public final void show() {
        // selectedIndex survives hide, so reopening the panel shows the member last viewed.
        loadMonster(selectedIndex);
        // The icons come from the archive by entry name and replace whatever a previous show
        // loaded.
        ResourceArchive pp = ResourceArchive.open("/i.pak");
        // 加载功能类型图标
        proIcon0 = pp.getImage("pro_0.png");
        proIcon1 = pp.getImage("pro_1.png");
        proIcon2 = pp.getImage("pro_2.png");
        levelIcon = pp.getImage("level.png");
        expIcon = pp.getImage("exp.png");
        hpIcon = pp.getImage("hp.png");
        mpIcon = pp.getImage("mp.png");
        // 加载元素属性图标
        elementIcons = new Image[5];
        for (int i = 0; i < elementIcons.length; i++) {
            elementIcons[i] = pp.getImage("elm_" + i + ".png");
        }
    }

    public final void hide() {
        // Drops every image reference that show sets; show has to run again before the next draw.
        portrait = null;
        nameImage = null;
        proIcon0 = null;
        proIcon1 = null;
        proIcon2 = null;
        elementIcons = null;
        levelIcon = null;
        expIcon = null;
        hpIcon = null;
        mpIcon = null;
    }
}
