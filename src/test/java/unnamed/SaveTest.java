package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.DOWN;
import static unnamed.Emulator.FIRE;
import static unnamed.Emulator.LEFT;
import static unnamed.Emulator.UP;
import static unnamed.Emulator.await;
import static unnamed.Emulator.field;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * Saving from the system tab, loading it back, and continuing from the title: the "td" record and each part of
 * GameData it holds.
 */
public class SaveTest {
	// records of /td_i.dat (tools/items.py)
	private static final int HERB = 1, IRON_SWORD = 3, LETTER = 5, TORTOISE_ARMOR = 14, RUNE = 30, TIGER_CARD = 40;
	private World world;

	/** No save, then a new game from the title. */
	@Before
	public void newGame() throws Exception {
		try {
			RecordStore.deleteRecordStore("td");
		} catch (Exception e) {
		}
		world = Emulator.newGame();
	}

	/** -6 opens the menu, 4 picks its last tab (system), 5 opens it, 8 goes down to the entry. */
	private static Vector systemTab(int entry, int... keys) throws Exception {
		int[] all = new int[3 + entry + keys.length];
		all[0] = LEFT;
		all[1] = FIRE;
		Arrays.fill(all, 2, 2 + entry, DOWN);
		all[2 + entry] = FIRE;
		System.arraycopy(keys, 0, all, 3 + entry, keys.length);
		return Emulator.menu(all);
	}

	/** Floor trigger 6 (13, 11) leads to level 2; the leader is then put on a tile there, facing a direction. */
	private void toLevelTwo(int x, int y, int direction) throws Exception {
		world.party[0].pixelX = 13 << 4;
		world.party[0].pixelY = 12 << 4;
		world.party[0].setDirection(3);
		Emulator.play(100, new int[] {UP});
		assertEquals(2, world.level.levelId);
		world.party[0].pixelX = x << 4;
		world.party[0].pixelY = y << 4;
		world.party[0].setDirection(direction);
	}

	/** What a member is: level, exp, hp, mp, fatigue, stats, talents, hand levels, skills, cards and mount. */
	private static String member(Character hero) {
		StringBuffer all = new StringBuffer().append(Arrays.asList(hero.index, hero.displayName, hero.getName(), hero.getLevel(),
				hero.getExp(), hero.getHp(), hero.getMp(), hero.fatigue, hero.getMaxHp(), hero.getAttack(),
				hero.getDefense(), hero.getSpeed(), hero.getBuffs().size(), hero.effects.size(), hero.hasMount()));
		for (int i = 0; i < GameConfig.kindCount; i++) {
			all.append(' ').append(hero.getResistance(i)).append('/').append(hero.skills[i].getLevel());
		}
		return all.toString();
	}

