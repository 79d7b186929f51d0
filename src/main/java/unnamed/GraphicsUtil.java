/*
 * Static helpers shared by the game: a global font and line height, clamping and stepwise movement
 * toward a target, a shared random source, width-based text wrapping that understands "#rrggbb"
 * colour codes, drawing numbers from a strip of fixed-width glyphs, bars and scroll bars, and
 * reading resources and record-store saves. split is the single wrapping routine. wrapText and
 * countLines call it with colour codes stripped, while drawWrappedText keeps them and hands each
 * line to TextLabel.drawColoredText. readLines builds on readText. saveBytes and readBytes both
 * keep a save as record 1 of the named store and close the store in finally.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import game.GameView;

/**
 * 公用的静态工具：字体与行高、文字折行、图片与数字图绘制、随机数、数值运算、资源与存档读写。
 */
public final class GraphicsUtil {
	// 全局字体，GameView 设到公用 Graphics 上
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	// 一行文字的高度；各处的行高、列表行高、标签栏高都取它
	public static int lineHeight = font.getHeight();

	// 数字图: 13 个等宽字符，0-9 之后是 + - /，高为整张图的高
	private static final String GLYPHS = "0123456789+-/";
	// approach / stepToward 每次移动的像素
	private static final int STEP = 8;
	/**
	 * One generator is shared by random and randomRange, so every call advances the same sequence.
	 */
	private static Random rand = new Random();

	// ---- 数值 ----

	public static short toUnsigned(int b) {
		// Keeps only the low 8 bits, so a byte value of -1 becomes 255.
		return (short) (b & 0xFF);
	}

	public static byte toByte(int v) {
		// Truncates to the low 8 bits, so 200 becomes -56.
		return (byte) v;
	}

	/** 把 v 限制在 min..max 之间 */
	public static int clamp(int v, int max, int min) {
		// The argument order is value, max, min. The min test runs second, so if max is below min
		// the result is min: clamp(5, 3, 4) first gives 3, then 4.
		if (v > max) {
			v = max;
		}
		if (v < min) {
			v = min;
		}
		return v;
	}

	/** v 加上 delta 后限制在 min..max 之间 */
	public static int clamp(int v, int delta, int max, int min) {
		// The delta is added before clamping, so clamp(90, 20, 100, 0) gives 100.
		return clamp(v + delta, max, min);
	}

	public static int distance(int a, int b) {
		return Math.abs(a - b);
	}

	/** 两点横纵距离之和；跟随的队员每步 4 像素，正好保持一格 16 像素 */
	public static int distance(int x1, int y1, int x2, int y2) {
		// Sum of the horizontal and vertical gaps: (0,0) to (3,4) gives 7.
		return distance(x1, x2) + distance(y1, y2);
	}

	/** 向目标走一步，不越过目标 */
	public static int approach(int current, int target) {
		// Within one step the value snaps to the target, so it never overshoots: 10 toward 15
		// gives 15, while 0 toward 20 gives 8.
		if (distance(current, target) <= STEP) {
			return target;
		}
		return current < target ? current + STEP : current - STEP;
	}

	/** 沿直线向目标走一步：距离大的一轴走 STEP，另一轴按比例；返回 {x, y} */
	public static int[] stepToward(int x, int y, int targetX, int targetY) {
		int dx = targetX - x;
		int dy = targetY - y;
		// The larger axis gap decides, so that axis moves exactly STEP and the other moves
		// proportionally: (0,0) toward (32,16) gives (8,4). Integer division truncates, so (0,0)
		// toward (30,10) gives (8,2).
		int d = Math.max(Math.abs(dx), Math.abs(dy));
		if (d <= STEP) {
			return new int[] { targetX, targetY };
		}
		return new int[] { x + dx * STEP / d, y + dy * STEP / d };
	}

	public static int indexOf(short[] values, int value) {
		for (int i = 0; i < values.length; i++) {
			// Returns the first matching position, or -1 when the value is absent.
			if (values[i] == value) {
				return i;
			}
		}
		return -1;
	}

