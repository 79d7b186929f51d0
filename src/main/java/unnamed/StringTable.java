/*
 * Serves lines read from /text.dat by 1-based id, with fixed fallback text otherwise.
 */
package unnamed;

public final class StringTable {
	private static String[] strings = null;
	
	public static void loadStrings() {
		strings = GraphicsUtil.readLines("/text.dat");
	}
	
	public static String getString(int id) {
		--id;
		if (strings == null || id < 0 || id >= strings.length) {
			return "无";
		}
		return strings[id];
	}
}
