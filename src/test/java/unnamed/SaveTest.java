package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import game.MainMIDlet;

/**
 * Saving from the system tab, loading it back, and continuing from the title: the "td" record
 * and each part of GameData it holds.
 */
public class SaveTest {
	private static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, BACK = -7;
	// records of /td_i.dat (tools/items.py)
	private static final int HERB = 1, IRON_SWORD = 3, LETTER = 5, TORTOISE_ARMOR = 14, RUNE = 30, TIGER_CARD = 40;
	private World world;

	@BeforeClass
	public static void startEmulator() throws Exception {
		Emulator.start();
		// the MIDlet the title reads its version from
		new MainMIDlet();
	}

	/** No save, then a new game as the title starts it. */
	@Before
	public void newGame() throws Exception {
		try {
			RecordStore.deleteRecordStore("td");
		} catch (Exception e) {
		}
		world = Emulator.newGame();
	}

	@After
	public void leave() {
		World.instance.hide();
	}

	/** -6 opens the menu, 4 picks its last tab (system), 5 opens it, 8 goes down to the entry. */
	private void systemTab(int entry, int[] keys) throws Exception {
		int[] all = new int[3 + entry + keys.length];
		all[0] = LEFT;
		all[1] = FIRE;
		for (int i = 0; i < entry; i++) {
			all[2 + i] = DOWN;
		}
		all[2 + entry] = FIRE;
		System.arraycopy(keys, 0, all, 3 + entry, keys.length);
		Emulator.menu(world, all);
	}

	private static GameData roundTrip(GameData state) throws Exception {
		return GameData.read(new DataInputStream(new ByteArrayInputStream(state.toBytes())));
	}

	/**
	 * Job 21 from the second level with gold, items, a variable and the swordsman: the save is
	 * confirmed, the world moves on, and loading it puts it back.
	 */
	@Test
	public void systemTabSavesAndLoadsTheWorld() throws Exception {
		world.gold = 200;
		world.addItemById(HERB, 3);
		world.setVariable(8, (byte) 1);
		world.addToParty(world.findUnit(5));
		// floor trigger 6 (13, 11) leads to level 2
		world.party[0].pixelX = 13 << 4;
		world.party[0].pixelY = 12 << 4;
		world.party[0].setDirection(3);
		Emulator.frame(world, UP);
		assertEquals(2, world.level.levelId);
		world.party[0].pixelX = 10 << 4;
		world.party[0].pixelY = 11 << 4;
		world.party[0].setDirection(0);

		// save: confirm, then close "saved" (190) and the menu
		systemTab(1, new int[] {FIRE, FIRE, BACK, BACK});
		GameData saved = GameResources.loadGame();
		assertNotNull(saved);
		assertEquals(2, saved.version);

		world.gold = 0;
		world.setVariable(8, (byte) 0);
		world.removeFromParty(world.findUnit(5));
		world.removeItemById(HERB, 3);
		world.party[0].pixelX = 9 << 4;
		world.party[0].pixelY = 13 << 4;
		// load: confirm; the menu closes and the level is built again
		systemTab(2, new int[] {FIRE});
		assertEquals(2, world.level.levelId);
		assertTrue(world.level.ready);
		assertEquals(10, world.party[0].getTileX());
		assertEquals(11, world.party[0].getTileY());
		assertEquals(0, world.party[0].getDirection());
		assertEquals(200, world.gold);
		assertEquals(1, world.getVariable(8));
		assertEquals(4, world.party.length);
		assertEquals(3, ((Slot) world.findItemsOfType(1).elementAt(0)).count);
	}

	/** Job 22: the title starts on Continue, and fire there builds the world as it was saved. */
	@Test
	public void continueRestoresTheSavedWorld() throws Exception {
		world.gold = 120;
		world.setVariable(24, (byte) 1);
		world.addItemById(LETTER, 1);
		// the swordsman joins: his NPC is hidden in level 1 (its snapshot), he stays in the party
		world.level.findNpc(6, 18, true).visible2 = false;
		world.addToParty(world.findUnit(5));
		world.party[0].pixelX = 13 << 4;
		world.party[0].pixelY = 12 << 4;
		world.party[0].setDirection(3);
		Emulator.frame(world, UP);
		world.party[0].pixelX = 9 << 4;
		world.party[0].pixelY = 11 << 4;
		world.party[0].setDirection(1);
		GameResources.saveGame(world);
		world.hide();

		final TitleScreen title = new TitleScreen();
		title.show();
		Emulator.press(FIRE);
		Thread game = new Thread() {
			public void run() {
				title.update();
			}
		};
		game.start();
		while (World.instance == world) {
			Thread.sleep(10);
		}
		// leave the restored world once it is up
		World.instance.finished = true;
		game.join();
		Emulator.release(FIRE);
		title.hide();

		World restored = World.instance;
		assertEquals(2, restored.level.levelId);
		assertEquals(9, restored.party[0].getTileX());
		assertEquals(11, restored.party[0].getTileY());
		assertEquals(1, restored.party[0].getDirection());
		assertEquals(120, restored.gold);
		assertEquals(1, restored.getVariable(24));
		assertEquals(0, restored.applyItem(LETTER, -1));
		assertEquals(4, restored.party.length);
		ImageLoader first = new ImageLoader(1);
		first.prepare();
		first.init();
		first.load(restored.findSnapshot(1));
		assertFalse(first.getNpc(6, 18).visible2);
	}

