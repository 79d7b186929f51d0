package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.DOWN;
import static unnamed.Emulator.FIRE;
import static unnamed.Emulator.RIGHT;
import static unnamed.Emulator.count;

import java.util.Vector;

import org.junit.Test;

/**
 * The equipment, hand and cards tabs of the game menu and the rules under them. Record ids are those of
 * tools/items.py.
 */
public class EquipTest {
	// equipment: iron sword and cloth armour (worn by 云飞 at start), the four 玄武 pieces (set and mount 60),
	// 精钢剑 (level 5), 桃木杖 (月儿's own), 护身符 (type 10), 布衣 (type 11)
	private static final int IRON_SWORD = 3, CLOTH_ARMOR = 4, TORTOISE_ARMOR = 14, TORTOISE_HELM = 15,
			TORTOISE_BOOTS = 16, TORTOISE_GLOVES = 17, TORTOISE_SET = 60, STEEL_SWORD = 13, PEACH_STAFF = 11,
			AMULET = 18, ROBE = 19;
	// templates: 力之符 needs hand level 1 (value 1-3), 魂之符 level 3; cards: the tiger chain 40 -> 41 -> 42
	private static final int FORCE_RUNE = 30, SOUL_RUNE = 32, TIGER_1 = 40, TIGER_2 = 41, TIGER_3 = 42;

	/** The bag's stack of a record, or of a template's entries. */
	private static Slot stack(World world, int id) {
		for (int i = 0; i < world.inventory.length; i++) {
			if (world.inventory[i] != null && world.inventory[i].item.getId() == id) {
				return world.inventory[i];
			}
		}
		return null;
	}

	private static void fillInventory(World world) {
		for (int i = 0; i < world.inventory.length; i++) {
			if (world.inventory[i] == null) {
				world.inventory[i] = new Slot(GameResources.loadObject(1), 1);
			}
		}
	}

	@Test
	public void equipmentTabPutsOnFourPiecesOfASetWhoseMountCountsAndTakesOneOff() throws Exception {
		World world = Emulator.newGame();
		Character leader = world.party[0];
		int defense = leader.getDefense();
		int maxHp = leader.getMaxHp();
		int talent = leader.getResistance(3);
		world.addItemById(TORTOISE_ARMOR, 1);
		world.addItemById(TORTOISE_HELM, 1);
		world.addItemById(TORTOISE_BOOTS, 1);
		world.addItemById(TORTOISE_GLOVES, 1);
		// tab m_3; per slot 1-4: down, 5 (slot menu), 5 (equip), 5 (first matching item); the fourth piece
		// shows the mount's notice and description
		Emulator.menu(RIGHT, RIGHT, RIGHT, FIRE, DOWN, FIRE, FIRE, FIRE, DOWN, FIRE, FIRE, FIRE, DOWN, FIRE, FIRE, FIRE,
				DOWN, FIRE, FIRE, FIRE, FIRE, FIRE);
		assertEquals(TORTOISE_SET, leader.getMount().getId());
		// 布甲 5 off; 玄武甲 9, 盔 5, 靴 2, 护手 2 on, and the mount's 10 defense, its 40 hp and 10 of talent 3
		assertEquals(defense - 5 + 9 + 5 + 2 + 2 + 10, leader.getDefense());
		assertEquals(maxHp + 40, leader.getMaxHp());
		assertEquals(talent + 10, leader.getResistance(3));

		// slot 4 taken off (second entry) with its notice: the mount goes
		Emulator.menu(RIGHT, RIGHT, RIGHT, FIRE, DOWN, DOWN, DOWN, DOWN, FIRE, DOWN, FIRE, FIRE);
		assertFalse(leader.hasMount());
		assertNull(leader.getItem((byte) 4));
		assertEquals(1, count(TORTOISE_GLOVES));
		assertEquals(1, count(CLOTH_ARMOR));
		assertEquals(defense - 5 + 9 + 5 + 2, leader.getDefense());
		assertEquals(maxHp, leader.getMaxHp());
	}

