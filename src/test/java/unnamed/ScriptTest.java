package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import game.GameView;

/**
 * The level scripts as the game runs them: keys go through GameView, triggers through World.
 */
public class ScriptTest {
	private static final int UP = 50, DOWN = 56, LEFT = 52, FIRE = 53, BACK = -7;
	private static Method keyPressed;
	private static Method keyReleased;
	private World world;

	@BeforeClass
	public static void startEmulator() throws Exception {
		EmulatorContext context = new EmulatorContext() {
			DisplayComponent component = new NoUiDisplayComponent();
			InputMethod input = new J2SEInputMethod();
			DeviceDisplay display = new J2SEDeviceDisplay(this);
			FontManager fonts = new J2SEFontManager();
			public DisplayComponent getDisplayComponent() { return component; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return display; }
			public FontManager getDeviceFontManager() { return fonts; }
			public InputStream getResourceAsStream(String name) { return ScriptTest.class.getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		};
		ArrayList params = new ArrayList();
		params.add("--rms");
		params.add("memory");
		new Common(context).initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		GameView.instance = new GameView();
		keyPressed = GameView.class.getDeclaredMethod("keyPressed", int.class);
		keyReleased = GameView.class.getDeclaredMethod("keyReleased", int.class);
		keyPressed.setAccessible(true);
		keyReleased.setAccessible(true);
		// the soft-key icons every flush draws, as SplashScreen loads them
		ResourceArchive pak = ResourceArchive.open("/c.pak");
		GameResources.coinImage = pak.getImage("me.png");
		GameResources.fontImage = pak.getImage("r.png");
		GameResources.heartImage = pak.getImage("o.png");
		GameResources.loadIndex();
		StringTable.loadStrings();
	}

	/** New game, as the title screen starts it. */
	@Before
	public void newGame() {
		world = new World(1, 13, 16);
		world.reloadParty();
		world.show();
	}

	@After
	public void leave() {
		world.hide();
	}

	/** Puts the leader on a tile, facing a direction. */
	private void place(int x, int y, int direction) {
		world.party[0].pixelX = x << 4;
		world.party[0].pixelY = y << 4;
		world.party[0].setDirection(direction);
	}

	/**
	 * The player presses 5 and -7 in turn every 100 ms until stopped: pages dialogues, confirms the
	 * first option, closes messages and full-screen text.
	 */
	private static Thread player() {
		Thread thread = new Thread() {
			public void run() {
				try {
					for (int i = 0; true; i++) {
						Thread.sleep(100);
						int key = i % 2 == 0 ? FIRE : BACK;
						keyPressed.invoke(GameView.instance, key);
						keyReleased.invoke(GameView.instance, key);
					}
				} catch (Exception e) {
				}
			}
		};
		thread.start();
		return thread;
	}

	/** One world frame with the key pressed (held for 50 ms) while the player goes on pressing. */
	private void frame(final int key) throws Exception {
		keyPressed.invoke(GameView.instance, key);
		Thread release = new Thread() {
			public void run() {
				try {
					Thread.sleep(50);
					keyReleased.invoke(GameView.instance, key);
				} catch (Exception e) {
				}
			}
		};
		release.start();
		Thread keys = player();
		world.update();
		keys.interrupt();
		keys.join();
		release.join();
		GameView.clearKeys();
	}

	/** Runs a script the way World.triggerAt does, with fire pressed for every box. */
	private void run(Script script) throws Exception {
		Thread keys = player();
		while (!script.isDone()) {
			script.step(FIRE);
			world.draw(GameView.graphics, 0, 0);
		}
		keys.interrupt();
		keys.join();
	}

	private String lastLine() {
		return world.events[world.events.length - 1].posX;
	}

	@Test
	public void talkingToTheElderUnlocksTabsOnceAndLogsTheDialogue() throws Exception {
		place(8, 14, 3);
		frame(FIRE);
		assertEquals(1, world.getVariable(8));
		assertEquals(1, world.getVariable(9));
		assertEquals(200, world.gold);
		assertEquals(3, world.events.length);
		Script record = world.events[0];
		assertEquals(1, record.type);
		assertEquals("村长", record.displayName);
		assertEquals(11, record.imageId);

		frame(FIRE);
		assertEquals(200, world.gold);
		assertEquals("路上小心，信要亲手交给国王。", lastLine());
	}

	@Test
	public void swordsmanJoinsAndTheLevelsKeepWhatTheScriptsChanged() throws Exception {
		int members = world.party.length;
		place(7, 18, 1);
		frame(FIRE);
		assertEquals(members + 1, world.party.length);
		assertFalse(world.level.npcs[3].visible2);

		// floor trigger 6 (13, 11) leads to level 2's spawn 1
		place(13, 12, 3);
		frame(UP);
		assertEquals(2, world.level.levelId);
		assertEquals(9, world.party[0].getTileX());
		assertEquals(13, world.party[0].getTileY());

		place(6, 9, 1);
		frame(FIRE);
		assertEquals(members, world.party.length);

		// the way back lands beside trigger 6; the swordsman stays gone
		place(9, 13, 2);
		frame(DOWN);
		assertEquals(1, world.level.levelId);
		assertEquals(13, world.party[0].getTileX());
		assertEquals(12, world.party[0].getTileY());
		assertFalse(world.level.npcs[3].visible2);
	}

	@Test
	public void touchingTheTabletPlaysMusicAndShowsItsTextOnce() throws Exception {
		place(21, 18, 2);
		frame(DOWN);
		assertEquals(2, GameResources.currentMidi);
		assertEquals(1, world.getVariable(24));
		assertTrue(world.overlays.isEmpty());

		GameResources.currentMidi = -1;
		place(21, 18, 2);
		frame(DOWN);
		assertEquals(-1, GameResources.currentMidi);
	}

	@Test
	public void theKingTakesTheElderLetterAndEndsTheGame() throws Exception {
		place(8, 14, 3);
		frame(FIRE);
		place(13, 12, 3);
		frame(UP);
		place(9, 4, 3);
		frame(FIRE);
		assertTrue(world.finished);
		assertEquals(-1, world.applyItem(5, -1));
	}

	@Test
	public void villagerTeachesForGoldAndRefusesTheMaster() throws Exception {
		Character leader = world.party[0];
		int exp = leader.getStat(1);
		world.gold = 100;
		run(world.level.getScript(5, world));
		assertEquals(50, world.gold);
		assertEquals(exp + 60, leader.getStat(1));
		assertEquals(1, world.getVariable(23));

		world.gold = 30;
		run(world.level.getScript(5, world));
		assertEquals(30, world.gold);
		assertEquals("没钱也没古钱，那就算了。", lastLine());

		leader.applyStat(0, 1, 5);
		run(world.level.getScript(5, world));
		assertEquals("你的功夫已经用不着我教了。", lastLine());
	}

	@Test
	public void failingGiveOrTakeChangesNothingAndTheScriptGoesOn() throws Exception {
		world.gold = 30;
		// take 50 gold; give one of unknown item 999; set variable 30 to 1
		run(new Script(world, new byte[] {10, -1, -1, -1, -50, 10, 3, -25, 0, 1, 8, 30, 1}));
		assertEquals(30, world.gold);
		for (int i = 0; i < world.inventory.length; i++) {
			assertNull(world.inventory[i]);
		}
		assertEquals(1, world.getVariable(30));
	}
}
