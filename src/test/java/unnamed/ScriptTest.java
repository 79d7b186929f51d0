package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import game.GameView;

/**
 * The level scripts as the game runs them: keys go through GameView, triggers through World.
 */
public class ScriptTest {
	private static final int UP = 50, DOWN = 56, LEFT = 52, FIRE = 53, BACK = -7;
	private World world = Emulator.newGame();

	@BeforeClass
	public static void startEmulator() throws Exception {
		Emulator.start();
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
	private static Emulator.Player player() {
		return new Emulator.Player(100, new int[0], FIRE, BACK);
	}

	/** One world frame with the key pressed (held for 50 ms) while the player goes on pressing. */
	private void frame(final int key) throws Exception {
		Emulator.press(key);
		Thread release = new Thread() {
			public void run() {
				try {
					Thread.sleep(50);
					Emulator.release(key);
				} catch (Exception e) {
				}
			}
		};
		release.start();
		Emulator.Player keys = player();
		world.update();
		release.join();
		keys.finish();
	}

	/** Runs a script the way World.triggerAt does, with fire pressed for every box. */
	private void run(Script script) throws Exception {
		Emulator.Player keys = player();
		while (!script.isDone()) {
			script.step(FIRE);
			world.draw(GameView.graphics, 0, 0);
		}
		keys.finish();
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
