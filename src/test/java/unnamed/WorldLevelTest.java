package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;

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
 * New game and walking through World, and the level's own rules (ImageLoader): blocking and the
 * snapshot a level leaves behind.
 */
public class WorldLevelTest {
	private static final int LEFT = 52;

	@BeforeClass
	public static void startDevice() {
		EmulatorContext context = new EmulatorContext() {
			private DisplayComponent displayComponent = new NoUiDisplayComponent();
			private InputMethod inputMethod = new J2SEInputMethod();
			private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return displayComponent;
			}

			public InputMethod getDeviceInputMethod() {
				return inputMethod;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fontManager;
			}

			public InputStream getResourceAsStream(String name) {
				return String.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		ArrayList params = new ArrayList();
		params.add("--rms");
		params.add("memory");
		new Common(context).initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		GameView.instance = new GameView();
		// what the splash screen loads before a world runs: the soft-key icons and the records
		ResourceArchive pak = ResourceArchive.open("/c.pak");
		GameResources.coinImage = pak.getImage("me.png");
		GameResources.fontImage = pak.getImage("r.png");
		GameResources.heartImage = pak.getImage("o.png");
		GameResources.loadIndex();
		StringTable.loadStrings();
	}

	private static World newGame() {
		World world = new World(1, 13, 16);
		world.reloadParty();
		world.show();
		return world;
	}

	/** One world frame with the key pressed and held down; walking runs inside it. */
	private static void press(World world, int key) throws Exception {
		Method pressed = GameView.class.getDeclaredMethod("keyPressed", int.class);
		Method released = GameView.class.getDeclaredMethod("keyReleased", int.class);
		pressed.setAccessible(true);
		released.setAccessible(true);
		pressed.invoke(GameView.instance, key);
		world.update();
		released.invoke(GameView.instance, key);
	}

	@Test
	public void newGameLoadsLevelOneWithTheLeaderOnItsStartTile() {
		World world = newGame();
		ImageLoader level = world.level;
		assertEquals(1, level.levelId);
		assertTrue(level.ready);
		assertEquals(3, world.party.length);
		assertEquals(13, world.party[0].getTileX());
		assertEquals(16, world.party[0].getTileY());
		assertEquals(world.party[0].pixelX, world.party[2].pixelX);
		// the view is centred on the leader
		assertEquals(13 * 16 + 8 - GameView.screenWidth / 2, level.viewX);
	}

	@Test
	public void firstPressTurnsThenHeldKeyWalksToTheWallWithFollowersTrailing() throws Exception {
		World world = newGame();
		press(world, LEFT);
		assertEquals(1, world.party[0].getDirection());
		assertEquals(13, world.party[0].getTileX());
		press(world, LEFT);
		// row 16 is open up to the border wall at x = 0
		assertEquals(1, world.party[0].getTileX());
		assertEquals(2, world.party[1].getTileX());
		assertEquals(3, world.party[2].getTileX());
		assertEquals(16, world.party[2].getTileY());
		assertEquals(0, world.level.viewX);
	}

	@Test
	public void wallsAndNpcsBlockButStepTriggersAndHiddenNpcsDoNot() throws Exception {
		World world = newGame();
		ImageLoader level = world.level;
		Character leader = world.party[0];
		leader.pixelX = 1 << 4;
		leader.setDirection(1);
		assertFalse(level.canMove(leader));
		// the elder stands on 8,13
		leader.pixelX = 8 << 4;
		leader.pixelY = 14 << 4;
		leader.setDirection(3);
		assertFalse(level.canMove(leader));
		level.findNpc(8, 13, true).visible2 = false;
		assertTrue(level.canMove(leader));
		// the way to level 2 (13,11) is stepped on
		leader.pixelX = 13 << 4;
		leader.pixelY = 12 << 4;
		assertTrue(level.canMove(leader));
		// a wandering NPC is also kept off the party's tiles
		assertFalse(level.isPassable(13, 12));
	}

	@Test
	public void snapshotRestoresTheNpcsAsTheyWereLeft() {
		World world = newGame();
		ImageLoader level = world.level;
		Npc villager = level.findNpc(10, 19, true);
		villager.pixelX = 11 << 4;
		villager.setDirection(0);
		level.findNpc(6, 18, true).visible2 = false;
		level.findNpc(5, 5, true).visible = false;
		byte[] snapshot = level.serialize();
		assertEquals(1, snapshot[0]);

		ImageLoader again = new ImageLoader(1);
		again.prepare();
		again.init();
		again.load(snapshot);
		assertNotNull(again.findNpc(11, 19, true));
		assertEquals(0, again.findNpc(11, 19, true).getDirection());
		assertFalse(again.getNpc(6, 18).visible2);
		assertFalse(again.getNpc(5, 5).visible);
		assertTrue(again.getNpc(5, 5).visible2);
	}
}
