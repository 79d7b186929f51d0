package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 可滚动的多行文本区域控件，支持文本换行和上下滚动。
 */
public final class ScrollText extends Widget {
    private int scrollPos = 0;         // 当前滚动位置（已滚过的行数）
    private String[] lines = null;       // 手动换行后的文本行数组（wrapped=false时使用）
    public int textColor = 0x463830;  // 文本颜色
    private String text = null;          // 原始文本内容
    private int lineCount = 0;          // countLines计算后的总行数

    /**
     * 是否自动换行。
     * true 时由 GraphicsUtil.drawWrappedText 自动换行绘制；
     * false 时先按宽度和 GraphicsUtil.font 手动换行，再逐行绘制。
     */
    public boolean wrapped = true;

    public ScrollText() {
        super(1);
    }

    /**
     * 设置文本内容并重新计算换行。
     * 根据控件宽度和 wrapped 标志决定换行方式。
     */
    public final void setText(String text) {
        // scrollPos is not reset here, so new text keeps the old scroll offset.
        this.text = text;
        // 计算行数（用于滚动和滚动条）
        lineCount = GraphicsUtil.countLines(text, width - 6);
        // lines is built only here and only when wrapped is false, so set wrapped before calling
        // setText; turning it off later draws nothing until setText runs again.
        if (!wrapped) {
            // 手动换行后渲染
            lines = GraphicsUtil.wrapText(text, GraphicsUtil.font, width - 6);
        }
    }

    /**
     * 向上滚动一行。
     */
    public final void scrollUp() {
        if (scrollPos > 0) {
            scrollPos--;
        }
    }

    /**
     * 向下滚动一行，到达可见区域末尾后停止。
     */
    public final void scrollDown() {
        if (text == null) {
            return;
        }
        // 可见行数 = 区域高度 / 行高
        int visibleLines = height / GraphicsUtil.lineHeight;
        // 只有在还有未被显示的行时才滚动
        if (scrollPos + visibleLines < lineCount) {
            scrollPos++;
        }
    }

    /**
     * 渲染可滚动文本，并在需要时绘制滚动条。
     *
     * 绘制逻辑：
     * 1. 如果 text 为 null，直接返回
     * 2. 计算可见行数 visibleLines = height / lineHeight
     * 3. 如果 visibleLines == 0，直接返回（区域太小无法显示）
     * 4. 判断是否需要滚动条：visibleLines < lineCount
     * 5. 如果 wrapped，使用 drawWrappedText 渲染
     * 6. 否则，使用预换行后的 lines 数组逐行渲染
     * 7. 如果需要滚动条，使用 drawScrollBar 渲染
     *
     * @param g 图形对象
     * @param x 区域左上角X坐标
     * @param y 区域左上角Y坐标
     */
    public final void draw(Graphics g, int x, int y) {
        if (text == null) {
            return;
        }
        int visibleLines = height / GraphicsUtil.lineHeight;
        // When not even one line fits, the scroll bar is skipped as well.
        if (visibleLines == 0) {
            return;
        }
        // 判断是否需要显示滚动条（可见行数小于总行数时才需要滚动）
        boolean needScroll = visibleLines < lineCount;
        if (wrapped) {
            // drawWrappedText 内部自动换行：
            // - 起始Y: 从 y 减去已滚过的行数偏移开始绘制
            // - x + 3 / y: 文本内容区左上角
            // - width - 6: 文本可用宽度
            // - height: 文本可用高度
            GraphicsUtil.drawWrappedText(g, text, textColor, y - scrollPos * GraphicsUtil.lineHeight, x + 3, y, width - 6, height);
        } else if (lines != null) {
            // 手动换行模式：从 scrollPos 开始逐行绘制可见行
            for (int i = 0; i < visibleLines; i++) {
                int lineIdx = i + scrollPos;  // 实际行索引 = 显示索引 + 滚动偏移
                if (lineIdx >= lines.length || i >= visibleLines) {
                    break;
                }
                g.setColor(textColor);
                // Y坐标 = 区域起始Y + 当前可见行索引 * 行高
                int lineY = y + (i * GraphicsUtil.lineHeight);
                // anchor=20 = TOP(16)|LEFT(4)，以左上角为锚点
                g.drawString(lines[lineIdx], x, lineY, 20);
            }
        }
        if (needScroll) {
            GraphicsUtil.drawScrollBar(g, lineCount, scrollPos, visibleLines, x + width - 6, y, height);
        }
    }
}
