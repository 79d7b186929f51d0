/*
 * Shows a centred modal list of word-wrapped options, moves the selection with keys 2 and 8 and
 * keeps it in view. The constructor wraps the options and sizes the panel. draw walks the rows
 * from a scroll position held as an option index plus a line offset inside that option.
 * handleInput updates the selection and calls scrollToSelection to move that position, and confirm
 * builds a yes/no prompt on top of all this that blocks in runLoop.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import game.GameView;

/**
 * Modal list of options, each word-wrapped onto one or more lines. After runLoop(), result 0
 * means confirmed and 1 means cancelled.
 */
public final class ChoiceDialog extends BorderedPanel {
	/**
	 * Same formula as maxVisibleLines in the constructor; a 208-pixel screen with 16-pixel lines
	 * gives (208 - 36) / 16 = 10 rows.
	 */
	private int visibleRows = (GameView.screenHeight - 30 - 6) /
			GraphicsUtil.lineHeight;
	private boolean cancelable = true;
	private String[][] lines = null;
	private int textWidth = 0;
	private int totalLines = 0;
	private boolean scrollable = false;
	private int selectedIndex = 0;
	/**
	 * scrollTopIndex is the option at the top of the view and scrollOffset is which of its wrapped
	 * lines is shown first.
	 */
	private int scrollTopIndex = 0;
	private int scrollOffset = 0;
	
	/**
	 * Gives true only when the dialog was accepted and the selected text equals string 23, the
	 * first option; picking string 17 or cancelling gives false.
	 */
	public static boolean confirm(boolean cancelable) {
		boolean confirmed = false;
		
		String[] choices = new String[] {
				StringTable.getString(23),
				StringTable.getString(17)
		};
		
		ChoiceDialog msg = new ChoiceDialog(
				choices,
				4, 1,
				cancelable);
		msg.runLoop();
		if (msg.getResult() == 0 &&
				msg.getSelectedText().equals(
						StringTable.getString(23))) {
			confirmed = true;
		}
		return confirmed;
	}

	public ChoiceDialog(String[] options, int borderStyle,
			int rightKeyIcon, boolean cancelable) {
		this.cancelable = cancelable;
		this.leftKeyIcon = 4;
		this.rightKeyIcon = rightKeyIcon;
		
		int screenWidth = (GameView.screenWidth);
		int screenHeight = (GameView.screenHeight);
		
		int width = 0;
		int height = 0;
		
		totalLines = 0;
		width = screenWidth - 30;
		// The text column leaves 6 pixels for the border and 10 more; when the list scrolls, the
		// panel grows by another 10 for the bar.
		textWidth = width - 6 - 10;
		if (options != null) {
			lines = new String[options.length][];
			for (int i = 0; i < options.length; i++) {
				lines[i] = GraphicsUtil.wrapText(options[i],
						GraphicsUtil.font, textWidth);
				totalLines += lines[i].length;
			}
		}

		int maxVisibleLines = (screenHeight - 30 - 6) / GraphicsUtil.lineHeight;
		
		if (totalLines > maxVisibleLines) {
			height = maxVisibleLines * GraphicsUtil.lineHeight + 6;
			scrollable = true;
			width = width + 10; //space for scroll bar
		}
		else {
			height = totalLines * GraphicsUtil.lineHeight + 6;
			scrollable = false;
		}
		
		this.x = (GameView.screenWidth) - screenWidth + 15;
		this.y = (screenHeight - height) / 2;
		this.width = width;
		this.height = height;
	}

	public final void draw(Graphics g, int ox, int oy) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

		g.clipRect(x, y, width, height);
		
		g.setColor(GameConfig.colorW);
		g.fillRect(x, y, width - 1, height - 1);

		if (totalLines == 0) {
			g.setClip(clipX, clipY, clipW, clipH);
			return;
		}
		
        int selectedLineCount = lines[selectedIndex].length;
        int selectedLineHeight = GraphicsUtil.lineHeight * selectedLineCount;
        
		int visibleLines = Math.min(visibleRows, totalLines);
        
		int k = scrollTopIndex;
		int l = scrollOffset;
		
        for (int i = 0; i < visibleLines; i++) {
			int lineY = y + 3 + i * GraphicsUtil.lineHeight;
			
			// The fill is drawn only when the first line of the selected option is on screen; if
			// the view starts inside it, its lines get the selected colours without the fill.
			if (k == selectedIndex &&
					l == 0) {
				g.setColor(GameConfig.colorX);
				
				g.fillRect(x + 3, lineY,
						width - 3 - 3, selectedLineHeight);
			}
			
			if (k == selectedIndex) {
				Sprite.drawOutlinedText(g, 
						GameConfig.colorZ, GameConfig.colorY, lines[k][l],
						x + 3 + textWidth / 2,
						lineY,
						Graphics.TOP | Graphics.HCENTER);
			}
			else {
				Sprite.drawOutlinedText(g,
						GameConfig.colorB, GameConfig.colorA, lines[k][l],
						x + 3 + textWidth / 2,
						lineY,
						Graphics.TOP | Graphics.HCENTER);
			}

			l++;
			if (l >= lines[k].length) {
				l = 0;
				k++;
			}
        }
        
