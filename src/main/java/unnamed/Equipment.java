/*
 * Holds the stats of an item read from a data stream: flat or percent-of-max-HP values for damage
 * and defense, an enhance level and a lazily built list of status effects. The getters turn these
 * into bonuses for a Character, applyBonuses uses the same fields to restore HP and MP, and
 * getDescription turns them into display text.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class Equipment extends RecordBase {
	private byte enhanceLevel = 0;
	private short damageFlat = 0;
	private byte damagePercent = 0; // of user's max HP
	private short defenseFlat = 0;
	private byte defensePercent = 0; // of user's max HP
	
	public Vector effects = null;

	public Equipment(byte type) {
		super(type);
	}
	
    /**
     * Fields are read in stream order and the byte after the enhance level is skipped, so this
     * must match how records are stored.
     */
    public final void readFrom(DataInputStream in)
    		throws IOException {
		readBase(in);
		enhanceLevel = in.readByte();
		in.readByte();
		damageFlat = in.readShort();
		damagePercent = in.readByte();
		defenseFlat = in.readShort();
		defensePercent = in.readByte();
		int effectCount = 0;
		// The vector is created only once a positive count is read, so with a zero or negative
		// count effects stays null; null reads are dropped.
		if ((effectCount = in.readByte()) > 0) {
			for (int i = 0; i < effectCount; i++) {
				StatusEffect e = StatusEffect.read(in);
				if (effects == null) {
					effects = new Vector();
				}
				if (e != null) {
					effects.addElement(e);
				}
			}
		}
	}
	
	/**
	 * Only the type and id are written, not the stats that readFrom reads.
	 */
	public final void writeTo(DataOutputStream out)
			throws IOException {
		out.writeByte(type);
		out.writeShort(id);
	}
	
	public final int getDamageBonus(Character user) {
		if (damageFlat == 0 && damagePercent == 0) {
			return 0;
		}
		
		// A flat value wins over a percentage; for a percentage, a user with 200 max HP and a
		// value of 10 gets 200 * 10 / 100 = 20.
		if (damageFlat != 0) {
			return damageFlat;
		}
		if (damagePercent != 0 && user != null) {
			return user.getMaxHp() * damagePercent / 100;
		}
		return 0;
	}
	
	public final int getDefenseBonus(Character user) {
		if (defenseFlat == 0 && defensePercent == 0) {
			return 0;
		}
		// A null user gives 0 here, even when a flat value is set.
		if (user == null) {
			return 0;
		}
		
		if (defenseFlat != 0) {
			return defenseFlat;
		}
		if (defensePercent != 0) {
			return user.getMaxHp() * defensePercent / 100;
		}
		return 0;
	}
	
	public final byte getEnhanceLevel() {
		return enhanceLevel;
	}
	
	public final boolean hasDamageBonus() {
		if (damageFlat == 0 && damagePercent == 0) {
			return false;
		}
		return true;
	}

	public final boolean hasDefenseBonus() {
		if (defenseFlat == 0 && defensePercent == 0) {
			return false;
		}
		return true;
	}

	public final int[] applyBonuses(Character u) {
		int frame = 0;
		int hpGain = 0;
		int mpGain = 0;
		
		// For special ids the flat damage value goes to fatigue and null is returned instead of
		// the gain array.
		if (isSpecialId() && damageFlat != 0) {
			u.adjustFatigue(damageFlat);
			return null;
		}
		
		if (u == null) {
			return new int[] {frame, hpGain, mpGain};
		}
		
		// Here the damage fields restore HP and the defense fields restore MP, flat before
		// percent; the array holds a frame that stays 0, then the HP and MP gains.
		if (damageFlat > 0) {
			hpGain = damageFlat;
			u.addHp(damageFlat);
		}
		else {
			if (damagePercent > 0) {
				hpGain = u.addHpPercent(damagePercent);
			}
		}

		if (defenseFlat > 0) {
			mpGain = defenseFlat;
			u.addMp(defenseFlat);
		}
		else {
			if (defensePercent > 0) {
				mpGain = u.addMpPercent(defensePercent);
			}
		}
		return new int[] {frame, hpGain, mpGain};
	}
	
	public final boolean hasCurse() {
		boolean cursed = false;
		
		if (effects == null || effects.isEmpty()) {
			return false;
		}
		
		for (int i = 0; i < effects.size(); i++) {
			StatusEffect e = (StatusEffect) effects.elementAt(i);
			// Only effect 44 with negative rounds counts.
			switch (e.id) {
			case 44:
				if (e.rounds < 0) {
					return true;
				}
				break;
			}
		}
		
		return cursed;
	}

	public final String getDescription() {
		if (id == 99) {
			return description;
		}
		StringBuffer sb = new StringBuffer();
		
		if (type == 2) {
			sb.append(description);
			appendSeparator(sb);
			return sb.toString();
		}
		
		boolean first = false;
		
		if (damageFlat != 0 || damagePercent != 0 ||
				defenseFlat != 0 || defensePercent != 0) {
			sb.append(StringTable.getString(58));
			if (enhanceLevel != 0) {
				sb.append(typeLabel(enhanceLevel));
			}
		}

		if (damageFlat != 0) {
			first = true;
			sb.append(StringTable.getString(52));
			sb.append(damageFlat);
		}
		if (damagePercent != 0) {
			first = true;
			sb.append(StringTable.getString(52));
			sb.append(damagePercent);
			sb.append("%");
		}
		
		if (defenseFlat != 0) {
			// The space goes in only when a damage part was written.
			if (first) {
				sb.append(" ");
			}
			sb.append(StringTable.getString(53));
			sb.append(defenseFlat);
		}
		if (defensePercent != 0) {
			if (first) {
				sb.append(" ");
			}
			sb.append(StringTable.getString(53));
			sb.append(defensePercent);
			sb.append("%");
		}
		
		appendSeparator(sb);
		
		if (effects != null && !effects.isEmpty()) {
			sb.append(Skill.describeEffects(effects, sb));
		}
		
		return sb.toString();
	}
}
