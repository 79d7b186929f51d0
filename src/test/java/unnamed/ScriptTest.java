package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.BACK;
import static unnamed.Emulator.DOWN;
import static unnamed.Emulator.FIRE;
import static unnamed.Emulator.LEFT;
import static unnamed.Emulator.RIGHT;
import static unnamed.Emulator.UP;
import static unnamed.Emulator.walk;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * The level scripts as the player meets them: facing an NPC and pressing 5, stepping on or touching one.
 */
public class ScriptTest {
	private World world;

	@Before
	public void newGame() throws Exception {
		world = Emulator.newGame();
	}

	/** Puts the leader on a tile, facing a direction. */
	private void place(int x, int y, int direction) {
		world.party[0].pixelX = x << 4;
		world.party[0].pixelY = y << 4;
		world.party[0].setDirection(direction);
	}

	/**
	 * The key pressed on the map, then 5 and -7 in turn until the party is back on the map: pages dialogues,
	 * confirms the first option, closes messages and full-screen text.
	 */
	private static Vector press(int key) throws Exception {
		return Emulator.play(100, new int[] {key}, FIRE, BACK);
	}

	private String lastLine() {
		return world.events[world.events.length - 1].posX;
	}

	@Test
	public void talkingToTheElderUnlocksTabsOnceGivesEachGiftOnceAndLogsTheDialogue() throws Exception {
		place(8, 14, 3);
		press(FIRE);
		assertEquals(1, world.getVariable(8));
		assertEquals(1, world.getVariable(9));
		assertEquals(200, world.gold);
		assertEquals(3, world.events.length);
		Script record = world.events[0];
		assertEquals(1, record.type);
		assertEquals("村长", record.displayName);
		assertEquals(11, record.imageId);
		// three runes (templates), one entry each
		Vector runes = world.findItemsOfType(4);
		assertEquals(3, runes.size());
		for (int i = 0; i < runes.size(); i++) {
			assertEquals(1, ((Slot) runes.elementAt(i)).count);
		}

		press(FIRE);
		assertEquals(200, world.gold);
		assertEquals("路上小心，信要亲手交给国王。", lastLine());
	}

	@Test
	public void swordsmanJoinsTrailsThePartyAndTheLevelsKeepWhatTheScriptsChanged() throws Exception {
		int members = world.party.length;
		// from 13,16 round the wandering villager to the swordsman on 6,18
		walk(LEFT, 6);
		walk(DOWN, 2);
		walk(LEFT, 0);
		press(FIRE);
		assertEquals(members + 1, world.party.length);
		assertFalse(world.level.npcs[3].present);
		walk(UP, 3);
		walk(RIGHT, 3);
		for (int i = 1; i < world.party.length; i++) {
			assertTrue(TileSprite.distanceBetween(world.party[i], world.party[i - 1]) <= 16);
		}

		// floor trigger 6 (13, 11) leads to level 2's spawn 1
		place(13, 12, 3);
		press(UP);
		assertEquals(2, world.level.levelId);
		assertEquals(9, world.party[0].getTileX());
		assertEquals(13, world.party[0].getTileY());

		place(6, 9, 1);
		press(FIRE);
		assertEquals(members, world.party.length);

		// the way back lands beside trigger 6; the swordsman stays gone
		place(9, 13, 2);
		press(DOWN);
		assertEquals(1, world.level.levelId);
		assertEquals(13, world.party[0].getTileX());
		assertEquals(12, world.party[0].getTileY());
		assertFalse(world.level.npcs[3].present);
	}

	@Test
	public void touchingTheTabletPlaysMusicAndShowsItsTextOnce() throws Exception {
		place(21, 18, 2);
		press(DOWN);
		assertEquals(2, GameResources.currentMidi);
		assertEquals(1, world.getVariable(24));
		assertTrue(world.overlays.isEmpty());

		GameResources.currentMidi = -1;
		place(21, 18, 2);
		press(DOWN);
		assertEquals(-1, GameResources.currentMidi);
	}

	@Test
	public void theKingTakesTheElderLetterAndEndsTheGame() throws Exception {
		place(8, 14, 3);
		press(FIRE);
		place(13, 12, 3);
		press(UP);
		place(9, 4, 3);
		press(FIRE);
		assertTrue(world.finished);
		assertEquals(-1, world.applyItem(5, -1));
	}

	@Test
	public void villagerTeachesForGoldAndRefusesTheMaster() throws Exception {
		// the villager stops wandering; the leader stands above him, facing him
		Npc villager = (Npc) World.findById(world.level.npcs, 5);
		Emulator.member(villager, "nextAttackTime").set(villager, Long.MAX_VALUE);
		Emulator.await("villager still", () -> (Integer) Emulator.field(villager, "att") <= 0);
		Character leader = world.party[0];
		int exp = leader.getStat(1);
		world.gold = 100;
		place(villager.getTileX(), villager.getTileY() - 1, 2);
		press(FIRE);
		assertEquals(50, world.gold);
		assertEquals(exp + 60, leader.getStat(1));
		assertEquals(1, world.getVariable(23));

		world.gold = 30;
		press(FIRE);
		assertEquals(30, world.gold);
		assertEquals("没钱也没古钱，那就算了。", lastLine());

		leader.applyStat(0, 1, 5);
		press(FIRE);
		assertEquals("你的功夫已经用不着我教了。", lastLine());

		// a stat change (16) on the leader adds 2 to his level
		((Hashtable) Emulator.field(world.level, "scripts")).put(new Integer(1), new byte[] {16, 0, 0, 0, 0, 0, 2});
		place(8, 14, 3);
		press(FIRE);
		assertEquals(7, leader.getLevel());
	}

	@Test
	public void failingGiveOrTakeAndItemConditionsChangeNothingAndTheScriptGoesOn() throws Exception {
		world.gold = 30;
		// the elder's script as: take 50 gold; give one of unknown item 999; if a rune can be added, go on (17);
		// set variable 30 to 1
		((Hashtable) Emulator.field(world.level, "scripts")).put(new Integer(1),
				new byte[] {10, -1, -1, -1, -50, 10, 3, -25, 0, 1, 4, 0, 30, 0, 1, 0, 17, 8, 30, 1});
		place(8, 14, 3);
		Vector seen = press(FIRE);
		assertEquals(Arrays.asList(World.describeError(-10), World.describeError(-1)), Emulator.messages(seen));
		assertEquals(30, world.gold);
		for (int i = 0; i < world.inventory.length; i++) {
			assertNull(world.inventory[i]);
		}
		assertEquals(1, world.getVariable(30));
	}
}
