/*
 * Loads one enemy from a stream into inherited Character fields plus its own spell list, gold and
 * immunity flag. Spell ids are resolved through GameResources.getBuff, and battle code calls
 * removeSpell to use one up.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * 战斗中的敌方单位，/td_m.dat 中的一条记录（kind 3）。
 * 它的技能是一次性的：每施放一次就从 spells 中去掉一个。
 */
public final class Enemy extends Character {
	/** 可施放的技能（type 20 的 Skill），同一技能可出现多次 */
	public Vector spells = new Vector();
	/** 战胜后获得的金钱；获得的经验放在 exp */
	public int gold = 0;
	/** 是否不受异常状态影响 */
	private boolean immune = false;

	public Enemy() {
		kind = 3;
	}

	/**
	 * 字段顺序与 tools/fighters.py 写出的记录一致。
	 */
	public final void readFrom(DataInputStream in) throws IOException {
		index = in.readShort();
		displayName = in.readUTF();
		// 战斗动画名
		setName(in.readUTF());
		level = in.readByte();
		// 攻击方式（0 为施法型）
		attackStyle = in.readByte();
		// The enemy starts at full health.
		hp = maxHp = in.readShort();
		attack = in.readShort();
		defense = in.readShort();
		speed = in.readShort();
		// The number of bytes read here is set by the array length, so each record must hold
		// exactly that many.
		for (int i = 0; i < resistances.length; i++) {
			resistances[i] = in.readByte();
		}
		immune = in.readBoolean();
		exp = in.readInt();
		gold = in.readInt();
		// 技能 id 的个数为一个字节；找不到的 id 跳过
		int count = in.readByte();
		for (int i = 0; i < count; i++) {
			Skill spell = GameResources.getBuff(in.readShort());
			if (spell != null) {
				spells.addElement(spell);
			}
		}
	}

	/**
	 * 为 true 时异常状态加不上（BattleUnit.processAction）。
	 */
	public final boolean isImmune() {
		return immune;
	}

	/**
	 * 施放后去掉该技能的一次。
	 */
	public final void removeSpell(Skill spell) {
		// Vector.removeElement drops only the first equal entry, so any other copies of the same
		// skill stay usable.
		spells.removeElement(spell);
	}
}
