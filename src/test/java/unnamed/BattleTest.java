package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/**
 * The battle a hostile NPC starts when touched, and the rules it rests on.
 */
public class BattleTest {
	/** StatusEffect as /td_i.dat stores it: id, rounds, hit rate, percent, step. */
	private static StatusEffect effect(int id, int rounds, int percent) throws Exception {
		return StatusEffect.read(new DataInputStream(new ByteArrayInputStream(
				new byte[] {(byte) id, (byte) rounds, 100, 0, (byte) percent, 0})));
	}

	@Test
	public void touchingTheBanditsFightsThemAndRewardsTheWin() throws Exception {
		World world = Emulator.newGame();
		Npc bandits = (Npc) World.findById(world.level.npcs, 8);
		int gold = world.gold;
		int levels = 0;
		for (int i = 0; i < world.party.length; ++i) {
			levels += world.party[i].getLevel();
		}

		// From 4,7 facing up, 2 walks onto (4, 6), next to the bandits on (5, 5); each later 5 picks "attack" and
		// the first enemy, and closes the result.
		world.party[0].pixelX = 4 << 4;
		world.party[0].pixelY = 7 << 4;
		world.party[0].setDirection(3);
		Emulator.play(300, new int[] {Emulator.UP}, Emulator.FIRE);

		assertFalse(bandits.visible);
		assertFalse(world.finished);
		assertEquals(gold + 30 + 45, world.gold);
		int levelsAfter = 0;
		for (int i = 0; i < world.party.length; ++i) {
			levelsAfter += world.party[i].getLevel();
		}
		assertTrue(levelsAfter > levels);
		// back on the map where the leader stood
		assertEquals(4 << 4, world.party[0].pixelX);
		assertEquals(6 << 4, world.party[0].pixelY);
	}

	@Test
	public void aHitTakesHpFromTheDefenderGivesLifeStealAndDefeatsAtZero() throws Exception {
		Emulator.newGame();
		BattleUnit[] enemies = GameResources.loadEnemies(new int[] {1, 2});
		BattleScreen screen = new BattleScreen(enemies, 0, 0, false, false);
		BattleUnit attacker = enemies[0];
		BattleUnit defender = enemies[1];
		attacker.unit.setHp(10);
		int[] result = new int[15];
		result[9] = -30;
		result[5] = 5;
		screen.resolve(attacker, defender, result);
		assertEquals(50 - 30, defender.unit.getHp());
		assertEquals(15, attacker.unit.getHp());
		assertFalse(defender.isDefeated());

		result[5] = 0;
		screen.resolve(attacker, defender, result);
		assertEquals(0, defender.unit.getHp());
		assertTrue(defender.isDefeated());
	}

	@Test
	public void poisonTakesHpEachTurnUntilItsRoundsRunOut() throws Exception {
		Emulator.newGame();
		BattleUnit[] enemies = GameResources.loadEnemies(new int[] {2});
		BattleScreen screen = new BattleScreen(enemies, 0, 0, false, false);
		BattleUnit poisoned = enemies[0];
		poisoned.actions.addElement(effect(0, 2, 10));

		// no action chosen: each turn, driven as BattleScreen drives it, only counts the effect down
		for (int turn = 1; turn <= 2; ++turn) {
			poisoned.setMode((byte) 0);
			while (poisoned.update(screen) != 1) {
				poisoned.updateSprites();
			}
			assertEquals(50 - 5 * turn, poisoned.unit.getHp());
		}
		assertTrue(poisoned.actions.isEmpty());
	}

	@Test
	public void escapeFailsWhereForbiddenAndAlwaysWorksFarAboveTheEnemies() throws Exception {
		World world = Emulator.newGame();
		BattleUnit[] enemies = GameResources.loadEnemies(new int[] {1, 2});
		BattleScreen forbidden = new BattleScreen(enemies, 0, 0, true, false);
		for (int i = 0; i < world.party.length; ++i) {
			world.party[i].applyStat(0, 1, 20);
		}
		BattleScreen open = new BattleScreen(enemies, 0, 0, false, false);
		for (int i = 0; i < 20; ++i) {
			assertFalse(forbidden.tryEscape());
			assertTrue(open.tryEscape());
		}
	}

	@Test
	public void enoughExperienceRaisesTheLevelAndRefillsHp() throws Exception {
		World world = Emulator.newGame();
		Character member = world.party[1];
		int level = member.getLevel();
		int gained = member.getStamina() - member.getExp() + 5;
		member.setHp(1);
		member.applyStat(1, 0, gained);
		assertEquals(level + 1, member.getLevel());
		// the requirement of the level left is taken off, so the 5 over it stay
		assertEquals(5, member.getExp());
		assertEquals(member.getMaxHp(), member.getHp());
	}
}
