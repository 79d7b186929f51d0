/*
 * Keeps two parallel vectors, with a label and an optional sub-label per row, plus a selected
 * index and a top index for scrolling. selectPrevious and selectNext wrap around and call
 * scrollToSelection to keep the cursor visible. draw renders rows from topIndex, highlights the
 * selected row and adds a scrollbar when there are more rows than lines. A row with only one
 * string is centred; with both strings, the label is left-aligned and the sub-label right-aligned.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ListBox extends Widget {

	private Vector labels = null;
	private Vector subLabels = null;
	
	private int topIndex = 0;
	private int selectedIndex = 0;

	public ListBox() {
		super(1);
		labels = new Vector();
		subLabels = new Vector();
	}

	public final void selectPrevious() {
		int s = labels.size();
		if (s>0) {
			selectedIndex = (selectedIndex-1+s) % s;
			scrollToSelection();
		}
	}

	public final void selectNext() {
		int s = labels.size();
		if (s>0) {
			selectedIndex = (selectedIndex+1) % s;
			scrollToSelection();
		}
	}

	private void scrollToSelection() {
		int linesVisible = height / GraphicsUtil.lineHeight;
		// Adjust scroll position so the selected item is visible.
		if (selectedIndex < topIndex) {
			topIndex = selectedIndex;
		} else if (selectedIndex >= (topIndex + linesVisible-1)) {
			topIndex = selectedIndex - linesVisible+1;
		}
	}

	public final void draw(Graphics g, int x, int y) {
		// Draws nothing when the list is empty or the vectors differ in size.
		if (labels.size()==0 || labels.size() != subLabels.size()) return;
		
		// Count lines that fit.
		int linesVisible = height / GraphicsUtil.lineHeight;
		if (linesVisible<=0) return;
		
		// The scrollbar takes the rightmost 6 pixels, drawn after the rows.
		boolean scrollbar = linesVisible < labels.size();

		for (int i = 0; i < linesVisible; i++) {
			int x2 = x + 6;
			int y2 = y + (i*GraphicsUtil.lineHeight);
			int index = (i + topIndex);
			
			if (index < 0 || index >= labels.size()) continue;
			
			if (index == selectedIndex) {
				// Draw selection box.
				g.setColor(GameConfig.colorE);
				g.fillRect(x, y2, width, GraphicsUtil.lineHeight);
			}
			
			String s = getLabel(index);
			String s2 = getSubLabel(index);
			if (s != null) {
				if (s2 == null) {
					if (index == selectedIndex) {
						Sprite.drawOutlinedText(g, GameConfig.colorG, GameConfig.colorF, s
								, x + width / 2, y2, Graphics.HCENTER | Graphics.TOP);
					} else {
						Sprite.drawOutlinedText(g, GameConfig.colorI, GameConfig.colorH, s
								, x + width / 2, y2, Graphics.HCENTER | Graphics.TOP);
					}
				} else {
					if (index == selectedIndex) {
						Sprite.drawOutlinedText(g, GameConfig.colorG, GameConfig.colorF, s
								, x2, y2, Graphics.LEFT | Graphics.TOP);
					} else {
						Sprite.drawOutlinedText(g, GameConfig.colorI, GameConfig.colorH, s
								, x2, y2, Graphics.LEFT | Graphics.TOP);
					}
				}
			}
			
			if (s2 != null) {
				if (s == null) {
					if (index == selectedIndex) {
						Sprite.drawOutlinedText(g, GameConfig.colorG, GameConfig.colorF, s2
								, x + width / 2, y2, Graphics.HCENTER | Graphics.TOP);
					} else {
						Sprite.drawOutlinedText(g, GameConfig.colorI, GameConfig.colorH, s2
								, x + width / 2, y2, Graphics.HCENTER | Graphics.TOP);
					}
				} else {
					if (index == selectedIndex) {
						// Right-aligned sub-labels move 6 pixels further in when the scrollbar is
						// shown.
						Sprite.drawOutlinedText(g, GameConfig.colorG, GameConfig.colorF, s2, x + width - (scrollbar ? 6 : 0) - 6
								, y2, Graphics.RIGHT | Graphics.TOP);
					} else {
						Sprite.drawOutlinedText(g, GameConfig.colorI, GameConfig.colorH, s2, x + width - (scrollbar ? 6 : 0) - 6
								, y2, Graphics.RIGHT | Graphics.TOP);
					}
				}
			}
		}

		// Render scrollbar.
		if (scrollbar) {
			GraphicsUtil.drawScrollBar(g, labels.size(), topIndex, linesVisible, x + width - 6, y, height);
		}
	}
	
	public final void addItem(String text, String subText) {
		labels.addElement(text);
		// Both vectors always grow together, which keeps draw's size check passing.
		subLabels.addElement(subText);
	}
	
	public final void removeItem(int index) {
		if (index < 0 || index >= labels.size()) return;
		labels.removeElementAt(index);
		subLabels.removeElementAt(index);
		
		// Only removing at or past the selection's end moves it up. Removing the only row leaves
		// selectedIndex at -1, so getSelectedLabel returns null.
		if (selectedIndex >= labels.size()) {
			--selectedIndex;
			int lineLimit = height / GraphicsUtil.lineHeight;
			topIndex = Math.max(0, selectedIndex - lineLimit+1);
		}
	}
	
	public final void setItem(int index, String s, String s2) {
		if (index < 0 || index >= labels.size() || index >= subLabels.size()) return;
		labels.setElementAt(s, index);
		subLabels.setElementAt(s2, index);
	}
	
	public final int getSelectedIndex() {
		return selectedIndex;
	}

	public final int size() {
		return labels.size();
	}

	/**
	 * Indices are left unchanged; reset() sets both to 0.
	 */
	public final void clear() {
		labels.removeAllElements();
		subLabels.removeAllElements();
	}

	public final String getSelectedLabel() {
		if (selectedIndex >= 0 && selectedIndex < labels.size()) {
			return (String) labels.elementAt(selectedIndex);
		}
		return null;
	}
	
	public final void clampSelection() {
		// An empty list gives -1; topIndex is then recomputed so the selection sits on the last
		// visible line or higher.
		if (selectedIndex >= labels.size()) selectedIndex = labels.size() - 1;
		int linesVisible = height / GraphicsUtil.lineHeight;
		topIndex = Math.max(0, selectedIndex - linesVisible + 1);
	}
	
	public final void reset() {
		selectedIndex = 0;
		topIndex = 0;
	}
	
	private String getLabel(int index) {
		if (index < 0 || index >= labels.size()) return null;
		return (String) labels.elementAt(index);
	}
	
	private String getSubLabel(int index) {
		if (index < 0 || index >= subLabels.size()) return null;
		return (String) subLabels.elementAt(index);
	}
}
