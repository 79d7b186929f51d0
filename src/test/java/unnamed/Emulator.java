package unnamed;

import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;

import game.GameView;
import game.MainMIDlet;

/**
 * The game as MicroEmulator's headless launcher runs it: the MIDlet on the default device without a window, its own
 * thread going from the loading screen to the title and into the world, and a player's keys on its canvas.
 */
public class Emulator {
	public static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, MENU = -6, BACK = -7;
	/** The device's select key; unlike 53 it is the FIRE action, which the volume menu and the pause screen take. */
	public static final int SELECT = -5;
	/** What the device shows, copied at each repaint. */
	public static volatile int[] screen;

	public interface Check {
		boolean ok() throws Exception;
	}

	public static void await(String what, Check check) throws Exception {
		long deadline = System.currentTimeMillis() + 20000;
		while (!check.ok()) {
			if (System.currentTimeMillis() > deadline) {
				fail("no " + what);
			}
			Thread.sleep(5);
		}
	}

	public static Field member(Object owner, String name) throws Exception {
		Field field = (owner instanceof Class ? (Class) owner : owner.getClass()).getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	public static Object field(Object owner, String name) throws Exception {
		return member(owner, name).get(owner);
	}

	/** MicroEmulator's headless launcher with its default device, run with "--rms memory" and the arguments. */
	public static Common device(String... args) throws Exception {
		Common common = (Common) field(new Headless(), "emulator");
		ArrayList params = new ArrayList(Arrays.asList("--rms", "memory"));
		params.addAll(Arrays.asList(args));
		common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		return common;
	}

	/** Starts the MIDlet as org.microemu.app.Headless does, with README's arguments. */
	public static void start(String midlet) throws Exception {
		// as in a new JVM (the emulator closed the last MIDlet's player)
		GameView.instance = null;
		GameResources.volumeIndex = 0;
		GameResources.currentMidi = -1;
		member(GameResources.class, "midiPlayer").set(null, null);
		Common emulator = device("--appclassloader", "system", "--propertiesjad", "game.jad", midlet);
		((EmulatorContext) field(emulator, "emulatorContext")).getDisplayComponent().addDisplayRepaintListener(image -> {
			BufferedImage frame = (BufferedImage) ((J2SEMutableImage) image).getImage();
			screen = frame.getRGB(0, 0, frame.getWidth(), frame.getHeight(), null, 0, frame.getWidth());
		});
		emulator.initMIDlet(true);
	}

	public static boolean running() {
		return MainMIDlet.instance != null && MIDletBridge.getMIDletContext(MainMIDlet.instance) != null;
	}

	/** The colour the device shows at x, y of the 176 x 208 game area. */
	public static int pixel(int x, int y) {
		return screen[(GameView.offsetY + y) * GameView.screenWidth + GameView.offsetX + x] & 0xFFFFFF;
	}

	/**
	 * The title of the running game; a game is started (volume 30) when none runs. A world is left, and a pause,
	 * menu or dialog left open is closed.
	 */
	public static TitleScreen title() throws Exception {
		if (!running()) {
			start("game.MainMIDlet");
			await("splash", () -> Screen.top() instanceof SplashScreen);
			press(RIGHT);
		}
		if (World.instance != null) {
			World.instance.finished = true;
		}
		await("title", () -> {
			Screen top = Screen.top();
			boolean up = top instanceof TitleScreen && !GameView.instance.paused;
			if (!up && !(top instanceof World)) {
				press(top instanceof SplashScreen || GameView.instance.paused ? SELECT : BACK);
			}
			return up;
		});
		return drawn((TitleScreen) Screen.top());
	}

	/** The title once it has drawn a frame (it is on the stack before its buttons are laid out). */
	public static TitleScreen drawn(TitleScreen title) throws Exception {
		Object frame = field(title, "animFrame");
		await("title frame", () -> !field(title, "animFrame").equals(frame));
		return title;
	}

	/** A key on the title once its buttons stand still; returns when the title has drawn after it. */
	public static void key(TitleScreen title, int key) throws Exception {
		await("buttons still", () -> Arrays.stream((LetterBox[]) field(title, "buttons")).noneMatch(b -> b.enabled));
		press(key);
		drawn(title);
	}

	/** Walks the title's selection to the button labelled with string id. */
	public static void select(TitleScreen title, int id) throws Exception {
		int index = Arrays.asList((String[]) field(TitleScreen.class, "menuLabels")).indexOf(StringTable.getString(id));
		await("selection", () -> {
			int at = (Integer) field(title, "selectedIndex");
			if (at != index) {
				key(title, at < index ? RIGHT : LEFT);
			}
			return at == index;
		});
	}

	/** New game: 5 on the title's 开始游戏; returns once the world waits for keys. */
	public static World newGame() throws Exception {
		select(title(), 182);
		World before = World.instance;
		press(FIRE);
		await("new world", () -> World.instance != before && Screen.top() == World.instance && idle());
		return World.instance;
	}

	/** A key on the game's canvas, let go once the game has taken it (in the frame that also reads the held key). */
	public static void press(int key) throws Exception {
		event("keyPressed", key);
		await("key " + key + " taken", () -> (Integer) field(GameView.class, "pressedKey") == 0);
		Thread.sleep(10);
		event("keyReleased", key);
	}

	/** A key held down until the check holds; returns once the party stands still. */
	public static void hold(int key, Check check) throws Exception {
		event("keyPressed", key);
		await("walk", check);
		event("keyReleased", key);
		await("stop", Emulator::idle);
	}

	private static void event(String name, int key) throws Exception {
		Method event = GameView.class.getDeclaredMethod(name, int.class);
		event.setAccessible(true);
		event.invoke(GameView.instance, key);
	}

	/** Nothing runs a script, walks, loads a level or shows a box over the map. */
	public static boolean idle() {
		if (World.instance != null && !World.instance.overlays.isEmpty()) {
			return false;
		}
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().equals(World.class.getName()) && Arrays.asList("triggerAt", "walkParty", "loadLevel").contains(frame.getMethodName())) {
					return false;
				}
			}
		}
		return true;
	}

	/** Walks the leader the tiles the key's way, a tap a tile, after a tap that turns him when he faces another way. */
	public static void walk(int key, int tiles) throws Exception {
		int taps = tiles + (World.instance.party[0].getDirection() == Character.keyToDirection(key) ? 0 : 1);
		for (int i = 0; i < taps; i++) {
			press(key);
			Thread.sleep(50);
			await("stop", Emulator::idle);
		}
	}

	/**
	 * The player: presses the keys delay ms apart, then the closing keys in turn until the screen on top at the
	 * start (or the title, once the world has ended) waits for keys again; returns the screens on top before each
	 * press.
	 */
	public static Vector play(int delay, int[] keys, int... closing) throws Exception {
		Screen start = Screen.top();
		Vector seen = new Vector();
		long deadline = System.currentTimeMillis() + 60000;
		for (int i = 0; true; i++) {
			Thread.sleep(delay);
			Screen top = Screen.top();
			if (i >= keys.length && waits(start)) {
				Thread.sleep(50);
				if (waits(start)) {
					return seen;
				}
			}
			if (System.currentTimeMillis() > deadline) {
				fail(top + " still shown");
			}
			seen.addElement(top);
			if (i < keys.length || closing.length > 0) {
				press(i < keys.length ? keys[i] : closing[(i - keys.length) % closing.length]);
			}
		}
	}

	/** The screen (or the title, once the world has ended) is on top, and nothing is under way on the map. */
	private static boolean waits(Screen screen) {
		return (Screen.top() == screen || Screen.top() instanceof TitleScreen) && idle();
	}

	/** -6 in the world opens the menu; the keys are pressed in it, then -7 until the party is back on the map. */
	public static Vector menu(int... keys) throws Exception {
		int[] all = new int[keys.length + 1];
		all[0] = MENU;
		System.arraycopy(keys, 0, all, 1, keys.length);
		return play(250, all, BACK);
	}

	public static boolean shown(Vector seen, Class kind) {
		for (int i = 0; i < seen.size(); i++) {
			if (kind.isInstance(seen.elementAt(i))) {
				return true;
			}
		}
		return false;
	}

	/** The texts of the timed messages among the screens seen. */
	public static Vector messages(Vector seen) throws Exception {
		Vector texts = new Vector();
		for (int i = 0; i < seen.size(); i++) {
			if (seen.elementAt(i) instanceof TimedMessage && seen.indexOf(seen.elementAt(i)) == i) {
				texts.addElement(field(seen.elementAt(i), "text"));
			}
		}
		return texts;
	}

	/** How many of a record the bag holds, over all its stacks. */
	public static int count(int itemId) {
		RecordBase item = GameResources.loadObject(itemId);
		Slot[] slots = World.instance.inventory;
		int total = 0;
		for (int i = 0; i < slots.length; ++i) {
			if (slots[i] != null && slots[i].item == item) {
				total += slots[i].count;
			}
		}
		return total;
	}
}
