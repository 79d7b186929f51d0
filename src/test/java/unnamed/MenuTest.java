package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.BACK;
import static unnamed.Emulator.DOWN;
import static unnamed.Emulator.FIRE;
import static unnamed.Emulator.LEFT;
import static unnamed.Emulator.MENU;
import static unnamed.Emulator.RIGHT;
import static unnamed.Emulator.UP;
import static unnamed.Emulator.await;
import static unnamed.Emulator.count;
import static unnamed.Emulator.pixel;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The game menu (-6 on the map): party cards, status, skills, items and formation, and the rules behind them.
 */
public class MenuTest {
	// record ids of /td_i.dat (tools/items.py)
	private static final int HERB = 1, ELIXIR = 2, GREAT_PILL = 6, PARTY_REMEDY = 7, FATIGUE_PILL = 99, IRON_SWORD = 3,
			LETTER = 5, CHARM = 30, HEAVY_STRIKE = 303, CRUSHING_BLOW = 305, ROUSE = 304, SWORDSMAN = 5;
	private World world;
	private TabPanel menu;

	/** A new game, and the menu -6 opens on the map. */
	@Before
	public void openMenu() throws Exception {
		world = Emulator.newGame();
		open();
	}

	private void open() throws Exception {
		press(MENU);
		await("menu", () -> Screen.top() instanceof TabPanel);
		menu = (TabPanel) Screen.top();
	}

	/** A key once the screen shown has settled. */
	private static void press(int key) throws Exception {
		Thread.sleep(50);
		Emulator.press(key);
	}

	/** A key on the menu, then the keys that answer what it opens, and 5 until the menu is back on top. */
	private static Vector answer(int key, int... answers) throws Exception {
		int[] keys = new int[answers.length + 1];
		keys[0] = key;
		System.arraycopy(answers, 0, keys, 1, answers.length);
		return Emulator.play(150, keys, FIRE);
	}

	/** Opens tab index (6 then 5, as the player picks it). */
	private static void openTab(int index) throws Exception {
		for (int i = 0; i < index; ++i) {
			press(RIGHT);
		}
		press(FIRE);
	}

	private static void shows(int x, int y, int colour) throws Exception {
		await("colour " + Integer.toHexString(colour), () -> pixel(x, y) == colour);
	}