		if (scrollable) {
	        int truetotalRows = totalLines;
	        int viewportRowOffset = scrollTopIndex;
	        // The scroll bar needs a flat row number, so the lines of all options above
	        // scrollTopIndex are summed; options of 2, 3 and 1 lines with scrollTopIndex 2 give 5,
	        // plus scrollOffset.
	        if (lines == null || viewportRowOffset < 0 || viewportRowOffset >= lines.length) {
	        	viewportRowOffset = 0;
	        }
	        else {
	        	int tt = 0;
	        	for (int i = 0; i < viewportRowOffset; i++) {
	        		tt += lines[i].length;
	        	}
	        	viewportRowOffset = tt;
	        }

	        GraphicsUtil.drawScrollBar(g, truetotalRows, viewportRowOffset + scrollOffset, visibleRows,
					x + width - 3 - 3, y, height);
		}
		paintSelf(g);
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * -7 cancels only when the dialog is cancelable. -6 and 5 confirm. 2 and 8 wrap around the
	 * options. True is returned only after result is set.
	 */
	public final boolean handleInput(int key, int data) {
		switch (key) {
		case -7: // soft key
			if (cancelable) {
				result = 1;
				return true;
			}
			break;
		case -6: // soft key
		case Canvas.KEY_NUM5: // 5
			result = 0;
			return true;
		case Canvas.KEY_NUM2: // 2
			// Adding lines.length before the modulo wraps upward; with 3 options, index 0 becomes
			// (0 - 1 + 3) % 3 = 2.
			selectedIndex =
				(selectedIndex - 1 + lines.length) % lines.length;
			scrollToSelection();
			break;
		case Canvas.KEY_NUM8: // 8
			selectedIndex = (selectedIndex + 1) % lines.length;
			scrollToSelection();
			break;
		}
		
		return false;
	}
	
	private void scrollToSelection() {
		// A selection above the view, or the top option when the view starts partway into it, is
		// shown from its first line.
		if (selectedIndex < scrollTopIndex ||
				(selectedIndex == scrollTopIndex && scrollOffset != 0)) {
			scrollOffset = 0;
			scrollTopIndex = selectedIndex;
		}
		else {
			int totalSelectedLines = getSelectedRowCount();
			
			// Nothing moves while the rows from the view top through the selection fit; a -1 from
			// an out-of-range state also stops here.
			if (totalSelectedLines <= visibleRows) {
				return;
			}
			
			// scroll so that the last line of the selection is the last visible one
			int k = visibleRows;
			// Walking back from the selection, each option uses up its lines from k, and the
			// option where k runs short becomes the top with the remainder as offset. With 4 rows,
			// options of 2, 3 and 2 lines and selection 2, option 2 uses 2 rows and option 1 gets
			// the other 2 of its 3 lines, so the top is option 1 at offset 1.
			scrollTopIndex = selectedIndex + 1;
			while (k > 0) {
				--scrollTopIndex;
				if (k < lines[scrollTopIndex].length) {
					scrollOffset = lines[scrollTopIndex].length - k;
					break;
				}
				k -= lines[scrollTopIndex].length;
				scrollOffset = 0;
			}
		}
	}
	
	// Rows from the top of the view to the end of the selected option, or -1 if out of range.
	private int getSelectedRowCount() {
		if (scrollTopIndex < 0 || scrollTopIndex >= lines.length ||
				selectedIndex < 0 || selectedIndex >= lines.length ||
				scrollOffset < 0 || scrollOffset >= lines[scrollTopIndex].length) {
			return -1;
		}
		// Counts the rest of the top option from scrollOffset, then every whole option between,
		// then all lines of the selection.
		int count = lines[scrollTopIndex].length - scrollOffset;
		for (int i = scrollTopIndex + 1; i < selectedIndex; i++) {
			count += lines[i].length;
		}
		return count + lines[selectedIndex].length;
	}

	public final String getSelectedText() {
		if (lines == null || selectedIndex < 0 ||
				selectedIndex >= lines.length) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		String[] arr1 = lines[selectedIndex];
		int selectedRows = arr1.length;
		for (int i = 0; i < selectedRows; i++) {
			sb.append(arr1[i]);
		}
		return sb.toString();
	}
	
	public final int getSelectedIndex() {
		return selectedIndex;
	}
}
