/*
 * Draws text that may carry '#' plus six-digit color codes; a TextLabel instance scrolls one such
 * line leftwards inside its own clipped bounds, one pixel per draw call. drawColoredText is static
 * so other code, such as GameView.drawProgress, can render colored text too.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextLabel extends Widget {
    private int offsetX = 0;
    private String text = null;
    private int textWidth = 0;

    public TextLabel() {
        super(3);
    }

    /**
     * The text width is cached for the wrap-around test in draw; offset is the starting x relative
     * to the left edge.
     */
    public final void setText(String newText, int offset) {
        this.text = newText;
        this.textWidth = GraphicsUtil.font.stringWidth(newText);
        this.offsetX = offset;
    }

    public final void draw(Graphics g, int x, int y) {
        if (this.text == null) {
            return;
        }

        // 保存裁剪区域
        int prevClipX = g.getClipX();
        // clipRect only narrows the clip, so the old clip is saved and restored to keep later
        // drawing unaffected.
        int prevClipY = g.getClipY();
        int prevClipW = g.getClipWidth();
        int prevClipH = g.getClipHeight();

        // 设置裁剪区域
        g.clipRect(x, y, this.width, this.height);

        // 以默认颜色绘制文字
        drawColoredText(g, this.text, GameConfig.defaultColor, y + 3, x + this.offsetX, y, this.width, this.height);
        
        // 恢复裁剪区域
        g.setClip(prevClipX, prevClipY, prevClipW, prevClipH);

        // 文字向左滚动，滚出后从右侧重新开始
        if (this.text != null) {
            // Once offsetX passes -(textWidth + 5) the text has left with a 5 pixel gap and starts
            // again at the right edge: with textWidth 40 the reset happens when offsetX reaches
            // -46.
            this.offsetX--;
            if (this.offsetX < -(this.textWidth + 5)) {
                this.offsetX = this.width;
            }
        }
    }

    /**
     * 解析颜色部分，并设置现在的颜色
     *
     * @return 是否已绘制到末尾
     */
    public static final boolean drawColoredText(Graphics g, String text, int defaultColor, int baseY, int startX, int top, int width, int height) {
        if (text == null) {
            return true;
        }

        int drawY = 0;
        int i = 0;
        g.setColor(defaultColor);

        StringBuffer colorBuffer = new StringBuffer();
        for (i = 0; i < text.length(); i++) {

            char c = text.charAt(i);
            // '#'后跟6个颜色字符时设置该颜色
            // 颜色长度不足6的，则恢复默认颜色
            if (c == '#') {
                // Six following characters from '0' to 'f' by char code are skipped and set the
                // parsed color; a shorter run resets to the default color without skipping, so
                // "#12x" draws "12x" in the default color, and the '#' itself is never drawn.
                int j = 1;
                while (true) {
                    if ((i + j) < text.length()) {
                        c = text.charAt(i + j);
                        if (c >= '0' && c <= 'f') {
                            colorBuffer.append(c);
                            j++;
                            if (j < 7) {
                                continue;
                            }
                            // 解析完了
                            i += 6;
                            int color = parseColor(colorBuffer.toString(), defaultColor);
                            g.setColor(color);
                            colorBuffer.delete(0, colorBuffer.length());
                            break;
                        }
                    }
                    colorBuffer.delete(0, colorBuffer.length());
                    g.setColor(defaultColor);
                    break;
                }
            } else {
                int w = GraphicsUtil.font.charWidth(c);
                // 换行符不绘制
                if (c == '\n') {

                    // A newline is neither drawn nor adds width.
                    continue;
                }

                // 只绘制可见范围内的字符
                if (baseY > top - GraphicsUtil.lineHeight) {
                    // baseY is the same for every character, so the text is drawn, skipped while x
                    // still advances when above top minus a line height, or stopped at the first
                    // visible character when at or below the bottom, which returns false.
                    if (baseY >= top + height) {
                        break;
                    }
                    g.drawChar(c, drawY + startX, baseY, Graphics.TOP | Graphics.LEFT);
                }
                drawY += w;
            }
        }

        if (i >= text.length()) {
            return true;
        }
        return false;
    }

    private static int parseColor(String colorString, int defaultColor) {
        if (colorString == null) {
            return defaultColor;
        }
        try {
            return Integer.parseInt(colorString, 16);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultColor;
    }
}
