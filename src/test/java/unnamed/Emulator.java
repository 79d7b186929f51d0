package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

import game.GameView;

/**
 * The game on MicroEmulator's default device without a window, and a player's keys on its canvas.
 */
public class Emulator {
	private static final int FIRE = 53, MENU = -6, BACK = -7;

	/** MicroEmulator's headless launcher with its default device, run with "--rms memory" and the arguments. */
	public static Common device(String... args) throws Exception {
		Field emulator = Headless.class.getDeclaredField("emulator");
		emulator.setAccessible(true);
		Common common = (Common) emulator.get(new Headless());
		ArrayList params = new ArrayList(Arrays.asList("--rms", "memory"));
		params.addAll(Arrays.asList(args));
		common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		return common;
	}

	/** The device, the game's canvas and its loading screen, then 5 on the volume menu. */
	public static void start() throws Exception {
		device();
		GameView.instance = new GameView();
		Player fire = new Player(100, new int[0], FIRE);
		new SplashScreen().runLoop();
		fire.finish();
	}

	/** New game, as the title screen starts it. */
	public static World newGame() {
		World world = new World(1, 13, 16);
		world.reloadParty();
		world.show();
		return world;
	}

	/** A key pressed on the game's canvas; GameView's key events are protected. */
	public static void press(int key) throws Exception {
		event("keyPressed", key);
	}

	public static void release(int key) throws Exception {
		event("keyReleased", key);
	}

	public static void tap(int key) throws Exception {
		press(key);
		release(key);
	}

	private static void event(String name, int key) throws Exception {
		Method event = GameView.class.getDeclaredMethod(name, int.class);
		event.setAccessible(true);
		event.invoke(GameView.instance, key);
	}

	/** One world frame with the key pressed and held down; walking runs inside it. */
	public static void frame(World world, int key) throws Exception {
		press(key);
		world.update();
		release(key);
	}

	/** -6 in the world opens the menu; the keys are pressed in it, then -7 until the party is back on the map. */
	public static void menu(World world, int[] keys) throws Exception {
		tap(MENU);
		Player player = new Player(250, keys, BACK);
		world.update();
		player.finish();
	}

	/**
	 * The player: presses the keys delay ms apart, then the last keys in turn until finished, and notes
	 * which screen was on top before each press.
	 */
	public static final class Player extends Thread {
		private final int delay;
		private final int[] keys;
		private final int[] last;
		public final Vector seen = new Vector();

		public Player(int delay, int[] keys, int... last) {
			this.delay = delay;
			this.keys = keys;
			this.last = last;
			start();
		}

		public void run() {
			try {
				for (int i = 0; true; ++i) {
					Thread.sleep(delay);
					Screen top = Screen.top();
					if (top != null) {
						seen.addElement(top.getClass());
					}
					tap(i < keys.length ? keys[i] : last[(i - keys.length) % last.length]);
				}
			} catch (Exception e) {
			}
		}

		/** Stops the player; keys the game has not taken are dropped. */
		public void finish() throws InterruptedException {
			interrupt();
			join();
			GameView.clearKeys();
		}
	}
}
