package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import game.GameView;

/**
 * The game menu (-6 in the world): party cards, status, skills, items and formation, and the rules
 * behind them.
 */
public class MenuTest {
	private static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, BACK = -7;
	// record ids of /td_i.dat (tools/items.py)
	private static final int HERB = 1, ELIXIR = 2, PARTY_REMEDY = 7, FATIGUE_PILL = 99, IRON_SWORD = 3,
			LETTER = 5, CHARM = 30, HEAVY_STRIKE = 303, CRUSHING_BLOW = 305, ROUSE = 304, SWORDSMAN = 5;
	private World world = Emulator.newGame();
	private TabPanel menu;

	@BeforeClass
	public static void startGame() throws Exception {
		// device, loading screen (corners, digits, /td_i.dat, /td_ls.dat) and the volume menu
		Emulator.start();
	}

	/** The menu World opens on -6. */
	@Before
	public void openMenu() {
		PartyPanel partyPanel = new PartyPanel();
		menu = new TabPanel(partyPanel, GameView.offsetX, GameView.offsetY, GameView.gameWidth, GameView.gameHeight);
		menu.addTab(new CharacterPanel());
		menu.addTab(new SkillPanel());
		menu.addTab(new InventoryScreen());
		menu.addTab(new PartyScreen2());
		menu.addTab(new PartyScreen3());
		menu.addTab(new CardScreen());
		menu.addTab(new PartyScreen());
		menu.addTab(new GameDetailScreen());
		menu.show();
	}

	@After
	public void closeMenu() {
		menu.hide();
	}

	/** A key the menu handles while the player answers what it opens with the given keys. */
	private Emulator.Player press(int key, int[] answers) throws Exception {
		Emulator.Player player = new Emulator.Player(150, answers, FIRE);
		menu.handleInput(key, 0);
		player.finish();
		return player;
	}

	/** Opens tab index (4/6 then 5, as the player picks it). */
	private void openTab(int index) {
		for (int i = 0; i < index; ++i) {
			menu.handleInput(RIGHT, 0);
		}
		menu.handleInput(FIRE, 0);
	}