	@Test
	public void slotsFollowTheMemberTypeAndTheItemLevel() throws Exception {
		World world = Emulator.newGame();
		Character leader = world.party[0];
		Character healer = world.party[1];
		world.addItemById(AMULET, 1);
		world.addItemById(ROBE, 1);
		world.addItemById(TORTOISE_ARMOR, 1);
		world.addItemById(STEEL_SWORD, 1);
		world.addItemById(PEACH_STAFF, 1);

		// slot type 1 takes types 5-10, the others 5 and 11-15, each type in its own slot
		assertEquals(0, leader.equip(stack(world, AMULET)));
		assertEquals(AMULET, leader.getItem((byte) 5).getId());
		assertEquals(-99, healer.equip(stack(world, TORTOISE_ARMOR)));
		assertEquals(0, healer.equip(stack(world, ROBE)));
		assertEquals(ROBE, healer.getItem((byte) 1).getId());
		// 精钢剑 needs level 5: refused and kept in the bag
		assertEquals(-5, leader.equip(stack(world, STEEL_SWORD)));
		assertEquals(IRON_SWORD, leader.getItem((byte) 0).getId());
		assertEquals(1, count(STEEL_SWORD));
		// weapons offered to a member: his own and everyone's
		Vector weapons = leader.filterVector(world.findItemsOfType(5));
		assertEquals(1, weapons.size());
		assertEquals(STEEL_SWORD, ((Slot) weapons.elementAt(0)).item.getId());
		assertEquals(2, healer.filterVector(world.findItemsOfType(5)).size());
	}

	@Test
	public void takingOffOrSwappingIsRefusedWhileTheBagIsFull() throws Exception {
		World world = Emulator.newGame();
		Character leader = world.party[0];
		world.addItemById(IRON_SWORD, 2);
		fillInventory(world);
		// the weapon slot: 5, remove (second entry)
		Vector seen = Emulator.menu(RIGHT, RIGHT, RIGHT, FIRE, FIRE, DOWN, FIRE);
		assertTrue(Emulator.messages(seen).contains(World.describeError(-3)));
		assertEquals(IRON_SWORD, leader.getItem((byte) 0).getId());
		// 5, equip (first entry), 5 on a sword of the stack: the worn one has no room, so both stay in the bag
		seen = Emulator.menu(RIGHT, RIGHT, RIGHT, FIRE, FIRE, FIRE, FIRE);
		assertTrue(Emulator.messages(seen).contains(World.describeError(-3)));
		assertEquals(IRON_SWORD, leader.getItem((byte) 0).getId());
		assertEquals(2, count(IRON_SWORD));
	}

	@Test
	public void handTabSetsATemplateInASlotAndClearsIt() throws Exception {
		World world = Emulator.newGame();
		Character leader = world.party[0];
		world.setVariable(8, (byte) 1);
		world.addItemById(FORCE_RUNE, 1);
		TemplateEntry rune = (TemplateEntry) stack(world, FORCE_RUNE).item;
		int talent = leader.getResistance(0);
		// tab m_4; on the first kind (连击, level 1, one slot): 5, 5 (set), 5 (the rune)
		Emulator.menu(RIGHT, RIGHT, RIGHT, RIGHT, FIRE, FIRE, FIRE, FIRE);

		assertSame(rune, leader.skills[0].slots[0]);
		assertNull(stack(world, FORCE_RUNE));
		assertEquals(talent + rune.currentValue, leader.getResistance(0));

		// 5, 5 (clear, now the second entry after set)
		Emulator.menu(RIGHT, RIGHT, RIGHT, RIGHT, FIRE, FIRE, DOWN, FIRE);
		assertNull(leader.skills[0].slots[0]);
		assertSame(rune, stack(world, FORCE_RUNE).item);
		assertEquals(talent, leader.getResistance(0));
	}

