/*
 * Holds equipment slots for a level-based hand, one TemplateEntry slot per level. setSlot and
 * clearSlot move entries between the slots and World's inventory, and levelUp adds one slot. save
 * and load write a count byte, then one flag per slot, each followed by the record when the flag
 * is true. Static helpers map kind numbers 0 to 9 to names and descriptions in StringTable.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class Hand {
	public static byte EXTRA_ATTACK = 0;
	public static byte MANA_SAVE = 1;
	public static byte LIFE_STEAL = 2;
	public static byte COUNTER = 3;
	public static byte EVADE = 4;
	public static byte REFLECT = 5;
	public static byte ABSORB = 6;
	public static byte DOUBLE_CAST = 7;
	public static byte STATUS_HIT = 8;
	/**
	 * Level, which also sets how many slots the constructor creates.
	 */
	private int level = 0;
	private int spare = 0;
	public TemplateEntry[] slots = null;

	public Hand(int l) {
		this.level = l;
		this.slots = new TemplateEntry[this.level];
	}

	/**
	 * Returns 0 on success, -6 for a null entry, -7 for a bad index, -15 when the entry needs a
	 * higher level and -3 when the old slot item finds no room in the inventory; the entry then goes
	 * back. The entry leaves the inventory before the old slot item is returned to it.
	 */
	public final int setSlot(TemplateEntry entry, int index) {
		if (entry == null) {
			return -6;
		} else if (this.slots != null && index >= 0 && index < this.slots.length) {
			// An entry fits only when its template level does not exceed the hand level. A level-3
			// template needs a hand of level 3 or more.
			if (entry.template.level > this.level) {
				return -15;
			} else {
				World.instance.removeItem(entry, 1);
				this.clearSlot(index);
				// clearSlot's result is ignored. The slot is still filled only when clearSlot
				// refused with -3 because the inventory was full.
				if (this.slots[index] != null) {
					World.instance.addEquipment(entry, 1);
					return -3;
				}
				this.slots[index] = entry;
				return 0;
			}
		} else {
			return -7;
		}
	}

	public final int clearSlot(int index) {
		if (index >= 0 && index < this.slots.length) {
			// This check comes first, so -3 is returned when the inventory is full even if the
			// slot is empty.
			if (World.instance.isInventoryFull()) {
				return -3;
			} else {
				if (this.slots[index] != null) {
					World.instance.addEquipment(this.slots[index], 1);
				}

				this.slots[index] = null;
				return 0;
			}
		} else {
			return -7;
		}
	}

	public final Vector removeOverLevel(Vector ordData) {
		// Filters the vector in place and returns the same object, or null when it is null or
		// empty. Each element must be a Slot whose item is a TemplateEntry.
		if (ordData != null && ordData.size() != 0) {
			Vector tempList = new Vector();

			Slot ord;
            TemplateEntry entry;
			int t;
			for(t = ordData.size() - 1; t >= 0; --t) {
                ord = (Slot)ordData.elementAt(t);
				entry = (TemplateEntry)ord.item;
				if (entry.template.level > this.level) {
					tempList.addElement(ord);
				}
			}

			// Removal happens after the scan, so the scan's indices stay valid. removeElement
			// drops the first equal element for each match.
			if (!tempList.isEmpty()) {
				for(t = tempList.size() - 1; t >= 0; --t) {
					ordData.removeElement(tempList.elementAt(t));
				}
			}

			return ordData;
		} else {
			return null;
		}
	}

	public final void levelUp() {
		++this.level;
		// Going from level 0 to 1 replaces the array. Otherwise the array grows by one and
		// existing slots keep their indices.
		if (this.level == 1) {
			this.slots = new TemplateEntry[1];
		} else {
			TemplateEntry[] newArray = new TemplateEntry[this.slots.length + 1];
			System.arraycopy(this.slots, 0, newArray, 0, this.slots.length);
			this.slots = newArray;
		}
	}

	public final int getLevel() {
		return this.level;
	}

	public final boolean isMaxLevel() {
		return this.level >= GameConfig.maxHandLevel;
	}

	public final int getWeight() {
		if (this.slots == null) {
			return 0;
		} else {
			int acc = 0;

			for(int t = this.slots.length - 1; t >= 0; --t) {
				if (this.slots[t] != null) {
					acc += this.slots[t].currentValue;
				}
			}

			// Sum of the weights of filled slots, passed through clamp with maxResistance and 0.
			return GraphicsUtil.clamp(acc, GameConfig.maxResistance, 0);
		}
	}

	public final void save(DataOutputStream out) throws IOException {
		if (this.slots == null) {
			out.writeByte(0);
		} else {
			// The count is written as a byte and read back with signed readByte, so only counts up
			// to 127 survive a round trip.
			out.writeByte(this.slots.length);
			int t = 0;

			for(int len = this.slots.length; t < len; ++t) {
				if (this.slots[t] != null) {
					out.writeBoolean(true);
					this.slots[t].writeTo(out);
				} else {
					out.writeBoolean(false);
				}
			}

		}
	}

	public static Hand load(DataInputStream in) throws IOException {
		int slotCount = in.readByte();
		Hand handObj = new Hand(slotCount);
		// A count of zero gives a hand with no slots and no further reads.
		if (slotCount <= 0) {
			return handObj;
		} else {
			TemplateEntry[] ordArray = new TemplateEntry[slotCount];

			for(int t = 0; t < slotCount; ++t) {
				if (in.readBoolean()) {
					ordArray[t] = (TemplateEntry)RecordBase.readRecord(in);
				}
			}

			handObj.slots = ordArray;
			return handObj;
		}
	}

	public static String getKindName(int kind) {
		StringBuffer sb = new StringBuffer();
		// Kinds 0 to 9 map to string ids 248 to 257. Any other kind yields an empty string.
		switch(kind) {
		case 0:
			sb.append(StringTable.getString(248));
			break;
		case 1:
			sb.append(StringTable.getString(249));
			break;
		case 2:
			sb.append(StringTable.getString(250));
			break;
		case 3:
			sb.append(StringTable.getString(251));
			break;
		case 4:
			sb.append(StringTable.getString(252));
			break;
		case 5:
			sb.append(StringTable.getString(253));
			break;
		case 6:
			sb.append(StringTable.getString(254));
			break;
		case 7:
			sb.append(StringTable.getString(255));
			break;
		case 8:
			sb.append(StringTable.getString(256));
			break;
		case 9:
			sb.append(StringTable.getString(257));
		}

		return sb.toString();
	}

	public static String getKindDescription(int kind) {
		StringBuffer sb = new StringBuffer();
		// Kinds 0 to 9 map to string ids 118 to 127. Any other kind yields an empty string.
		switch(kind) {
		case 0:
			sb.append(StringTable.getString(118));
			break;
		case 1:
			sb.append(StringTable.getString(119));
			break;
		case 2:
			sb.append(StringTable.getString(120));
			break;
		case 3:
			sb.append(StringTable.getString(121));
			break;
		case 4:
			sb.append(StringTable.getString(122));
			break;
		case 5:
			sb.append(StringTable.getString(123));
			break;
		case 6:
			sb.append(StringTable.getString(124));
			break;
		case 7:
			sb.append(StringTable.getString(125));
			break;
		case 8:
			sb.append(StringTable.getString(126));
			break;
		case 9:
			sb.append(StringTable.getString(127));
		}

		return sb.toString();
	}
}