	/** The bag slot by slot: empty, or type, id, count and a template's rolled value. */
	private static String bag(Slot[] slots) {
		StringBuffer all = new StringBuffer();
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] != null) {
				all.append(i).append(':').append(Arrays.asList(slots[i].item.type, slots[i].item.getId(), slots[i].count,
						slots[i].item instanceof TemplateEntry ? ((TemplateEntry) slots[i].item).currentValue : 0)).append(' ');
			}
		}
		return all.toString();
	}

	/**
	 * From the second level with gold, items (one slot left empty before them), a variable, the swordsman and a
	 * member with equipment, a mount, a card, a hand slot and new stats: the save is confirmed, the world moves on,
	 * and loading it puts everything back.
	 */
	@Test
	public void systemTabSavesAndLoadsTheWorld() throws Exception {
		world.gold = 200;
		world.addItemById(HERB, 3);
		world.addItemById(IRON_SWORD, 1);
		world.addItemById(RUNE, 1);
		world.addItemById(TIGER_CARD, 2);
		Slot herbs = (Slot) world.findItemsOfType(1).elementAt(0);
		world.removeSlot(herbs);
		world.inventory[50] = herbs;
		world.setVariable(8, (byte) 1);
		world.addToParty(world.findUnit(5));
		Character hero = world.findUnit(1);
		for (int id = TORTOISE_ARMOR; id < TORTOISE_ARMOR + 4; id++) {
			world.addItemById(id, 1);
			assertEquals(0, hero.equip((Slot) world.findItemsMatching(new byte[] {(byte) GameResources.loadObject(id).type}).elementAt(0)));
		}
		hero.levelUp();
		hero.exp = 77;
		hero.fatigue = 12;
		hero.setHp(50);
		hero.effects.addElement(GameResources.getEffect(TIGER_CARD));
		world.addItemById(RUNE, 1);
		TemplateEntry rune = (TemplateEntry) ((Slot) world.findItemsOfType(4).lastElement()).item;
		assertEquals(0, hero.skills[0].setSlot(rune, 0));
		hero.recalculateStats();
		String member = member(hero);
		String bag = bag(world.inventory);
		toLevelTwo(10, 11, 0);

		// save: confirm, and "saved" (190) is shown
		assertTrue(Emulator.messages(systemTab(1, FIRE)).contains(StringTable.getString(190)));
		assertEquals(2, GameResources.loadGame().version);

		world.gold = 0;
		world.setVariable(8, (byte) 0);
		world.removeFromParty(world.findUnit(5));
		world.removeItemById(HERB, 3);
		hero.exp = 0;
		world.party[0].pixelX = 9 << 4;
		world.party[0].pixelY = 13 << 4;
		// load: confirm; the menu closes and the level is built again
		systemTab(2, FIRE);
		assertEquals(2, world.level.levelId);
		assertTrue(world.level.ready);
		assertEquals(10, world.party[0].getTileX());
		assertEquals(11, world.party[0].getTileY());
		assertEquals(0, world.party[0].getDirection());
		assertEquals(200, world.gold);
		assertEquals(1, world.getVariable(8));
		assertEquals(4, world.party.length);
		assertFalse(world.roster[3].isActive());
		assertEquals(bag, bag(world.inventory));
		assertEquals(member, member(world.findUnit(1)));
		assertEquals(rune.currentValue, world.findUnit(1).skills[0].slots[0].currentValue);
		// loaded records are the game's own, so stacks keep growing
		world.addItemById(HERB, 2);
		assertEquals(5, world.inventory[50].count);
	}

	/** The title starts on Continue, and 5 there builds the world as it was saved, with its dialogue log. */
	@Test
	public void continueRestoresTheSavedWorld() throws Exception {
		world.gold = 120;
		world.setVariable(24, (byte) 1);
		world.addItemById(LETTER, 1);
		Script line = new Script();
		line.type = 1;
		line.unitId = 1;
		line.flags = 3;
		line.displayName = "村长";
		line.imageId = 11;
		line.posX = "年轻人";
		line.posY = 2;
		world.events = new Script[] {line, line};
		// the swordsman joins: his NPC is hidden in level 1 (its snapshot), he stays in the party
		world.level.findNpc(6, 18, true).present = false;
		world.addToParty(world.findUnit(5));
		toLevelTwo(9, 11, 1);
		GameResources.saveGame(world);

		TitleScreen title = Emulator.title();
		assertEquals(StringTable.getString(183), ((String[]) field(TitleScreen.class, "menuLabels"))[(Integer) field(title, "selectedIndex")]);
		Emulator.press(FIRE);
		await("restored world", () -> World.instance != world && Screen.top() == World.instance && Emulator.idle());

		World restored = World.instance;
		assertEquals(2, restored.level.levelId);
		assertEquals(9, restored.party[0].getTileX());
		assertEquals(11, restored.party[0].getTileY());
		assertEquals(1, restored.party[0].getDirection());
		assertEquals(120, restored.gold);
		assertEquals(1, restored.getVariable(24));
		assertEquals(0, restored.applyItem(LETTER, -1));
		assertEquals(4, restored.party.length);
		Level first = new Level(1);
		first.prepare();
		first.init();
		first.load(restored.findSnapshot(1));
		assertFalse(first.getNpc(6, 18).present);
		assertEquals(2, restored.events.length);
		Script back = restored.events[1];
		assertEquals(Arrays.asList(1, 1, 3, "村长", 11, "年轻人", 2),
				Arrays.asList(back.type, back.unitId, back.flags, back.displayName, back.imageId, back.posX, back.posY));
	}

	@Test
	public void continueWithoutASaveShowsText79AndStartsNoWorld() throws Exception {
		TitleScreen title = Emulator.title();
		Emulator.select(title, 183);
		Emulator.press(FIRE);
		await("message", () -> Screen.top() instanceof TimedMessage);
		assertEquals(StringTable.getString(79), field(Screen.top(), "text"));
		await("title", () -> Screen.top() == title);
		assertSame(world, World.instance);
	}

	@Test
	public void savingIsRefusedWhileTheLevelIsNotReady() throws Exception {
		world.level.ready = false;
		// confirm; text 191 is shown instead of "saved"
		assertTrue(Emulator.messages(systemTab(1, FIRE)).contains(StringTable.getString(191)));
		assertNull(GraphicsUtil.readBytes("td"));
	}

	@Test
	public void quitAfterConfirmingEndsTheWorld() throws Exception {
		systemTab(5, FIRE);
		assertTrue(world.finished);
		assertTrue(Screen.top() instanceof TitleScreen);
	}
}
