package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.LEFT;

import org.junit.Test;

import game.GameView;

/**
 * New game and walking, and the level's own rules (Level): blocking and the snapshot a level leaves
 * behind.
 */
public class WorldLevelTest {
	@Test
	public void newGameLoadsLevelOneWithTheLeaderOnItsStartTile() throws Exception {
		World world = Emulator.newGame();
		Level level = world.level;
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
		World world = Emulator.newGame();
		Emulator.walk(LEFT, 0);
		assertEquals(1, world.party[0].getDirection());
		assertEquals(13, world.party[0].getTileX());
		// row 16 is open up to the border wall at x = 0
		Emulator.hold(LEFT, () -> world.party[0].pixelX == 1 << 4);
		assertEquals(1, world.party[0].getTileX());
		assertEquals(2, world.party[1].getTileX());
		assertEquals(3, world.party[2].getTileX());
		assertEquals(16, world.party[2].getTileY());
		assertEquals(0, world.level.viewX);
	}

	@Test
	public void wallsAndNpcsBlockButStepTriggersAndHiddenNpcsDoNot() throws Exception {
		World world = Emulator.newGame();
		Level level = world.level;
		Character leader = world.party[0];
		leader.pixelX = 1 << 4;
		leader.setDirection(1);
		assertFalse(level.canMove(leader));
		// the elder stands on 8,13
		leader.pixelX = 8 << 4;
		leader.pixelY = 14 << 4;
		leader.setDirection(3);
		assertFalse(level.canMove(leader));
		level.findNpc(8, 13, true).present = false;
		assertTrue(level.canMove(leader));
		// the way to level 2 (13,11) is stepped on
		leader.pixelX = 13 << 4;
		leader.pixelY = 12 << 4;
		assertTrue(level.canMove(leader));
		// a wandering NPC is also kept off the party's tiles
		assertFalse(level.isPassable(13, 12));
	}

	@Test
	public void snapshotRestoresTheNpcsAsTheyWereLeft() throws Exception {
		Emulator.newGame();
		// a level of its own, which the running world does not tick
		Level level = new Level(1);
		level.prepare();
		level.init();
		Npc villager = level.findNpc(10, 19, true);
		villager.pixelX = 11 << 4;
		villager.setDirection(0);
		level.findNpc(6, 18, true).present = false;
		level.findNpc(5, 5, true).visible = false;
		byte[] snapshot = level.serialize();
		assertEquals(1, snapshot[0]);

		Level again = new Level(1);
		again.prepare();
		again.init();
		again.load(snapshot);
		assertNotNull(again.findNpc(11, 19, true));
		assertEquals(0, again.findNpc(11, 19, true).getDirection());
		assertFalse(again.getNpc(6, 18).present);
		assertFalse(again.getNpc(5, 5).visible);
		assertTrue(again.getNpc(5, 5).present);
	}
}