	private static int pixelOf(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/** The swordsman joins; the menu is opened again to show him. */
	private void addSwordsman() throws Exception {
		press(BACK);
		await("map", () -> Screen.top() == world);
		world.addToParty(world.findUnit(SWORDSMAN));
		open();
	}

	@Test
	public void menuPagesTheCardsOfFourMembersAndOpensAndClosesTabs() throws Exception {
		addSwordsman();
		// the member sprite of the first and second card (body centre, the 20 px tab bar above)
		Thread.sleep(300);
		int first = pixel(22, 48);
		int second = pixel(22, 48 + 51);
		assertNotEquals(first, second);
		press(DOWN);
		shows(22, 48, second);
		press(UP);
		shows(22, 48, first);

		// 5 opens the picked tab; -7 closes it, and -7 again leaves the menu
		openTab(0);
		assertTrue((Boolean) Emulator.field(menu, "tabOpen"));
		press(BACK);
		assertFalse((Boolean) Emulator.field(menu, "tabOpen"));
		assertTrue(Screen.top() == menu);
		press(BACK);
		await("map", () -> Screen.top() == world);
	}

	@Test
	public void statusTabShowsThePortraitOfTheMemberPickedWithFourAndSix() throws Exception {
		openTab(0);
		int[] heads = new int[3];
		for (int i = 0; i < heads.length; ++i) {
			heads[i] = pixelOf(GameResources.loadHeadImage(world.party[i].index), 5, 5);
		}
		// the portrait sits 3 px into the tab, under the 20 px tab bar
		shows(8, 28, heads[0]);
		press(RIGHT);
		shows(8, 28, heads[1]);
		press(LEFT);
		press(LEFT);
		shows(8, 28, heads[2]);
	}

	@Test
	public void changingASkillIsRefusedWithoutFatigueAndSpendsItOnceConfirmed() throws Exception {
		Character leader = world.party[0];
		assertEquals(HEAVY_STRIKE, ((Skill) leader.getBuffs().elementAt(0)).getId());
		openTab(1);

		// 5 on the first skill: change (43), 5 in the description, the confirming text, yes
		answer(FIRE);
		assertEquals(HEAVY_STRIKE, ((Skill) leader.getBuffs().elementAt(0)).getId());
		assertEquals(0, leader.fatigue);

		// the fatigue pill gives 20, the change costs 10
		((Equipment) GameResources.loadObject(FATIGUE_PILL)).applyBonuses(leader);
		answer(FIRE);
		assertEquals(CRUSHING_BLOW, ((Skill) leader.getBuffs().elementAt(0)).getId());
		assertEquals(10, leader.fatigue);

		// the new skill changes no further: its menu has no change entry, so 5 describes it
		assertTrue(Emulator.shown(answer(FIRE), DialogPanel.class));
		assertEquals(CRUSHING_BLOW, ((Skill) leader.getBuffs().elementAt(0)).getId());
		assertEquals(10, leader.fatigue);
	}

	@Test
	public void itemsTabUsesAConsumableOnOneMemberOrOnTheWholePartyAndDiscards() throws Exception {
		world.addItemById(HERB, 2);
		world.addItemById(PARTY_REMEDY, 1);
		world.addItemById(ELIXIR, 5);
		for (int i = 0; i < world.party.length; ++i) {
			world.party[i].setHp(10);
			world.party[i].addMp(-world.party[i].getMp());
		}
		openTab(2);
		// rows: herb, remedy, elixir. Use (38) the herb on the second member
		answer(FIRE, FIRE, DOWN, FIRE);
		assertEquals(1, count(HERB));
		assertEquals(10, world.party[0].getHp());
		assertEquals(10 + 60, world.party[1].getHp());

		// the remedy serves everyone: one choice, the whole party (50); the last one leaves the list
		press(DOWN);
		answer(FIRE, FIRE, FIRE);
		assertEquals(0, count(PARTY_REMEDY));
		for (int i = 0; i < world.party.length; ++i) {
			assertEquals(Math.min(i == 1 ? 120 : 60, world.party[i].getMaxHp()), world.party[i].getHp());
			assertEquals(Math.min(20, world.party[i].getMaxMp()), world.party[i].getMp());
		}

		// on the elixir now: describe (47) shows a dialog; discard (40) drops the whole stack
		assertTrue(Emulator.shown(answer(FIRE, DOWN, FIRE, FIRE), DialogPanel.class));
		assertEquals(5, count(ELIXIR));
		answer(FIRE, DOWN, DOWN, FIRE);
		assertEquals(0, count(ELIXIR));
		assertEquals(1, count(HERB));

		// 大还丹: 60 % of the maximum HP and 30 % of the maximum MP; the pill adds fatigue up to its cap
		Character member = world.party[0];
		member.setHp(1);
		member.addMp(-member.getMp());
		((Equipment) GameResources.loadObject(GREAT_PILL)).applyBonuses(member);
		assertEquals(1 + member.getMaxHp() * 60 / 100, member.getHp());
		assertEquals(member.getMaxMp() * 30 / 100, member.getMp());
		Equipment pill = (Equipment) GameResources.loadObject(FATIGUE_PILL);
		for (int i = 0; i < 60; ++i) {
			pill.applyBonuses(member);
		}
		assertEquals(GameConfig.maxFatigueLimit, member.fatigue);
		// the pill serves no battle: only the other consumables are offered there
		world.addItemById(FATIGUE_PILL, 1);
		assertEquals(1, world.findUsableItems().size());
	}

	@Test
	public void itemsTabShowsTheFiveKindsOnTheirOwnTabs() throws Exception {
		world.addItemById(LETTER, 1);
		openTab(2);
		// 药品, 装备, 卡片, 任务, 其他: the letter is on the fourth; quest items open no menu there
		for (int i = 0; i < 3; ++i) {
			press(RIGHT);
		}
		assertFalse(Emulator.shown(Emulator.play(150, new int[] {FIRE}, BACK), ChoiceDialog.class));
		// equipment and templates on theirs: discard (40) works there
		world.addItemById(IRON_SWORD, 1);
		world.addItemById(CHARM, 1);
		press(RIGHT);
		answer(FIRE, DOWN, FIRE);
		assertTrue(world.findItemsOfType(4).isEmpty());
		press(LEFT);
		press(LEFT);
		press(LEFT);
		answer(FIRE, DOWN, FIRE);
		assertEquals(0, count(IRON_SWORD));
		assertEquals(1, count(LETTER));
	}

	@Test
	public void formationKeepsBetweenOneAndThreeMembersFighting() throws Exception {
		addSwordsman();
		assertFalse(world.party[3].isEnabled());
		openTab(6);
		// 8 8 8 to the swordsman; 4 puts him in: refused while three fight (105)
		for (int i = 0; i < 3; ++i) {
			press(DOWN);
		}
		assertTrue(Emulator.messages(answer(LEFT)).contains(StringTable.getString(105)));
		assertFalse(world.party[3].isEnabled());

		// 6 rests the first member, then 4 on the swordsman is taken
		for (int i = 0; i < 3; ++i) {
			press(UP);
		}
		press(RIGHT);
		for (int i = 0; i < 3; ++i) {
			press(DOWN);
		}
		press(LEFT);
		assertFalse(world.party[0].isEnabled());
		assertTrue(world.party[3].isEnabled());

		// resting all but the last one fighting is refused (106)
		press(RIGHT);
		press(UP);
		press(RIGHT);
		press(UP);
		assertTrue(Emulator.messages(answer(RIGHT)).contains(StringTable.getString(106)));
		assertTrue(world.party[1].isEnabled());
		assertEquals(1, GameResources.toSpawnEntries(world.party).length);
	}

	@Test
	public void reachingALevelAddsItsSkillsFromTheLevelTable() {
		Character leader = world.party[0];
		assertEquals(3, leader.getLevel());
		int skills = leader.getBuffs().size();
		int attack = leader.getAttack();
		// /td_ls.dat: the leader learns 鼓舞 at level 5, nothing at 4
		leader.levelUp();
		assertEquals(skills, leader.getBuffs().size());
		leader.levelUp();
		assertEquals(skills + 1, leader.getBuffs().size());
		assertEquals(ROUSE, ((Skill) leader.getBuffs().lastElement()).getId());
		// the growth of two levels is in the recalculated attack
		assertTrue(leader.getAttack() > attack);
	}

	@Test
	public void inventoryStacksUpTo99AndReportsWhatItCannotDo() {
		assertEquals(0, world.addItemById(HERB, 60));
		assertEquals(-2, world.addItemById(HERB, 40));
		assertEquals(60, count(HERB));
		assertEquals(0, world.addItemById(HERB, 39));
		assertEquals(99, count(HERB));
		assertEquals(-4, world.addItemById(ELIXIR, -1));
		assertEquals(-1, world.addItemById(999, 1));
		assertEquals(-2, world.removeItemById(HERB, 100));
		assertEquals(-1, world.removeItemById(ELIXIR, 1));
		// templates become entries that stack by template and rolled value
		world.addItemById(CHARM, 1);
		Slot template = (Slot) world.findItemsOfType(4).elementAt(0);
		TemplateEntry entry = (TemplateEntry) template.item;
		assertTrue(entry.currentValue >= 1 && entry.currentValue <= 3);
		assertEquals(0, world.addEquipment(entry, 1));
		assertEquals(2, template.count);
		// a full inventory takes no new kind
		for (int i = 0; i < world.inventory.length; ++i) {
			if (world.inventory[i] == null) {
				world.inventory[i] = new Slot(GameResources.loadObject(LETTER), 1);
			}
		}
		assertEquals(-3, world.addItemById(ELIXIR, 1));
	}
}