	@Test
	public void handRulesLevelSlotsAndTheFullBag() throws Exception {
		World world = Emulator.newGame();
		world.addItemById(FORCE_RUNE, 1);
		world.addItemById(SOUL_RUNE, 1);
		Hand hand = world.party[0].skills[0];
		TemplateEntry soul = (TemplateEntry) stack(world, SOUL_RUNE).item;
		TemplateEntry force = (TemplateEntry) stack(world, FORCE_RUNE).item;

		// a level 1 hand is offered only the level 1 template, and refuses the level 3 one
		Vector offered = hand.removeOverLevel(world.findItemsOfType(4));
		assertEquals(1, offered.size());
		assertSame(force, ((Slot) offered.elementAt(0)).item);
		assertEquals(-15, hand.setSlot(soul, 0));
		assertEquals(0, hand.setSlot(force, 0));

		// each level adds a slot and keeps what is set, up to level 5
		hand.levelUp();
		hand.levelUp();
		assertEquals(3, hand.slots.length);
		assertSame(force, hand.slots[0]);
		assertEquals(0, hand.setSlot(soul, 2));
		hand.levelUp();
		assertFalse(hand.isMaxLevel());
		hand.levelUp();
		assertTrue(hand.isMaxLevel());

		world.addItemById(FORCE_RUNE, 1);
		TemplateEntry spare = (TemplateEntry) stack(world, FORCE_RUNE).item;
		world.addEquipment(spare, 1);
		fillInventory(world);
		assertEquals(-3, hand.clearSlot(0));
		assertSame(force, hand.slots[0]);
		// a rune from a stack of two: the one it would replace has no room, so nothing changes
		assertEquals(-3, hand.setSlot(spare, 0));
		assertSame(force, hand.slots[0]);
		assertEquals(2, stack(world, FORCE_RUNE).count);
	}

	@Test
	public void cardsTabMergesACardWithFatigueAndTheMaterialCard() throws Exception {
		World world = Emulator.newGame();
		Character leader = world.party[0];
		world.setVariable(9, (byte) 1);
		leader.effects.addElement(GameResources.loadObject(TIGER_1));
		leader.recalculateStats();
		leader.adjustFatigue(20);
		world.addItemById(TIGER_2, 2);
		int attack = leader.getAttack();
		// tab m_5; 5 on the basic row opens nothing
		assertFalse(Emulator.shown(Emulator.menu(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, FIRE, FIRE), ChoiceDialog.class));
		// the card is the row under the basic one: 5, 5 (merge), any key after the cost, 5 (confirm)
		Emulator.menu(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, FIRE, DOWN, FIRE, FIRE, FIRE, FIRE);

		assertSame(GameResources.loadObject(TIGER_2), leader.effects.elementAt(0));
		assertEquals(1, leader.effects.size());
		assertEquals(1, count(TIGER_2));
		// the fatigue the merged card names (8), and the next card's attack (6) instead of the first one's (3)
		assertEquals(12, leader.fatigue);
		assertEquals(attack - 3 + 6, leader.getAttack());
	}

	@Test
	public void mergeIsRefusedWithoutFatigueOrMaterial() throws Exception {
		World world = Emulator.newGame();
		Character leader = world.party[0];
		world.setVariable(9, (byte) 1);
		leader.effects.addElement(GameResources.loadObject(TIGER_1));
		leader.adjustFatigue(7);
		world.addItemById(TIGER_2, 1);
		// 5, 5 (merge), any key after the cost, 5 (confirm), any key after the refusal
		int[] merge = {RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, FIRE, DOWN, FIRE, FIRE, FIRE, FIRE, FIRE};
		// 7 fatigue of the 8 the card names
		Emulator.menu(merge);
		assertSame(GameResources.loadObject(TIGER_1), leader.effects.elementAt(0));
		assertEquals(1, count(TIGER_2));

		// fatigue enough, but the material is not the next card of the chain
		leader.adjustFatigue(10);
		world.removeItemById(TIGER_2, 1);
		world.addItemById(TIGER_3, 1);
		Emulator.menu(merge);
		assertSame(GameResources.loadObject(TIGER_1), leader.effects.elementAt(0));
		assertEquals(1, count(TIGER_3));
		assertEquals(17, leader.fatigue);
	}
}