	/** Job 22 without a save: text 79, and no world starts. */
	@Test
	public void continueWithoutASaveStartsNoWorld() throws Exception {
		TitleScreen title = new TitleScreen();
		title.show();
		Emulator.press(RIGHT);
		title.update();
		Emulator.press(FIRE);
		Emulator.Player player = new Emulator.Player(300, new int[0], FIRE);
		title.update();
		player.finish();
		title.hide();
		assertSame(world, World.instance);
	}

	@Test
	public void savingIsRefusedWhileTheLevelIsNotReady() throws Exception {
		world.level.ready = false;
		// confirm, then close text 191 and the menu
		systemTab(1, new int[] {FIRE, FIRE, BACK, BACK});
		assertNull(GraphicsUtil.readBytes("td"));
	}

	@Test
	public void quitAfterConfirmingEndsTheWorld() throws Exception {
		systemTab(5, new int[] {FIRE});
		assertTrue(world.finished);
		assertTrue(world.update());
	}

	/** Empty slots stay where they were; loaded records are the game's own, so stacks keep growing. */
	@Test
	public void inventorySlotsComeBackInPlace() throws Exception {
		world.addItemById(HERB, 3);
		world.addItemById(IRON_SWORD, 1);
		world.addItemById(RUNE, 1);
		world.addItemById(TIGER_CARD, 2);
		world.inventory[50] = world.inventory[0];
		world.inventory[0] = null;
		Slot[] before = world.inventory;

		Slot[] after = roundTrip(world.saveState()).slots;
		assertEquals(before.length, after.length);
		for (int i = 0; i < before.length; i++) {
			if (before[i] == null) {
				assertNull(after[i]);
			} else {
				assertEquals(before[i].count, after[i].count);
				assertEquals(before[i].item.type, after[i].item.type);
				assertEquals(before[i].item.getId(), after[i].item.getId());
			}
		}
		TemplateEntry rune = (TemplateEntry) ((Slot) world.findItemsOfType(4).elementAt(0)).item;
		world.inventory = after;
		assertEquals(rune.currentValue, ((TemplateEntry) ((Slot) world.findItemsOfType(4).elementAt(0)).item).currentValue);
		world.addItemById(HERB, 2);
		assertEquals(5, ((Slot) world.findItemsOfType(1).elementAt(0)).count);
	}

	/** A member's level, exp, hp, fatigue, equipment with its mount, cards, hand slots and skills. */
	@Test
	public void rosterMembersComeBackWithTheirStats() throws Exception {
		Character hero = world.findUnit(1);
		for (int id = TORTOISE_ARMOR; id < TORTOISE_ARMOR + 4; id++) {
			world.addItemById(id, 1);
			assertEquals(0, hero.equip((Slot) world.findItemsMatching(new byte[] {(byte) GameResources.loadObject(id).type}).elementAt(0)));
		}
		assertTrue(hero.hasMount());
		hero.levelUp();
		hero.exp = 77;
		hero.fatigue = 12;
		hero.setHp(50);
		hero.effects.addElement(GameResources.getEnemy(TIGER_CARD));
		world.addItemById(RUNE, 1);
		TemplateEntry rune = (TemplateEntry) ((Slot) world.findItemsOfType(4).elementAt(0)).item;
		assertEquals(0, hero.skills[0].setSlot(rune, 0));
		hero.recalculateStats();

		Character[] roster = roundTrip(world.saveState()).stages;
		assertEquals(world.roster.length, roster.length);
		Character back = roster[0];
		assertEquals(1, back.index);
		assertEquals(hero.name2, back.name2);
		assertEquals(hero.getName(), back.getName());
		assertEquals(hero.getLevel(), back.getLevel());
		assertEquals(77, back.getExp());
		assertEquals(12, back.fatigue);
		assertEquals(50, back.getHp());
		assertEquals(hero.getMp(), back.getMp());
		assertEquals(hero.getMaxHp(), back.getMaxHp());
		assertEquals(hero.getAttack(), back.getAttack());
		assertEquals(hero.getDefense(), back.getDefense());
		assertEquals(hero.getSpeed(), back.getSpeed());
		assertTrue(back.hasMount());
		assertEquals(1, back.effects.size());
		assertEquals(hero.getBuffs().size(), back.getBuffs().size());
		for (int i = 0; i < GameConfig.lineCount; i++) {
			assertEquals(hero.getResistance(i), back.getResistance(i));
			assertEquals(hero.skills[i].getLevel(), back.skills[i].getLevel());
		}
		assertEquals(rune.currentValue, back.skills[0].slots[0].currentValue);
		assertTrue(back.isActive());
		assertFalse(roster[4].isActive());
	}

	/** The dialogue log replays from the save with each line's name, head, text and box flags. */
	@Test
	public void dialogueLogComesBackLineByLine() throws Exception {
		Script line = new Script();
		line.type = 1;
		line.unitId = 1;
		line.flags = 3;
		line.displayName = "村长";
		line.imageId = 11;
		line.posX = "年轻人";
		line.posY = 2;
		world.events = new Script[] {line, line};

		Script[] log = roundTrip(world.saveState()).triggers;
		assertEquals(2, log.length);
		assertEquals(1, log[1].type);
		assertEquals(1, log[1].unitId);
		assertEquals(3, log[1].flags);
		assertEquals("村长", log[1].displayName);
		assertEquals(11, log[1].imageId);
		assertEquals("年轻人", log[1].posX);
		assertEquals(2, log[1].posY);
	}
}
