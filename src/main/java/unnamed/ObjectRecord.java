package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Item record for types 5 to 15. Which fields appear in the stream depends on type.
 */
public final class ObjectRecord extends RecordBase {

	private byte subType = -1;// 角色类型（仅类型5读取）
	private short value = 0;// 价值
	private byte level = 0;// 等级
	private short bonusA = 0;// 点数A
	private short bonusB = 0;// 点数B
	private short bonusC = 0;// 点数C

	public byte[] bonuses = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	public ObjectRecord(byte i) {
		super(i);
	}

	/**
	 * Stream order after the base fields: subType for type 5 only, value for all types except 5,
	 * 10 and 15, then level, three shorts and kindCount bonus bytes. This must match the data file
	 * exactly.
	 */
	public final void readFrom(DataInputStream dis) throws IOException {
		readBase(dis);
		if (type == 5) {
			subType = dis.readByte(); // 角色类型
		}
		
		if (type != 5 && type != 10 && type != 15) {
			value = dis.readShort();
		}
		level = dis.readByte(); // 等级
		bonusA = dis.readShort(); // 点数a
		bonusB = dis.readShort(); // 点数b
		bonusC = dis.readShort(); // 点数c
		// kindCount must not be more than 10, the length of bonuses.
		for (int i = 0; i < GameConfig.kindCount; i++) {
			bonuses[i] = dis.readByte();
		}
		return;
	}

	/**
	 * Reads only an id and looks up the record. Returns null when no record has that id. The cast
	 * throws if the id names another kind of record.
	 */
	public static ObjectRecord read(DataInputStream dis) throws IOException {
		RecordBase obj = null;
		obj = GameResources.loadObject(dis.readShort());
		if (obj == null) {
			return null;
		} else {
			return (ObjectRecord) obj;
		}
	}

	/**
	 * Writes only type and id. On reading, readRecord takes the type and read resolves the
	 * id, so the other fields come from the resources.
	 */
	public final void writeTo(DataOutputStream dos) throws IOException {
		dos.writeByte(type);
		dos.writeShort(id);
		return;
	}

	/**
	 * 返回该对象的描述信息
	 */
	public final String getDescription() {
		StringBuffer constraintBuffer = new StringBuffer();
		constraintBuffer.append(StringTable.getString(51));
		constraintBuffer.append(":");
		constraintBuffer.append(level); // 显示等级

		if (type >= 6 && type <= 10) {
			constraintBuffer.append(" ");
			constraintBuffer.append(StringTable.getString(246));
		} else if (type >= 11 && type <= 15) {
			constraintBuffer.append(" ");
			constraintBuffer.append(StringTable.getString(247));
		} else if (type == 5) {
			// Skips a subType that was never read (-1) and any id no roster member has.
			Character character = World.instance.findUnit(subType);
			if (subType != -1 && character != null) {
				constraintBuffer.append(" ");
				constraintBuffer.append(character.displayName); // 显示角色类型
			}
		}

		// 点数A
		if (bonusA != 0) {
			constraintBuffer.append("\n");
			constraintBuffer.append(StringTable.getString(54));
			constraintBuffer.append(":");
			constraintBuffer.append(bonusA);
		}
		// 点数B
		if (bonusB != 0) {
			constraintBuffer.append("\n");
			constraintBuffer.append(StringTable.getString(55));
			constraintBuffer.append(":");
			constraintBuffer.append(bonusB);
		}
		// 点数C
		if (bonusC != 0) {
			constraintBuffer.append("\n");
			constraintBuffer.append(StringTable.getString(56));
			constraintBuffer.append(":");
			constraintBuffer.append(bonusC);
		}

		// The text built so far is passed in so describeBonuses can decide whether it needs a
		// leading newline.
		constraintBuffer.append(describeBonuses(bonuses, constraintBuffer));// 属性加成的描述
		String constraint = constraintBuffer.toString();
		constraintBuffer = null;
		return constraint;
	}

	/**
	 * Puts each non-zero bonus on its own line, with a + on positive values: 3 shows as "+3" and
	 * -2 as "-2". Returns null for null input and an empty string when every bonus is zero.
	 */
	public static String describeBonuses(byte[] bonuses, StringBuffer temp) {
		if (bonuses == null) {
			return null;
		}
		StringBuffer back = new StringBuffer();
		for (int i = 0; i < GameConfig.kindCount; i++) {
			if (bonuses[i] != 0 && temp.length() != 0) {// 属性加点
				back.append("\n");
				break;
			}
		}
		int num = 0;
		for (int i = 0; i < GameConfig.kindCount; i++) {
			if (bonuses[i] == 0) {
				continue;
			}
			if (num != 0) {
				back.append("\n");
			}
			back.append(Hand.getKindName(i));
			back.append(" ");
			if (bonuses[i] > 0) {
				back.append("+");
			}
			back.append(bonuses[i]);

			num++;
		}

		return back.toString();
	}

	/** ---- 以下方法用于比较功能 --------------- */
	public final int[] statDiff(ObjectRecord cmp) {
		// Difference per line against cmp. When cmp is null or of another type, this record's own
		// values are returned.
		int[] diff = new int[GameConfig.kindCount];
		if (cmp != null && cmp.type == this.type) {
			for (int i = 0; i < diff.length; i++) {
				diff[i] = bonuses[i] - cmp.bonuses[i];
			}
		} else {
			for (int i = 0; i < diff.length; i++) {
				diff[i] = bonuses[i];
			}
		}
		return diff;
	}

	public final int[] posDiff(ObjectRecord cmp) {
		// Assumes proCount is at least 3.
		int[] diff = new int[GameConfig.proCount];
		if (cmp != null && cmp.type == this.type) {
			diff[0] = bonusA - cmp.bonusA;
			diff[1] = bonusB - cmp.bonusB;
			diff[2] = bonusC - cmp.bonusC;
		} else {
			diff[0] = bonusA;
			diff[1] = bonusB;
			diff[2] = bonusC;
		}
		return diff;
	}

	/** ---- 以下为getter ----------- */
	public final byte getSubType() {
		return subType;
	}

	public final byte getLevel() {
		return level;
	}

	public final short getAttackBonus() {
		return bonusA;
	}

	public final short getDefenseBonus() {
		return bonusB;
	}

	public final short getSpeedBonus() {
		return bonusC;
	}

	public final short getValue() {
		return this.value;
	}

}