	/** The menu as drawn, read back pixel by pixel. */
	private int pixel(int x, int y) {
		Image screen = Image.createImage(GameView.gameWidth, GameView.gameHeight);
		menu.draw(screen.getGraphics(), 0, 0);
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	private static int pixelOf(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	private static int count(int itemId) {
		RecordBase item = GameResources.loadObject(itemId);
		Slot[] slots = World.instance.inventory;
		for (int i = 0; i < slots.length; ++i) {
			if (slots[i] != null && slots[i].item == item) {
				return slots[i].count;
			}
		}
		return 0;
	}

	@Test
	public void menuPagesTheCardsOfFourMembersAndOpensAndClosesTabs() {
		world.addToParty(world.findUnit(SWORDSMAN));
		menu.hide();
		openMenu();
		// the member sprite of the first and second card (body centre, the 20 px tab bar above)
		int first = pixel(22, 48);
		int second = pixel(22, 48 + 51);
		assertNotEquals(first, second);

		menu.handleInput(DOWN, 0);
		assertEquals(second, pixel(22, 48));
		menu.handleInput(UP, 0);
		assertEquals(first, pixel(22, 48));

		// 5 opens the picked tab; -7 closes it, and -7 again leaves the menu
		openTab(0);
		assertFalse(menu.handleInput(BACK, 0));
		assertTrue(menu.handleInput(BACK, 0));
	}

	@Test
	public void statusTabShowsThePortraitOfTheMemberPickedWithFourAndSix() {
		openTab(0);
		int[] heads = new int[3];
		for (int i = 0; i < heads.length; ++i) {
			heads[i] = pixelOf(GameResources.loadHeadImage(world.party[i].index), 5, 5);
		}
		// the portrait sits 3 px into the tab, under the 20 px tab bar
		assertEquals(heads[0], pixel(8, 28));
		menu.handleInput(RIGHT, 0);
		assertEquals(heads[1], pixel(8, 28));
		menu.handleInput(LEFT, 0);
		menu.handleInput(LEFT, 0);
		assertEquals(heads[2], pixel(8, 28));
	}

	@Test
	public void changingASkillIsRefusedWithoutFatigueAndSpendsItOnceConfirmed() throws Exception {
		Character leader = world.party[0];
		assertEquals(HEAVY_STRIKE, ((Unit) leader.getBuffs().elementAt(0)).getId());
		openTab(1);

		// 5 on the first skill: change (43), 5 in the description, the confirming text, yes
		press(FIRE, new int[0]);
		assertEquals(HEAVY_STRIKE, ((Unit) leader.getBuffs().elementAt(0)).getId());
		assertEquals(0, leader.fatigue);

		// the fatigue pill gives 20, the change costs 10
		((Equipment) GameResources.loadObject(FATIGUE_PILL)).applyBonuses(leader);
		press(FIRE, new int[0]);
		assertEquals(CRUSHING_BLOW, ((Unit) leader.getBuffs().elementAt(0)).getId());
		assertEquals(10, leader.fatigue);

		// the new skill changes no further: its menu has no change entry, so 5 describes it
		Emulator.Player player = press(FIRE, new int[0]);
		assertTrue(player.seen.contains(DialogPanel.class));
		assertEquals(CRUSHING_BLOW, ((Unit) leader.getBuffs().elementAt(0)).getId());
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
		press(FIRE, new int[] {FIRE, DOWN, FIRE});
		assertEquals(1, count(HERB));
		assertEquals(10, world.party[0].getHp());
		assertEquals(10 + 60, world.party[1].getHp());

		// the remedy serves everyone: one choice, the whole party (50); the last one leaves the list
		menu.handleInput(DOWN, 0);
		press(FIRE, new int[] {FIRE, FIRE});
		assertEquals(0, count(PARTY_REMEDY));
		for (int i = 0; i < world.party.length; ++i) {
			assertEquals(Math.min(i == 1 ? 120 : 60, world.party[i].getMaxHp()), world.party[i].getHp());
			assertEquals(Math.min(20, world.party[i].getMaxMp()), world.party[i].getMp());
		}

		// on the elixir now: describe (47) shows a dialog; discard (40) drops the whole stack
		Emulator.Player player = press(FIRE, new int[] {DOWN, FIRE, FIRE});
		assertTrue(player.seen.contains(DialogPanel.class));
		assertEquals(5, count(ELIXIR));
		press(FIRE, new int[] {DOWN, DOWN, FIRE});
		assertEquals(0, count(ELIXIR));
		assertEquals(1, count(HERB));
	}

	@Test
	public void itemsTabShowsTheFiveKindsOnTheirOwnTabs() throws Exception {
		world.addItemById(LETTER, 1);
		openTab(2);
		// 药品, 装备, 卡片, 任务, 其他: the letter is on the fourth; quest items open no menu there
		for (int i = 0; i < 3; ++i) {
			menu.handleInput(RIGHT, 0);
		}
		Emulator.Player player = press(FIRE, new int[] {BACK});
		assertFalse(player.seen.contains(ChoiceDialog.class));
		// equipment and templates on theirs: discard (40) works there
		world.addItemById(IRON_SWORD, 1);
		world.addItemById(CHARM, 1);
		menu.handleInput(RIGHT, 0);
		press(FIRE, new int[] {DOWN, FIRE});
		assertNull(findTemplate());
		menu.handleInput(LEFT, 0);
		menu.handleInput(LEFT, 0);
		menu.handleInput(LEFT, 0);
		press(FIRE, new int[] {DOWN, FIRE});
		assertEquals(0, count(IRON_SWORD));
		assertEquals(1, count(LETTER));
	}

	private Slot findTemplate() {
		Vector entries = world.findItemsOfType(4);
		return entries.isEmpty() ? null : (Slot) entries.elementAt(0);
	}

	@Test
	public void formationKeepsBetweenOneAndThreeMembersFighting() throws Exception {
		world.addToParty(world.findUnit(SWORDSMAN));
		assertFalse(world.party[3].isEnabled());
		openTab(6);
		// 8 8 8 to the swordsman; 4 puts him in: refused while three fight (105)
		for (int i = 0; i < 3; ++i) {
			menu.handleInput(DOWN, 0);
		}
		Emulator.Player player = press(LEFT, new int[0]);
		assertTrue(player.seen.contains(TimedMessage.class));
		assertFalse(world.party[3].isEnabled());

		// 6 rests the first member, then 4 on the swordsman is taken
		for (int i = 0; i < 3; ++i) {
			menu.handleInput(UP, 0);
		}
		menu.handleInput(RIGHT, 0);
		for (int i = 0; i < 3; ++i) {
			menu.handleInput(DOWN, 0);
		}
		menu.handleInput(LEFT, 0);
		assertFalse(world.party[0].isEnabled());
		assertTrue(world.party[3].isEnabled());

		// resting all but the last one fighting is refused (106)
		menu.handleInput(RIGHT, 0);
		menu.handleInput(UP, 0);
		menu.handleInput(RIGHT, 0);
		menu.handleInput(UP, 0);
		player = press(RIGHT, new int[0]);
		assertTrue(player.seen.contains(TimedMessage.class));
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
		assertEquals(ROUSE, ((Unit) leader.getBuffs().lastElement()).getId());
		// the growth of two levels is in the recalculated attack
		assertTrue(leader.getAttack() > attack);
	}

	@Test
	public void consumablesRestoreUpToTheMaximumAndThePillAddsFatigueUpToItsCap() {
		Character member = world.party[0];
		member.setHp(member.getMaxHp() - 10);
		((Equipment) GameResources.loadObject(HERB)).applyBonuses(member);
		assertEquals(member.getMaxHp(), member.getHp());

		// 大还丹 (6): 60 % of the maximum HP and 30 % of the maximum MP
		member.setHp(1);
		member.addMp(-member.getMp());
		((Equipment) GameResources.loadObject(6)).applyBonuses(member);
		assertEquals(1 + member.getMaxHp() * 60 / 100, member.getHp());
		assertEquals(member.getMaxMp() * 30 / 100, member.getMp());

		Equipment pill = (Equipment) GameResources.loadObject(FATIGUE_PILL);
		for (int i = 0; i < 60; ++i) {
			pill.applyBonuses(member);
		}
		assertEquals(GameConfig.maxStatA, member.fatigue);
		// the pill serves no battle: only the other consumables are offered there
		world.addItemById(FATIGUE_PILL, 1);
		world.addItemById(HERB, 1);
		assertEquals(1, world.findUsableItems().size());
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
		TemplateEntry entry = (TemplateEntry) findTemplate().item;
		assertTrue(entry.currentValue >= 1 && entry.currentValue <= 3);
		assertEquals(0, world.addEquipment(entry, 1));
		assertEquals(2, findTemplate().count);
		// a full inventory takes no new kind
		for (int i = 0; i < world.inventory.length; ++i) {
			if (world.inventory[i] == null) {
				world.inventory[i] = new Slot(GameResources.loadObject(LETTER), 1);
			}
		}
		assertEquals(-3, world.addItemById(ELIXIR, 1));
	}
}