	// ---- 随机数 ----

	/** 0 到 |n|-1 之间的随机数 */
	public static int random(int n) {
		// The unsigned shift clears the sign bit, so the remainder is never negative. n of zero
		// throws ArithmeticException.
		return (rand.nextInt() >>> 1) % n;
	}

	/** min 到 max 之间（含两端）的随机数 */
	public static int randomRange(int min, int max) {
		// The span is inclusive: randomRange(3, 5) is 3 + random(3), which gives 3, 4 or 5.
		return min + random(max - min + 1);
	}

	// ---- 时间 ----

	public static long now() {
		return System.currentTimeMillis();
	}

	public static void sleep(long ms) {
		// Zero or negative delays return at once. An interrupt is swallowed, so the sleep just
		// ends early.
		if (ms <= 0) {
			return;
		}
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	// ---- 文字 ----

	public static int measureText(String text) {
		return font.stringWidth(text);
	}

	/** '#' 后六个 '0'..'f' 字符是颜色码（同 TextLabel.drawColoredText） */
	private static boolean isColor(String text, int i) {
		// Six characters must follow the '#'. Any character from '0' through 'f' in char order
		// passes, so uppercase hex digits count too.
		if (i + 6 >= text.length()) {
			return false;
		}
		for (int j = 1; j <= 6; j++) {
			char c = text.charAt(i + j);
			if (c < '0' || c > 'f') {
				return false;
			}
		}
		return true;
	}

	/**
	 * 按宽度折行：'\n' 换行，字宽超出 width 换行；颜色码和单独的 '#' 不占宽度。
	 * carry 为 true 时，续行以当前颜色码开头，颜色跨行不断。
	 */
	private static Vector split(String text, Font f, int width, boolean carry) {
		// A null text gives no lines. Any other text, even an empty one, gives at least one line,
		// because the last line is always added at the end.
		Vector lines = new Vector();
		if (text == null) {
			return lines;
		}
		StringBuffer line = new StringBuffer();
		String color = null;
		int w = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '#') {
				// 颜色码只留给按颜色绘制的行 (carry)；纯文本行去掉它们
				if (isColor(text, i)) {
					// The code is remembered so it can be repeated at the start of a continuation
					// line when carry is set.
					color = text.substring(i, i + 7);
					if (carry) {
						line.append(color);
					}
					// Together with the loop increment, this skips all seven characters of the
					// code.
					i += 6;
				} else {
					// A lone '#' ends the coloured run, so later continuation lines start without
					// a colour.
					color = null;
					if (carry) {
						line.append(c);
					}
				}
				continue;
			}
			// A newline has no width. It only forces a break.
			int cw = c == '\n' ? 0 : f.charWidth(c);
			// The w > 0 test puts at least one character on every line, even one wider than width.
			// Example: with 8 px characters and width 30, three fit (24 px) and the fourth (32 px)
			// starts a new line.
			if (c == '\n' || (w > 0 && w + cw > width)) {
				lines.addElement(line.toString());
				line.setLength(0);
				if (carry && color != null) {
					line.append(color);
				}
				w = 0;
				// The newline itself is consumed and not copied to the next line.
				if (c == '\n') {
					continue;
				}
			}
			line.append(c);
			w += cw;
		}
		lines.addElement(line.toString());
		return lines;
	}

	public static String[] wrapText(String text, Font f, int width) {
		Vector lines = split(text, f, width, false);
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** 文字按 width 折行后的行数 */
	public static int countLines(String text, int width) {
		// Measures with the global font and strips colour codes, so the count matches what
		// drawWrappedText lays out.
		return split(text, font, width, false).size();
	}

	/**
	 * 折行绘制带 "#rrggbb" 颜色的文字：首行在 baseY，逐行下移 lineHeight，只画 top..top+height 内的行。
	 *
	 * @return 是否已绘制到末尾（false 表示文字超出了下边）
	 */
	public static boolean drawWrappedText(Graphics g, String text, int color, int baseY, int x, int top, int width, int height) {
		// Carry mode makes each line begin with the colour code active at that point, so every
		// line can be drawn on its own.
		Vector lines = split(text, font, width, true);
		for (int i = 0; i < lines.size(); i++) {
			// Stops at the first line for which TextLabel.drawColoredText returns false and passes
			// that false back to the caller.
			if (!TextLabel.drawColoredText(g, (String) lines.elementAt(i), color, baseY + i * lineHeight, x, top, width, height)) {
				return false;
			}
		}
		return true;
	}

	// ---- 绘图 ----

	public static void drawRegion(Graphics g, Image image, int x, int y, int w, int h, int transform, int destX, int destY, int anchor) {
		g.drawRegion(image, x, y, w, h, transform, destX, destY, anchor);
	}

	/** 把旋转变换换成水平翻转后的变换（结果再左右镜像） */
	public static int mirrorTransform(int transform) {
		// Each of the eight Sprite transform values is swapped with its mirrored counterpart, so
		// mapping twice gives the original. Values outside 0..7 come back unchanged.
		switch (transform) {
		case 0:
			return 2;
		case 2:
			return 0;
		case 1:
			return 3;
		case 3:
			return 1;
		case 5:
			return 4;
		case 4:
			return 5;
		case 6:
			return 7;
		case 7:
			return 6;
		}
		return transform;
	}

	/** 以 Sprite 变换绘制整张图（arrow.png: 0 左, 2 右, 4 上, 7 下） */
	public static void drawImageAt(Graphics g, Image image, int transform, int x, int y, int anchor) {
		drawRegion(g, image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
	}

	/** 用数字图按锚点绘制一串字符（取自 GLYPHS） */
	private static void drawGlyphs(Graphics g, Image image, String s, int x, int y, int anchor) {
		// The image holds the 13 glyphs side by side, so a 130 px wide image gives 10 px glyphs.
		int w = image.getWidth() / GLYPHS.length();
		int h = image.getHeight();
		int total = w * s.length();
		// Every glyph is drawn TOP|LEFT, so the anchor is applied to the whole string by hand:
		// "123" with 10 px glyphs is 30 px wide, and HCENTER moves it 15 px left.
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= total / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= total;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= h / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= h;
		}
		for (int i = 0; i < s.length(); i++) {
			// String.valueOf only yields digits and '-', and both are in GLYPHS.
			int k = GLYPHS.indexOf(s.charAt(i));
			g.drawRegion(image, k * w, 0, w, h, 0, x + i * w, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	public static void drawNumber(Graphics g, Image image, int value, int x, int y, int anchor) {
		drawGlyphs(g, image, String.valueOf(value), x, y, anchor);
	}

	/** sign 为 true 时正数前带 '+'，负数总带 '-' */
	public static void drawSignedNumber(Graphics g, Image image, int value, int x, int y, int anchor, boolean sign) {
		// Zero gets no sign. A negative value already carries '-' from the string conversion.
		drawGlyphs(g, image, (sign && value > 0 ? "+" : "") + value, x, y, anchor);
	}

	public static void drawSlash(Graphics g, Image image, int x, int y, int anchor) {
		drawGlyphs(g, image, "/", x, y, anchor);
	}

	/** 进度条：每种颜色一像素高的横线，长度为 width 的 percent% */
	public static void drawBar(Graphics g, int width, int x, int y, int percent, int[] colors) {
		// The percentage is clamped to 0..100 first: width 40 at 25% gives 10 px, and 0% draws
		// nothing.
		int len = width * clamp(percent, 100, 0) / 100;
		if (len <= 0) {
			return;
		}
		// Each colour is one row, drawn one pixel below the previous one.
		for (int i = 0; i < colors.length; i++) {
			g.setColor(colors[i]);
			g.drawLine(x, y + i, x + len - 1, y + i);
		}
	}

	/** 6 像素宽的竖直滚动条：底槽加按可见比例的滑块 */
	public static void drawScrollBar(Graphics g, int total, int pos, int visible, int x, int y, int height) {
		g.setColor(BorderedPanel.shadowColor);
		g.fillRect(x, y, 6, height);
		// The slider is proportional to visible/total but at least 4 px tall. Example: height 100,
		// visible 10, total 40 gives 25 px.
		int barH = Math.max(height * visible / total, 4);
		// pos is capped at total - visible so the slider stays in the trough. The divisor is at
		// least 1 for the case where everything fits. Continuing the example, pos 15 puts the
		// slider 75*15/30 = 37 px down.
		int barY = y + (height - barH) * Math.min(pos, total - visible) / Math.max(total - visible, 1);
		g.setColor(BorderedPanel.borderColors[2]);
		g.fillRect(x + 1, barY, 4, barH);
	}

	/** 换关前：区域涂黑后刷新 */
	public static void drawScene(Graphics g, GameView view, int x, int y, int w, int h) {
		GameView.fillRect(g, 0, x, y, w, h);
		view.flushGraphics();
	}

	/** 换关后：画出载入好的地图后刷新 */
	public static void drawWorld(Graphics g, World world, GameView view, int x, int y, int w, int h) {
		GameView.fillRect(g, 0, x, y, w, h);
		world.draw(g, x, y);
		view.flushGraphics();
	}

	// ---- 资源与存档 ----

	public static Image loadImage(String path) {
		try {
			// A missing or unreadable image gives null, so callers must check for it.
			return Image.createImage(path);
		} catch (IOException e) {
			// 缺少的图片返回 null
			return null;
		}
	}

	/** 整个资源文件按 UTF-8 读成文字，去掉 '\r'；没有该资源时返回 null */
	public static String readText(String path) {
		InputStream in = String.class.getResourceAsStream(path);
		if (in == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[1024];
			int n;
			// Decoding happens once after the whole stream is buffered, so a multi-byte UTF-8
			// character split across two 1024-byte reads is still decoded correctly.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			String text = new String(out.toByteArray(), "UTF-8");
			StringBuffer sb = new StringBuffer(text.length());
			// Removing every '\r' makes CRLF files split into the same lines as LF files.
			for (int i = 0; i < text.length(); i++) {
				if (text.charAt(i) != '\r') {
					sb.append(text.charAt(i));
				}
			}
			return sb.toString();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Both streams are closed in finally on success and on error alike.
			close(in);
			close(out);
		}
	}

	/** 资源文件每行一项（末尾的空行不算）；没有该资源时返回 null */
	public static String[] readLines(String path) {
		String text = readText(path);
		if (text == null) {
			return null;
		}
		Vector lines = new Vector();
		int start = 0;
		int end;
		while ((end = text.indexOf('\n', start)) >= 0) {
			lines.addElement(text.substring(start, end));
			start = end + 1;
		}
		// A final line without a newline is kept, and a trailing newline adds no empty item:
		// "a\nb\n" gives ["a","b"], while "a\n\nb" keeps the empty middle line.
		if (start < text.length()) {
			lines.addElement(text.substring(start));
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** 把数据存成记录仓库 name 的第一条记录 */
	public static void saveBytes(String name, byte[] data) {
		RecordStore rs = null;
		try {
			// Creates the store if needed. The first record added to a new store gets id 1, which
			// setRecord and readBytes rely on.
			rs = RecordStore.openRecordStore(name, true);
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeStore(rs);
		}
	}

	/** 读记录仓库 name 的第一条记录；没有存档时返回 null */
	public static byte[] readBytes(String name) {
		RecordStore rs = null;
		try {
			// Not creating the store means a missing save throws, and the catch turns that into
			// null.
			rs = RecordStore.openRecordStore(name, false);
			if (rs.getNumRecords() == 0) {
				return null;
			}
			return rs.getRecord(1);
		} catch (Exception e) {
			return null;
		} finally {
			closeStore(rs);
		}
	}

	/**
	 * Close errors are ignored, so cleanup never masks the result of the caller.
	 */
	private static void closeStore(RecordStore rs) {
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	public static void close(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	public static void close(OutputStream out) {
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
			}
		}
	}
}
